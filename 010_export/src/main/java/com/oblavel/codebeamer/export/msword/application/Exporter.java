package com.oblavel.codebeamer.export.msword.application;

import com.oblavel.codebeamer.export.api.loader.ExportRequest;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Exports data into a document.
 *
 */
public interface Exporter {

	/**
	 * Renders document into MS word.
	 */
	void export(ExportRequest exportRequest, InputStream templateDocxStream, OutputStream outputStream);

}
