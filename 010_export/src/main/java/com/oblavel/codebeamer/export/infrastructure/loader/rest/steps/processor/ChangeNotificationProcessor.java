/*
 * Marks items that changed after a baseline. When the request has a baseline id, each item in the
 * root JSON array whose integer id is in the request's changed-item list gets a changeNotif text
 * naming the baseline. Without a baseline id the JSON is left as it is.
 */
package com.oblavel.codebeamer.export.infrastructure.loader.rest.steps.processor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.oblavel.codebeamer.export.api.loader.ExportContext;
import com.oblavel.codebeamer.export.api.loader.ExportRequest;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.ExportDataProcessorStep;

public class ChangeNotificationProcessor implements ExportDataProcessorStep {
    @Override
    public void process(ExportRequest exportRequest, ExportContext exportContext, JsonElement root) {
        if (exportRequest.getBaselineId() != null) {
            JsonArray items = root.getAsJsonArray();
            for (JsonElement itemElement : items) {
                JsonObject item = itemElement.getAsJsonObject();
                // An item with no id field throws here instead of being skipped.
                int id = item.get("id").getAsJsonPrimitive().getAsInt();
                if (exportRequest.getChangedItemIdList().contains(id)) {
                    String notification = String.format("This issue has been changed in HEAD revision since %s was created.",
                            exportRequest.getBaselineName());
                    item.addProperty("changeNotif", notification);
                }
            }
        }
    }
}
