package com.oblavel.codebeamer.datatransfer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;

class DocumentSelectionTest {

	@Test
	void selectedHeadAndRevisionAreToldApart() {
		// as the document list form selects them: "5" (head) and "7/2" (revision 2)
		DocumentSelection selection = new DocumentSelection(Integer.valueOf(1), Arrays.asList(
				new VersionReferenceDto<ArtifactDto>(EntityCache.ARTIFACT_TYPE, 5, null),
				new VersionReferenceDto<ArtifactDto>(EntityCache.ARTIFACT_TYPE, 7, 2)));

		ArtifactDto head = new ArtifactDto();
		head.setId(5);
		assertTrue(selection.contains(head));
		assertTrue(selection.contains(new ArtifactRevision<ArtifactDto>(7, 2, null)));
		assertFalse(selection.contains(new ArtifactRevision<ArtifactDto>(7, 3, null)));
		// Selecting the head of 5 does not select an older revision of 5.
		assertFalse(selection.contains(new ArtifactRevision<ArtifactDto>(5, 1, null)));
		// An object that is not an artifact is never matched, even if it looks like a selected id.
		assertFalse(selection.contains("5"));
	}

	@Test
	void emptySelectionHasNoTransferData() {
		DocumentSelection selection = new DocumentSelection(Integer.valueOf(1), Collections.<VersionReferenceDto<ArtifactDto>>emptyList());
		assertTrue(selection.isEmpty());
		// An empty selection gives null transfer data rather than an empty payload.
		assertNull(selection.getTransferData());
	}
}
