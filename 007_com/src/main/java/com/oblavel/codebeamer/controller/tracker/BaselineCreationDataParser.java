/*
 * Turns a JSON request body into BaselineCreationData. The "name", "description" and "signature"
 * nodes are read as text, with blank values turned into null, and "isTrackerMode" becomes the
 * tracker flag. The result is then checked so that a description or signature never comes without
 * a name.
 */
package com.oblavel.codebeamer.controller.tracker;

import com.fasterxml.jackson.databind.JsonNode;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class BaselineCreationDataParser {

    public BaselineCreationData parse(JsonNode node) {
        JsonNode name = node.get("name");
        JsonNode description = node.get("description");
        JsonNode signature = node.get("signature");
        JsonNode isTrackerMode = node.get("isTrackerMode");

        // A missing node and text that is empty or only whitespace both become null, e.g. "  "
        // gives null, so later checks only need to test for null.
        String baselineName = (name != null && StringUtils.isNoneBlank(name.asText())) ? name.asText() : null;
        String baselineDescription = (description != null && StringUtils.isNoneBlank(description.asText())) ? description.asText() : null;
        String baselineSignature = (signature != null && StringUtils.isNoneBlank(signature.asText())) ? signature.asText() : null;
        boolean isTrackerModeEnabled = isTrackerMode.asBoolean();

        BaselineCreationData result = new BaselineCreationData(
                baselineName,
                baselineDescription,
                baselineSignature,
                isTrackerModeEnabled
        );
        // All three values null is accepted and gives an empty instance. Only a description or
        // signature without a name is refused, e.g. {"description":"x"} throws.
        if(result.getName() == null && (result.getDescription() != null || result.getSignature() != null)){
            throw new IllegalArgumentException("Baseline name is mandatory.");
        }
        return result;
    }
}
