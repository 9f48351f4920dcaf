package com.oblavel.codebeamer.controller.admin;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/**
 * Form backing command object for <code>ConfigLicenseController</code>.
 */
public class ConfigLicenseCommand {
	/**
	 * Stages of the wizard
	 */
	public static enum Stages {
		/**
		 * The license configuration page is shown (first step)
		 */
		showingCurrentLicense,
		/**
		 * The text area and its content is eligible to edit (second step)
		 */
		editingLicense,
		/**
		 * The provided new license is shown and could be committed or reedited (last step).
		 */
		confirmLicense
	};

	/**
	 * Every new command starts at the first stage. The controller advances it in
	 * onBindAndValidate.
	 */
	private Stages stage = Stages.showingCurrentLicense;

	/**
	 * An empty string means no license was entered, and validation reports it as missing. onSubmit
	 * resets it to empty after a replacement.
	 */
	private String newLicense = "";
	
	/**
	 * The copy of the previous license, so it can be undone.
	 */
	private String previousLicense = "";

	

	/**
	 * @return the new license (in XML format as text)
	 */
	public String getNewLicense() {
		return newLicense;
	}

	/**
	 * @param newLicense the new license to set
	 */
	public void setNewLicense(String newLicense) {
		this.newLicense = newLicense;
	}

	/**
	 * @return the previous license (in XML format as text)
	 */
	public String getPreviousLicense() {
		return previousLicense;
	}

	/**
	 * @param previousLicense the previous license to set
	 */
	public void setPreviousLicense(String previousLicense) {
		this.previousLicense = previousLicense;
	}

	/**
	 * @return the stage
	 */
	public Stages getStage() {
		return stage;
	}

	/**
	 * @param stage the stage to set
	 */
	public void setStage(Stages stage) {
		this.stage = stage;
	}
	
	@Override
	public String toString() {
		// This appears in debug logs and includes both full license texts.
		return ReflectionToStringBuilder.toString(this);
	}

}
