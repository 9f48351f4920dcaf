/*
 * Converts date fields throughout the exported JSON. process builds a JsonTraversal over the root,
 * with a context that wraps the export request and with visitOnLeave as its only callback.
 * visitOnLeave passes each JSON object it receives to the DateConverter for the submittedAt,
 * createdAt, modifiedAt, closedAt and signedAt fields. The objects are changed in place and
 * nothing is returned.
 */
package com.oblavel.codebeamer.export.infrastructure.loader.rest.steps.processor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.oblavel.codebeamer.export.api.loader.ExportContext;
import com.oblavel.codebeamer.export.api.loader.ExportRequest;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.DateConverter;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.ExportDataProcessorStep;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.json.CbJsonTraversalContext;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.json.JsonTraversal;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.json.JsonTraversalContext;

public class DateProcessor implements ExportDataProcessorStep {

    /**
     * Each field name is passed to the converter separately, so what happens to a missing field
     * depends on the converter.
     */
    final DateConverter dateConverter;

    public DateProcessor(DateConverter dateConverter) {
        this.dateConverter = dateConverter;
    }

    @Override
    public void process(ExportRequest exportRequest, ExportContext exportContext, JsonElement root) {
        CbJsonTraversalContext context = new CbJsonTraversalContext(exportRequest);
        JsonTraversal jsonTraversal = new JsonTraversal(context, null, this::visitOnLeave);

        jsonTraversal.traverse(root);
    }

    /**
     * Arrays and primitives are ignored, since only objects can hold the date fields.
     */
    private void visitOnLeave(String key, JsonElement value, JsonTraversalContext context) {
        if (value.isJsonObject()) {
            JsonObject jsonObject = value.getAsJsonObject();
            dateConverter.convertDate(jsonObject, "submittedAt");
            dateConverter.convertDate(jsonObject, "createdAt");
            dateConverter.convertDate(jsonObject, "modifiedAt");
            dateConverter.convertDate(jsonObject, "closedAt");
            dateConverter.convertDate(jsonObject, "signedAt");
        }
    }
}
