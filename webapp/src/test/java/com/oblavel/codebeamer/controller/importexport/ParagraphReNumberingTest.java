package com.oblavel.codebeamer.controller.importexport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.oblavel.codebeamer.controller.importexport.RoundtripExportCommand.ParagraphReNumbering;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ParagraphReNumberingTest {

	@Test
	void startWithOneNumbersTheChildrenOfEachParagraphFromOneWithoutGaps() {
		TrackerItemDto first = new TrackerItemDto(1), firstChild = new TrackerItemDto(2), orphan = new TrackerItemDto(3), last = new TrackerItemDto(4);
		// The map is filled in reverse. The expected numbers show that renumbering follows
		// paragraph order, not insertion order.
		Map<TrackerItemDto, ReleaseId> numbers = new LinkedHashMap<>();
		numbers.put(last, new ReleaseId("7"));
		numbers.put(orphan, new ReleaseId("5.4.1"));
		numbers.put(firstChild, new ReleaseId("3.2"));
		numbers.put(first, new ReleaseId("3"));

		// 3 becomes 1 and 3.2 becomes 1.1. For 5.4.1, the missing 5 becomes 2 and 5.4 becomes 2.1,
		// giving 2.1.1. Then 7 becomes 3.
		ParagraphReNumbering.startWithOne.renumber(numbers);

		assertEquals("1", numbers.get(first).getRelease());
		assertEquals("1.1", numbers.get(firstChild).getRelease());
		// 5 and 5.4 are not exported, but still count as the parents of 5.4.1
		assertEquals("2.1.1", numbers.get(orphan).getRelease());
		assertEquals("3", numbers.get(last).getRelease());
	}

	@Test
	void parentOfAParagraphIsOneLevelUpAndTopLevelHasNone() {
		assertEquals(new ReleaseId("1.2"), new ReleaseId("1.2.3").getParent());
		// A top-level number has no parent, so getParent returns null.
		assertNull(new ReleaseId("4").getParent());
	}
}
