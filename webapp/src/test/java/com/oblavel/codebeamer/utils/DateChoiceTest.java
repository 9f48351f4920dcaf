package com.oblavel.codebeamer.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class DateChoiceTest {

	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	@Test
	void dateOfAChoiceIdIsTheDateOfThatChoice() {
		assertEquals(AnchoredDate.BEGIN_OF_TODAY.getDate(null, UTC), DateChoice.getDate(DateChoice.TODAY, UTC));
	}
}
