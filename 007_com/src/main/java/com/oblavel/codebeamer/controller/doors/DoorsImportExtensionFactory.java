package com.oblavel.codebeamer.controller.doors;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Creates the {@link DoorsImportExtension} for one DOORS import, or null if it has nothing to add to that import.
 */
public interface DoorsImportExtensionFactory {

	/**
	 * Callers must handle a null result: it means no extension for this import.
	 */
	DoorsImportExtension createDoorsImportExtension(DoorsImportController.ImportContext doorsImport, JsonNode content);
}
