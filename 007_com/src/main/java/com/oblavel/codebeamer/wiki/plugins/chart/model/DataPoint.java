package com.oblavel.codebeamer.wiki.plugins.chart.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

/**
 * One point of a series: its x and y value, and optionally its name (category) and color.
 */
public class DataPoint {

	/**
	 * Number, so integer and decimal values keep their own form in the JSON; a null x is left out.
	 */
	@JsonInclude(Include.NON_NULL)
	private Number x;

	@JsonInclude(Include.NON_NULL)
	private Number y;

	/**
	 * Unnamed points carry only their values, since a null name is omitted.
	 */
	@JsonInclude(Include.NON_NULL)
	private String name;

	/**
	 * A null color is left out of the point's JSON.
	 */
	@JsonInclude(Include.NON_NULL)
	private String color;

	public Number getX() {
		return x;
	}

	public void setX(Number x) {
		this.x = x;
	}

	public Number getY() {
		return y;
	}

	public void setY(Number y) {
		this.y = y;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}
}
