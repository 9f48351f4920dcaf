/*
 * Mutable holder pairing an uploaded file with a tracker id; the validator below checks only the
 * file.
 */
package com.oblavel.codebeamer.controller;

import org.springframework.web.multipart.MultipartFile;

public class ImportExportRequirementForm {

	private MultipartFile importFile;
	/**
	 * Boxed, so it stays null when no value is set.
	 */
	private Integer trackerId;

	public Integer getTrackerId() {
		return trackerId;
	}

	public void setTrackerId(Integer trackerId) {
		this.trackerId = trackerId;
	}

	public MultipartFile getImportFile() {
		return importFile;
	}

	public void setImportFile(MultipartFile importFile) {
		this.importFile = importFile;
	}

}
