package com.oblavel.codebeamer.wiki.plugins.chart.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

/**
 * The labels shown at the data points of a series.
 */
public class DataLabelsModel {

	/**
	 * Each field is omitted from the JSON while null, so only the options that were set are
	 * written.
	 */
	@JsonInclude(Include.NON_NULL)
	private Boolean enabled;

	@JsonInclude(Include.NON_NULL)
	private String format;

	/**
	 * Vertical offset of the label in pixels.
	 */
	@JsonInclude(Include.NON_NULL)
	private Integer y;

	@JsonInclude(Include.NON_NULL)
	private Integer borderWidth;

	/**
	 * Boolean rather than boolean, so an unset value stays null and is left out instead of being
	 * written as false.
	 */
	@JsonInclude(Include.NON_NULL)
	private Boolean useHTML;

	/**
	 * Written as a nested object; a null style leaves the whole entry out.
	 */
	@JsonInclude(Include.NON_NULL)
	private StyleModel style;

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public Integer getY() {
		return y;
	}

	public void setY(Integer y) {
		this.y = y;
	}

	public Integer getBorderWidth() {
		return borderWidth;
	}

	public void setBorderWidth(Integer borderWidth) {
		this.borderWidth = borderWidth;
	}

	public Boolean getUseHTML() {
		return useHTML;
	}

	public void setUseHTML(Boolean useHTML) {
		this.useHTML = useHTML;
	}

	public StyleModel getStyle() {
		return style;
	}

	public void setStyle(StyleModel style) {
		this.style = style;
	}
}
