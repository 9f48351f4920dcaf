package com.oblavel.codebeamer.wiki.plugins.chart.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

import java.util.List;

/**
 * The pane of a gauge or polar chart: the angles it spans, its center, size and background.
 */
public class PaneModel {

	@JsonInclude(Include.NON_NULL)
	private Integer startAngle;

	@JsonInclude(Include.NON_NULL)
	private Integer endAngle;

	/**
	 * x and y of the center, in pixels or percent.
	 */
	@JsonInclude(Include.NON_NULL)
	private List<String> center;

	/**
	 * A String like the entries of center, so it can carry a unit such as a percent sign.
	 */
	@JsonInclude(Include.NON_NULL)
	private String size;

	@JsonInclude(Include.NON_NULL)
	private BackgroundModel background;

	/**
	 * This is the only constructor, so the angles always start out set, while center, size and
	 * background stay null and are omitted until set.
	 */
	public PaneModel(int startAngle, int endAngle) {
		this.startAngle = startAngle;
		this.endAngle = endAngle;
	}

	public Integer getStartAngle() {
		return startAngle;
	}

	/**
	 * Accepts null, which drops the angle from the JSON even though the constructor set it.
	 */
	public void setStartAngle(Integer startAngle) {
		this.startAngle = startAngle;
	}

	public Integer getEndAngle() {
		return endAngle;
	}

	public void setEndAngle(Integer endAngle) {
		this.endAngle = endAngle;
	}

	public List<String> getCenter() {
		return center;
	}

	/**
	 * The list is kept as given, not copied; its entries are read as x then y.
	 */
	public void setCenter(List<String> center) {
		this.center = center;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public BackgroundModel getBackground() {
		return background;
	}

	public void setBackground(BackgroundModel background) {
		this.background = background;
	}
}
