package com.oblavel.codebeamer.wiki.plugins.chart.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

/**
 * Background of a pane (gauge charts); the radii are given in percent, e.g. "60%".
 */
public class BackgroundModel {

	/**
	 * Null radii are left out of the JSON, so the chart library's defaults apply.
	 */
	@JsonInclude(Include.NON_NULL)
	private String innerRadius;

	@JsonInclude(Include.NON_NULL)
	private String outerRadius;

	/**
	 * The shape of the background, e.g. "arc".
	 */
	@JsonInclude(Include.NON_NULL)
	private String shape;

	public String getInnerRadius() {
		return innerRadius;
	}

	public void setInnerRadius(String innerRadius) {
		this.innerRadius = innerRadius;
	}

	public String getOuterRadius() {
		return outerRadius;
	}

	public void setOuterRadius(String outerRadius) {
		this.outerRadius = outerRadius;
	}

	public String getShape() {
		return shape;
	}

	public void setShape(String shape) {
		this.shape = shape;
	}
}
