package com.oblavel.codebeamer.wiki.plugins.chart.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

/**
 * A colored band across the plot area of an axis, from "from" to "to" (axis values).
 */
public class PlotBandModel {

	/**
	 * Long, so the edges of the band are whole numbers.
	 */
	@JsonInclude(Include.NON_NULL)
	private Long from;

	@JsonInclude(Include.NON_NULL)
	private Long to;

	@JsonInclude(Include.NON_NULL)
	private String color;

	/**
	 * This is the only field the constructor leaves null, so it is omitted unless set.
	 */
	@JsonInclude(Include.NON_NULL)
	private String thickness;

	/**
	 * from and to are stored as given, in either order.
	 */
	public PlotBandModel(long from, long to, String color) {
		this.from = from;
		this.to = to;
		this.color = color;
	}

	public Long getFrom() {
		return from;
	}

	public void setFrom(Long from) {
		this.from = from;
	}

	public Long getTo() {
		return to;
	}

	public void setTo(Long to) {
		this.to = to;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getThickness() {
		return thickness;
	}

	public void setThickness(String thickness) {
		this.thickness = thickness;
	}
}
