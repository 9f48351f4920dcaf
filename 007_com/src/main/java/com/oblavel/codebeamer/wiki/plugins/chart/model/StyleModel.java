package com.oblavel.codebeamer.wiki.plugins.chart.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

/**
 * CSS style of a chart element.
 */
public class StyleModel {

	/**
	 * These are CSS values kept as strings with their units, e.g. "12px"; each is omitted while
	 * null.
	 */
	@JsonInclude(Include.NON_NULL)
	private String fontSize;

	@JsonInclude(Include.NON_NULL)
	private String fontFamily;

	@JsonInclude(Include.NON_NULL)
	private String fontWeight;

	/**
	 * Here margin is a CSS string, unlike the Integer margin of TitleModel.
	 */
	@JsonInclude(Include.NON_NULL)
	private String margin;

	public String getFontSize() {
		return fontSize;
	}

	public void setFontSize(String fontSize) {
		this.fontSize = fontSize;
	}

	public String getFontFamily() {
		return fontFamily;
	}

	public void setFontFamily(String fontFamily) {
		this.fontFamily = fontFamily;
	}

	public String getFontWeight() {
		return fontWeight;
	}

	public void setFontWeight(String fontWeight) {
		this.fontWeight = fontWeight;
	}

	public String getMargin() {
		return margin;
	}

	public void setMargin(String margin) {
		this.margin = margin;
	}
}
