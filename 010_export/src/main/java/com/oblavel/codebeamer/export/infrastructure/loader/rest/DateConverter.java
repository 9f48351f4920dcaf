/*
 * Rewrites date strings inside Gson objects in place, parsing with the first formatter given at
 * construction and formatting with the second. The array overload applies the object version to
 * each element, so every element must be a JSON object.
 */
package com.oblavel.codebeamer.export.infrastructure.loader.rest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateConverter {

  private static final Logger logger = LoggerFactory.getLogger(DateConverter.class);
  private final DateTimeFormatter fromDateTimeFormatter;
  private final DateTimeFormatter toDateTimeFormatter;

  public DateConverter(DateTimeFormatter fromDateTimeFormatter, DateTimeFormatter toDateTimeFormatter) {
    this.fromDateTimeFormatter = fromDateTimeFormatter;
    this.toDateTimeFormatter = toDateTimeFormatter;
  }

  public void convertDate(JsonObject jsonObject, String propertyName) {
    JsonElement propertyElement = jsonObject.get(propertyName);

    // A missing property is left unchanged; a present one must parse with the source formatter
    // into a zoned date-time, or ZonedDateTime.parse throws a DateTimeParseException.
    if(propertyElement != null) {
      String dateInput = propertyElement.getAsString();

      ZonedDateTime zonedDateTime = ZonedDateTime.parse(dateInput, fromDateTimeFormatter);

      jsonObject.remove(propertyName);
      jsonObject.addProperty(propertyName, toDateTimeFormatter.format(zonedDateTime));
    }
  }

  public void convertDate(JsonArray arrayOfObjects, String propertyName) {
    for(JsonElement element : arrayOfObjects) {
      JsonObject jsonObject = element.getAsJsonObject();
      convertDate(jsonObject, propertyName);
    }
  }
}
