/*
 * Adds a fullUrl property to each JSON object with a uri that the traversal reaches, putting the
 * request's cbUrl in front of the uri. Objects found under the key history are treated as
 * revisions: the uri is cut before /version, and the object's version is added as a revision
 * parameter.
 */
package com.oblavel.codebeamer.export.infrastructure.loader.rest.steps.processor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.oblavel.codebeamer.export.api.loader.ExportContext;
import com.oblavel.codebeamer.export.api.loader.ExportRequest;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.ExportDataProcessorStep;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.json.CbJsonTraversalContext;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.json.JsonTraversal;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.json.JsonTraversalContext;

public class UrlProcessor implements ExportDataProcessorStep {
    @Override
    public void process(ExportRequest exportRequest, ExportContext exportContext, JsonElement root) {
        CbJsonTraversalContext context = new CbJsonTraversalContext(exportRequest);
        JsonTraversal jsonTraversal = new JsonTraversal(context, null, this::visitOnLeave);

        jsonTraversal.traverse(root);
    }

    private void visitOnLeave(String key, JsonElement value, JsonTraversalContext context) {
        // The cast depends on the traversal passing back the CbJsonTraversalContext built in
        // process, which holds the request.
        CbJsonTraversalContext cbContext = (CbJsonTraversalContext) context;
        if (value.isJsonObject()) {
            JsonObject jsonObject = value.getAsJsonObject();
            if (jsonObject.has("uri")) {
                String fullUrl;
                if ("history".equals(key)) {
                    String uri = jsonObject.get("uri").getAsString();
                    // Example: uri /items/5/version/3 with version 3 gives cbUrl +
                    // /items/5?revision=3. The version is added in its JSON form, so a string
                    // value would keep its quotes.
                    String itemUri = uri.substring(0, uri.indexOf("/version"));
                    fullUrl = cbContext.getExportRequest().getCbUrl() + itemUri + "?revision=" + jsonObject.get("version");
                } else {
                    fullUrl = cbContext.getExportRequest().getCbUrl() + jsonObject.get("uri").getAsString();
                }
                jsonObject.addProperty("fullUrl", fullUrl);
            }
        }
    }
}
