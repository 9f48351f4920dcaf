package com.oblavel.codebeamer.wiki.plugins.chart.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

/**
 * The labels of an axis.
 */
public class LabelModel {

	@JsonInclude(Include.NON_NULL)
	private Boolean enabled;

	/**
	 * Like every field here, distance is omitted from the JSON while null.
	 */
	@JsonInclude(Include.NON_NULL)
	private Integer distance;

	@JsonInclude(Include.NON_NULL)
	private String format;

	/**
	 * format and formatter are independent fields; if both are set, both are written.
	 */
	@JsonInclude(Include.NON_NULL)
	private String formatter;

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public Integer getDistance() {
		return distance;
	}

	public void setDistance(Integer distance) {
		this.distance = distance;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getFormatter() {
		return formatter;
	}

	public void setFormatter(String formatter) {
		this.formatter = formatter;
	}
}
