package com.oblavel.codebeamer.text.docx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;

import org.docx4j.model.properties.Property;
import org.docx4j.wml.TblWidth;
import org.junit.jupiter.api.Test;

class TableWidthPropertyTest {

	/**
	 * This returns the CSS of the first property. It throws if the width yields none, so it is
	 * only for non-null widths.
	 */
	private static String css(String type, int w) {
		TblWidth width = new TblWidth();
		width.setType(type);
		width.setW(BigInteger.valueOf(w));
		Property property = DocxModelUtils.tableWidthToProperties(width).iterator().next();
		return property.getCssProperty();
	}

	@Test
	void cellWidthBecomesCss() {
		// pct counts fiftieths of a percent and dxa twentieths of a point: 2500 / 50 = 50%, 1440 /
		// 20 = 72pt = 1in. An auto width yields a property with no CSS.
		assertEquals("width: 50%;", css("pct", 2500));
		assertEquals("width: 1in;", css("dxa", 1440));
		assertNull(css("auto", 0));
		assertTrue(DocxModelUtils.tableWidthToProperties(null).isEmpty());
	}
}
