package com.oblavel.codebeamer.export.infrastructure.loader.rest.json;

import com.oblavel.codebeamer.export.api.loader.ExportRequest;

/**
 * Traversal context that gives the visitors the export request being processed.
 */
public class CbJsonTraversalContext extends JsonTraversalContext {

	/**
	 * One request for the whole walk, set when the context is built.
	 */
	private final ExportRequest exportRequest;

	public CbJsonTraversalContext(ExportRequest exportRequest) {
		this.exportRequest = exportRequest;
	}

	public ExportRequest getExportRequest() {
		return exportRequest;
	}
}
