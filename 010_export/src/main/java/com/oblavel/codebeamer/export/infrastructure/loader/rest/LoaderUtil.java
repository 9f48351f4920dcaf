package com.oblavel.codebeamer.export.infrastructure.loader.rest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Helpers shared by the loader steps for reading ids and tracker data from the loaded JSON.
 */
public class LoaderUtil {

  /**
   * The id is the last path segment of the uri, e.g. "/item/1234" gives "1234"; the bulk endpoints
   * key their answers by this id.
   */
  public String getIdFromUri(String uri) {
    // Surrounding whitespace and one trailing slash are dropped, so "/item/1234/ " gives "1234". A
    // uri without '/' is returned whole, as lastIndexOf gives -1. uri must not be null.
    String trimmed = uri.trim();
    if (trimmed.endsWith("/")) {
      trimmed = trimmed.substring(0, trimmed.length() - 1);
    }
    return trimmed.substring(trimmed.lastIndexOf('/') + 1);
  }

  /**
   * The "id" of the item, or, when the item has none yet, the id taken from its "uri".
   */
  public String getIdOfItem(JsonObject item) {
    JsonElement id = item.get("id");
    // A JSON null, an object or an array under "id" falls back to the uri, and then "uri" must be
    // present.
    if (id != null && id.isJsonPrimitive()) {
      return id.getAsString();
    }
    return getIdFromUri(item.get("uri").getAsString());
  }

  /**
   * Whether the items under "items" of the root belong to a tracker of the given type, read from
   * the "type" of the first item's "tracker" (a type name, or an object with a "name"), compared
   * ignoring case, so "TESTRUN" matches "Testrun".
   */
  public boolean trackerIs(String trackerType, JsonObject root) {
    JsonElement itemsElement = root.get("items");
    if (itemsElement == null || !itemsElement.isJsonArray()) {
      return false;
    }
    JsonArray items = itemsElement.getAsJsonArray();
    // Only the first item is checked; an empty array gives false.
    if (items.size() == 0 || !items.get(0).isJsonObject()) {
      return false;
    }
    JsonElement tracker = items.get(0).getAsJsonObject().get("tracker");
    if (tracker == null || !tracker.isJsonObject()) {
      return false;
    }
    JsonElement type = tracker.getAsJsonObject().get("type");
    if (type != null && type.isJsonObject()) {
      type = type.getAsJsonObject().get("name");
    }
    return type != null && type.isJsonPrimitive() && trackerType.equalsIgnoreCase(type.getAsString());
  }
}
