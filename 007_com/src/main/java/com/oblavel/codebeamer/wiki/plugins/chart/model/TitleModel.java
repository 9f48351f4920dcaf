package com.oblavel.codebeamer.wiki.plugins.chart.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

/**
 * A title (of the chart or of an axis).
 */
public class TitleModel {

	/**
	 * A null text is left out of the JSON, while an empty string is written.
	 */
	@JsonInclude(Include.NON_NULL)
	private String text;

	/**
	 * An Integer, unlike the string margin of StyleModel; null leaves it out.
	 */
	@JsonInclude(Include.NON_NULL)
	private Integer margin;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Integer getMargin() {
		return margin;
	}

	public void setMargin(Integer margin) {
		this.margin = margin;
	}
}
