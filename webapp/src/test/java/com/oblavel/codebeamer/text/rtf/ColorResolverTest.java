package com.oblavel.codebeamer.text.rtf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Color;

import org.junit.jupiter.api.Test;

class ColorResolverTest {

	@Test
	void parsesCssColors() {
		// Surrounding spaces are trimmed, and a three-digit form doubles each digit: F00 becomes
		// FF0000.
		assertEquals(new Color(0xFF0000), ColorResolver.cssStringToColor(" #F00 "));
		assertEquals(new Color(0x12AB34), ColorResolver.cssStringToColor("#12ab34"));
		assertEquals(new Color(1, 2, 3), ColorResolver.cssStringToColor("rgb(1, 2, 3)"));
		// Names ignore case, and green is 0x008000.
		assertEquals(new Color(0x008000), ColorResolver.cssStringToColor("Green"));
		// Five hex digits, a component over 255 or an unknown name give null, not an exception.
		assertNull(ColorResolver.cssStringToColor("#12ab3"));
		assertNull(ColorResolver.cssStringToColor("rgb(1,2,300)"));
		assertNull(ColorResolver.cssStringToColor("information"));
		// Each component prints as two lowercase hex digits: 10 becomes 0a.
		assertEquals("#0a0b0c", ColorResolver.colorToCSSString(new Color(10, 11, 12)));
	}
}
