package com.oblavel.codebeamer.controller.form;

/**
 * Form of the licence activation page: the activation key entered.
 */
public class ActivationForm {

	/**
	 * Kept as entered; this class does no trimming or format check.
	 */
	private String activationKey;

	public String getActivationKey() {
		return activationKey;
	}

	public void setActivationKey(String activationKey) {
		this.activationKey = activationKey;
	}
}
