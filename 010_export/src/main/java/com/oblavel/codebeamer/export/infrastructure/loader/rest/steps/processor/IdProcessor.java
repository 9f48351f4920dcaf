/*
 * Sets a numeric id on each JSON object in the exported tree that has a uri, taking the id from
 * the last path segment of the uri. A JsonTraversal calls visitOnLeave for the objects it reaches,
 * and any existing id is overwritten.
 */
package com.oblavel.codebeamer.export.infrastructure.loader.rest.steps.processor;

import com.google.common.primitives.Ints;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.oblavel.codebeamer.export.api.loader.ExportContext;
import com.oblavel.codebeamer.export.api.loader.ExportRequest;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.ExportDataProcessorStep;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.json.CbJsonTraversalContext;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.json.JsonTraversal;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.json.JsonTraversalContext;

public class IdProcessor implements ExportDataProcessorStep {

    @Override
    public void process(ExportRequest exportRequest, ExportContext exportContext, JsonElement root) {
        CbJsonTraversalContext context = new CbJsonTraversalContext(exportRequest);
        JsonTraversal jsonTraversal = new JsonTraversal(context, null, this::visitOnLeave);
        jsonTraversal.traverse(root);
    }

    private void visitOnLeave(String key, JsonElement value, JsonTraversalContext context) {
        if (value.isJsonObject()) {
            JsonObject jsonObject = value.getAsJsonObject();
            if (jsonObject.has("uri")) {
                // Example: " /item/1234/ " trims to "/item/1234/". split drops the trailing empty
                // string, so the last part is 1234, which becomes the id.
                String[] split = jsonObject.get("uri").getAsString().trim().split("/");
                String lastPart = split[split.length - 1];
                // tryParse returns null instead of throwing for a non-numeric segment such as
                // "history", so such objects get no id.
                Integer id = Ints.tryParse(lastPart);
                if (id != null) {
                    jsonObject.addProperty("id", id);
                }
            }
        }
    }
}
