/*
 * A transformation stage that edits the export JSON in place, using the context chosen by
 * ExportDataProcessor.
 */
package com.oblavel.codebeamer.export.infrastructure.loader.rest;

import com.google.gson.JsonElement;
import com.oblavel.codebeamer.export.api.loader.ExportContext;
import com.oblavel.codebeamer.export.api.loader.ExportRequest;

public interface ExportDataProcessorStep {
  void process(ExportRequest exportRequest, ExportContext callbackContext, JsonElement root);
}
