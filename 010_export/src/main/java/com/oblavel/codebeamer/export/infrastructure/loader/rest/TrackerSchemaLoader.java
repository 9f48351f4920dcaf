package com.oblavel.codebeamer.export.infrastructure.loader.rest;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.oblavel.codebeamer.export.api.loader.CbExportDataLoaderException;
import com.oblavel.codebeamer.export.api.loader.TrackerSchema;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Loads the schema of a tracker from the tracker schema callback, which takes the tracker id as
 * its JSON body.
 */
public class TrackerSchemaLoader {

  private final CbRestApi cbRestApi;
  private final LoaderUtil loaderUtil;

  public TrackerSchemaLoader(CbRestApi cbRestApi, LoaderUtil loaderUtil) {
    this.cbRestApi = cbRestApi;
    this.loaderUtil = loaderUtil;
  }

  public TrackerSchema loadTrackerSchema(String trackerId, String trackerSchemaUrl) {
    // The tracker id is sent as the raw body string.
    JsonElement schemaElement = cbRestApi.sendPost(trackerSchemaUrl, trackerId);
    // An array or primitive answer is an error naming the tracker and the url.
    if (!schemaElement.isJsonObject()) {
      throw new CbExportDataLoaderException("Endpoint should return the schema of tracker " + trackerId + ": " + trackerSchemaUrl);
    }
    Type mapType = new TypeToken<Map<String, Object>>(){}.getType();
    // Gson reads JSON numbers in an Object-typed map as Double, so 5 comes back as 5.0.
    Map<String, Object> schema = new Gson().fromJson(schemaElement, mapType);
    return new TrackerSchema(schema);
  }

  /**
   * The tracker is the one the item's "tracker" reference points at.
   */
  public TrackerSchema loadTrackerSchemaOfItem(JsonObject item, String trackerSchemaUrl) {
    // The item must have a "tracker" object with a "uri"; otherwise this throws.
    String trackerUri = item.getAsJsonObject("tracker").get("uri").getAsString();
    return loadTrackerSchema(loaderUtil.getIdFromUri(trackerUri), trackerSchemaUrl);
  }
}
