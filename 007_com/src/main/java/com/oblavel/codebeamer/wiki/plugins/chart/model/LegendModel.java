package com.oblavel.codebeamer.wiki.plugins.chart.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

/**
 * The legend of the chart.
 */
public class LegendModel {

	/**
	 * Boolean, so an unset value stays out of the JSON instead of being written as false.
	 */
	@JsonInclude(Include.NON_NULL)
	private Boolean enabled;

	/**
	 * "horizontal" or "vertical".
	 */
	@JsonInclude(Include.NON_NULL)
	private String layout;

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public String getLayout() {
		return layout;
	}

	/**
	 * Not checked here; any string is passed to the JSON as given.
	 */
	public void setLayout(String layout) {
		this.layout = layout;
	}
}
