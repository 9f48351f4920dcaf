package com.oblavel.codebeamer.wiki.plugins.chart.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

/**
 * The marker drawn at the points of a line or area series.
 */
public class MarkerModel {

	/**
	 * Only an explicit value is written; a null leaves enabled out.
	 */
	@JsonInclude(Include.NON_NULL)
	private Boolean enabled;

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}
}
