package com.oblavel.codebeamer.wiki.plugins.chart.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

/**
 * 3D options of the chart; the angles are in degrees.
 */
public class Options3dModel {

	/**
	 * Each field is omitted while null, so alpha and beta can be written without enabled.
	 */
	@JsonInclude(Include.NON_NULL)
	private Boolean enabled;

	/**
	 * Both alpha and beta are whole degrees, so fractions cannot be set.
	 */
	@JsonInclude(Include.NON_NULL)
	private Integer alpha;

	@JsonInclude(Include.NON_NULL)
	private Integer beta;

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public Integer getAlpha() {
		return alpha;
	}

	public void setAlpha(Integer alpha) {
		this.alpha = alpha;
	}

	public Integer getBeta() {
		return beta;
	}

	public void setBeta(Integer beta) {
		this.beta = beta;
	}
}
