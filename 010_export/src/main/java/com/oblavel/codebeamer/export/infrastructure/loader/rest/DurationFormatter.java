/*
 * Replaces a millisecond count in a Gson object with compact text such as "1h 2m 3s", and leaves
 * the object unchanged if the property is absent.
 */
package com.oblavel.codebeamer.export.infrastructure.loader.rest;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.temporal.ChronoUnit;

public class DurationFormatter {

  public void formatDuration(JsonObject jsonObject, String propertyName) {
    JsonElement propertyElement =  jsonObject.get(propertyName);

    if(propertyElement != null) {
      long spentMillis = propertyElement.getAsLong() ;

      Duration duration = Duration.of(spentMillis, ChronoUnit.MILLIS);
      String formattedDuration = formatDuration(duration);

      jsonObject.remove(propertyName);
      jsonObject.addProperty(propertyName, formattedDuration);
    }
  }

  public String formatDuration(Duration duration) {
    long hours = duration.toHours();
    // Worked example: 3723000 ms is 3723 s, giving 1 hour, 3723 % 3600 / 60 = 2 minutes and 3723 %
    // 60 = 3 seconds. Parts that are zero are skipped, milliseconds are dropped, and anything
    // under one second gives an empty string.
    int minutes = (int)(duration.getSeconds()%3600/60);
    int seconds = (int)(duration.getSeconds()%60);

    StringBuilder sb = new StringBuilder();
    if(hours > 0) {
      sb.append(hours + "h ");
    }

    if(minutes > 0 ) {
      sb.append(minutes + "m ");
    }
    if(seconds > 0) {
      sb.append(seconds + "s");
    }

    // Trimming removes the trailing space left when seconds are zero, so "2m " becomes "2m".
    return sb.toString().trim();
  }
}
