/*
 * Formats spent-time values throughout the exported JSON. process walks the root with a
 * JsonTraversal whose only callback is visitOnLeave. Each JSON object reached is passed to the
 * DurationFormatter for its spentMillis field, which is changed in place. The traversal context
 * wraps the export request, but this class does not read it.
 */
package com.oblavel.codebeamer.export.infrastructure.loader.rest.steps.processor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.oblavel.codebeamer.export.api.loader.ExportContext;
import com.oblavel.codebeamer.export.api.loader.ExportRequest;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.DurationFormatter;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.ExportDataProcessorStep;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.json.CbJsonTraversalContext;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.json.JsonTraversal;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.json.JsonTraversalContext;

public class DurationProcessor implements ExportDataProcessorStep {

    private final DurationFormatter durationFormatter;

    public DurationProcessor(DurationFormatter durationFormatter) {
        this.durationFormatter = durationFormatter;
    }

    @Override
    public void process(ExportRequest exportRequest, ExportContext exportContext, JsonElement root) {
        CbJsonTraversalContext context = new CbJsonTraversalContext(exportRequest);
        // visitOnLeave is the only callback supplied, and the second argument is null.
        JsonTraversal jsonTraversal = new JsonTraversal(context, null, this::visitOnLeave);
        jsonTraversal.traverse(root);
    }

    /**
     * Values that are not objects are skipped. How an object without spentMillis is handled
     * depends on DurationFormatter.
     */
    private void visitOnLeave(String key, JsonElement value, JsonTraversalContext context) {
        if (value.isJsonObject()) {
            JsonObject jsonObject = value.getAsJsonObject();
            durationFormatter.formatDuration(jsonObject, "spentMillis");
        }
    }
}
