package com.oblavel.codebeamer.wiki.plugins.chart.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

/**
 * The dial (needle) of a gauge; lengths and radius in percent, widths in pixels.
 */
public class DialModel {

	/**
	 * Strings, so the lengths and radius can carry the percent sign with the number, e.g. "80%".
	 */
	@JsonInclude(Include.NON_NULL)
	private String radius;

	@JsonInclude(Include.NON_NULL)
	private String baseLength;

	@JsonInclude(Include.NON_NULL)
	private String rearLength;

	/**
	 * The widths are plain pixel Integers, unlike the lengths; each is left out while null.
	 */
	@JsonInclude(Include.NON_NULL)
	private Integer baseWidth;

	@JsonInclude(Include.NON_NULL)
	private Integer topWidth;

	public String getRadius() {
		return radius;
	}

	public void setRadius(String radius) {
		this.radius = radius;
	}

	public String getBaseLength() {
		return baseLength;
	}

	public void setBaseLength(String baseLength) {
		this.baseLength = baseLength;
	}

	public String getRearLength() {
		return rearLength;
	}

	public void setRearLength(String rearLength) {
		this.rearLength = rearLength;
	}

	public Integer getBaseWidth() {
		return baseWidth;
	}

	public void setBaseWidth(Integer baseWidth) {
		this.baseWidth = baseWidth;
	}

	public Integer getTopWidth() {
		return topWidth;
	}

	public void setTopWidth(Integer topWidth) {
		this.topWidth = topWidth;
	}
}
