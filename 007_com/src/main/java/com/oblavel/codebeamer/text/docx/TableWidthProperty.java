package com.oblavel.codebeamer.text.docx;

import org.docx4j.UnitsOfMeasurement;
import org.docx4j.model.properties.table.tc.AbstractTcProperty;
import org.docx4j.wml.TblWidth;
import org.docx4j.wml.TcPr;
import org.w3c.dom.Element;

/**
 * The width of a table cell as a css property: twips ("dxa") are written in the best unit,
 * fiftieths of a percent ("pct") as a percentage, and automatic widths not at all.
 */
public class TableWidthProperty extends AbstractTcProperty {

	public static final String CSS_NAME = "width";

	public TableWidthProperty(TblWidth width) {
		setObject(width);
	}

	@Override
	public void set(TcPr tcPr) {
		// The width is read again from the cell properties each time they are set.
		setObject(tcPr.getTcW());
	}

	private String getWidth() {
		TblWidth width = (TblWidth) getObject();
		if (width == null || width.getW() == null) {
			return null;
		}
		if ("pct".equals(width.getType())) {
			// Fiftieths of a percent are converted with integer division, e.g. 2500 gives "50%"
			// and 2549 gives "50%" too.
			return (width.getW().intValue() / 50) + "%";
		}
		// A width without a type is treated as twips.
		if (width.getType() == null || "dxa".equals(width.getType())) {
			return UnitsOfMeasurement.twipToBest(width.getW().intValue());
		}
		// Automatic and other types give null, so no CSS and no attribute are written.
		return null;
	}

	@Override
	public String getCssProperty() {
		String width = getWidth();
		return width == null ? null : composeCss(CSS_NAME, width);
	}

	@Override
	public String getCssName() {
		return CSS_NAME;
	}

	@Override
	public void setXslFO(Element foElement) {
		String width = getWidth();
		if (width != null) {
			foElement.setAttribute(CSS_NAME, width);
		}
	}
}
