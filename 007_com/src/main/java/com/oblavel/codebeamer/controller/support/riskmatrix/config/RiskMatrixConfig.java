/*
 * Mutable bean for a risk matrix: a list of colour exceptions, which stays null until set, and
 * whether the axis is reversed by default, which starts as false.
 */
package com.oblavel.codebeamer.controller.support.riskmatrix.config;

import java.util.List;

public class RiskMatrixConfig {

	private List<RiskMatrixColorException> colorExceptions;

	private boolean defaultReverseAxis = false;

	public List<RiskMatrixColorException> getColorExceptions() {
		return colorExceptions;
	}

	public void setColorExceptions(List<RiskMatrixColorException> colorExceptions) {
		this.colorExceptions = colorExceptions;
	}

	public boolean isDefaultReverseAxis() {
		return defaultReverseAxis;
	}

	public void setDefaultReverseAxis(boolean defaultReverseAxis) {
		this.defaultReverseAxis = defaultReverseAxis;
	}
}
