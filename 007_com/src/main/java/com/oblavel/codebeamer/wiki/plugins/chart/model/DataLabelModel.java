package com.oblavel.codebeamer.wiki.plugins.chart.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

/**
 * The label shown at a data point.
 */
public class DataLabelModel {

	/**
	 * Every field here is left out of the JSON while null, so only the options that were set are
	 * written.
	 */
	@JsonInclude(Include.NON_NULL)
	private Boolean enabled;

	@JsonInclude(Include.NON_NULL)
	private String format;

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
}
