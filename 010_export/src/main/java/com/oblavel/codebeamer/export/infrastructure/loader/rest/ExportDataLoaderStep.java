/*
 * One loading stage that adds data to the shared root, using a context it may share with other
 * stages.
 */
package com.oblavel.codebeamer.export.infrastructure.loader.rest;

import com.google.gson.JsonObject;
import com.oblavel.codebeamer.export.api.loader.ExportContext;
import com.oblavel.codebeamer.export.api.loader.ExportRequest;

public interface ExportDataLoaderStep {
  void load(ExportRequest exportRequest, ExportContext callbackContext, JsonObject root);
}
