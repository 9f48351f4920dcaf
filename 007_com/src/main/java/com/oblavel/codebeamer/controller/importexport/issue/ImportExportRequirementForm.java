/*
 * Carries an uploaded multipart file and a tracker id through plain getters and setters that do no
 * checks, so either value may be null.
 */
package com.oblavel.codebeamer.controller.importexport.issue;

import org.springframework.web.multipart.MultipartFile;

public class ImportExportRequirementForm {
	private MultipartFile importFile;
	/**
	 * Boxed Integer, so an unset tracker id stays null rather than zero.
	 */
	private Integer trackerId;

	public Integer getTrackerId() {
		return trackerId;
	}

	public void setTrackerId(final Integer trackerId) {
		this.trackerId = trackerId;
	}

	public MultipartFile getImportFile() {
		return importFile;
	}

	public void setImportFile(final MultipartFile importFile) {
		this.importFile = importFile;
	}

}
