package com.oblavel.codebeamer.controller.support.riskmatrix.config;

/**
 * A cell of the risk matrix (likelihood and severity value) shown in other colors than its
 * risk level gives.
 */
public class RiskMatrixColorException {

	/**
	 * All fields are nullable wrappers or strings, and no equals is defined, so two instances for
	 * the same cell are distinct objects.
	 */
	private Integer likelihoodValue;
	private Integer severityValue;
	private String backgroundColor;
	private String foregroundColor;

	public Integer getLikelihoodValue() {
		return likelihoodValue;
	}

	public void setLikelihoodValue(Integer likelihoodValue) {
		this.likelihoodValue = likelihoodValue;
	}

	public Integer getSeverityValue() {
		return severityValue;
	}

	public void setSeverityValue(Integer severityValue) {
		this.severityValue = severityValue;
	}

	public String getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public String getForegroundColor() {
		return foregroundColor;
	}

	public void setForegroundColor(String foregroundColor) {
		this.foregroundColor = foregroundColor;
	}
}
