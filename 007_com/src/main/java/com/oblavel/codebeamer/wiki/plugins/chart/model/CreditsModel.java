package com.oblavel.codebeamer.wiki.plugins.chart.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

/**
 * The credits label of the chart; off unless enabled.
 */
public class CreditsModel {

	@JsonInclude(Include.NON_NULL)
	private Boolean enabled;

	public CreditsModel() {
		// Set in the constructor, so a new model writes "enabled": false instead of being left
		// out. Setting null omits the field.
		this.enabled = Boolean.FALSE;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}
}
