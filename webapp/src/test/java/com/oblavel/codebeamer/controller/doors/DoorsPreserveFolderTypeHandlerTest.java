package com.oblavel.codebeamer.controller.doors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

class DoorsPreserveFolderTypeHandlerTest {

	/**
	 * The handler gets its tracker manager through a field, so the test sets the field
	 * reflectively. The stub answers getForderType with the given option for any user and tracker.
	 */
	private static DoorsPreserveFolderTypeHandler handler(TrackerChoiceOptionDto folderType) {
		DoorsPreserveFolderTypeHandler handler = new DoorsPreserveFolderTypeHandler();
		ReflectionTestUtils.setField(handler, "trackerManager", new TrackerManager() {
			@Override
			public TrackerChoiceOptionDto getForderType(UserDto user, TrackerDto tracker) {
				return folderType;
			}
		});
		return handler;
	}

	private static DoorsImportController.ImportContext context() {
		return new DoorsImportController.ImportContext(new UserDto(), new TrackerDto(7, "Requirements"));
	}

	@Test
	void marksOnlyDoorsType2ItemsAsFoldersOfTheTrackersFolderType() {
		TrackerChoiceOptionDto folder = new TrackerChoiceOptionDto(null, null, 3, "Folder");
		DoorsImportExtension extension = handler(folder).createDoorsImportExtension(context(), null);

		TrackerItemDto heading = new TrackerItemDto();
		// 2 << 28 puts 2 in the bits from 28 up, which the test treats as DOORS type 2. 3 << 28 is
		// type 3.
		heading.setFlags(2 << 28);
		assertTrue(extension.onCreate(null, heading));
		assertEquals(Collections.singletonList(folder), heading.getCategories());
		assertTrue(heading.isFolder());

		TrackerItemDto text = new TrackerItemDto();
		text.setFlags(3 << 28);
		// A type 3 item is still accepted (true), but it is not made a folder.
		assertTrue(extension.onUpdate(null, text, new TrackerItemDto()));
		assertFalse(text.isFolder());
	}

	@Test
	void noExtensionWithoutFolderType() {
		assertNull(handler(null).createDoorsImportExtension(context(), null));
		// A default-constructed option counts the same as null, and no extension is made.
		assertNull(handler(new TrackerChoiceOptionDto()).createDoorsImportExtension(context(), null));
	}
}
