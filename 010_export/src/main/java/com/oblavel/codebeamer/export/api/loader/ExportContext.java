/*
 * Pairs a summary JSON object with a tracker schema; both fields are final and have no setters.
 */
package com.oblavel.codebeamer.export.api.loader;

import com.google.gson.JsonObject;

public class ExportContext {

	private final JsonObject summary;
	private final TrackerSchema trackerSchema;

	public ExportContext(JsonObject summary, TrackerSchema trackerSchema) {
		this.summary = summary;
		this.trackerSchema = trackerSchema;
	}

	public JsonObject getSummary() {
		return summary;
	}

	public TrackerSchema getTrackerSchema() {
		return trackerSchema;
	}

	/**
	 * Builds a new context that shares this summary reference and uses the given schema; this
	 * instance is left unchanged.
	 */
	public ExportContext getCloneWithSchema(TrackerSchema trackerSchema) {
		return new ExportContext(summary, trackerSchema );
	}
}
