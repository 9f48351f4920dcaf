package com.oblavel.codebeamer.event.impl.tordevel.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class TrackersControllerTest {

	/**
	 * The second argument is null, so each case passes only if the ids are rejected before that
	 * argument is used.
	 */
	private static String rejected(String trackerIds) {
		return assertThrows(IllegalArgumentException.class,
				() -> new TrackersController().getTrackersConfiguration(trackerIds, null)).getMessage();
	}

	@Test
	void trackerIdsAreCheckedBeforeAnyLookup() {
		assertEquals("The 'trackerIds' parameter cannot be empty.", rejected(" "));
		assertEquals("Invalid tracker id format: 'x'", rejected("12, x"));
		// Separators and blanks alone leave no id, which gives a different message from a blank
		// parameter.
		assertEquals("No valid tracker ids provided.", rejected(",  ,"));
	}
}
