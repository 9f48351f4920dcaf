package com.oblavel.codebeamer.flow.form;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Common interface to load external document as data list
 */
public interface ImportDataProvider {

	/**
	 * Load table data from the uploaded file
	 * @param uploadedFile path to uploaded file
	 * @return assembled list
	 * @throws IOException
	 */
	List<List<Object>> load(File uploadedFile) throws IOException;
}
