/*
 * Custom field reference carrying a single String value. JSON input supplies tracker id, field id,
 * name and value. The tracker id is folded into the parent's uri and not kept on its own, and the
 * type discriminator is set from this class.
 */
package com.oblavel.codebeamer.controller.rest.v2.model.reference.customfield;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(
    name = "ColorCustomFieldReference",
    description = "Reference to a color field"
)
public class ColorCustomFieldReferenceModel extends AbstractCustomFieldReferenceModel {

    @Schema(description = "Value of a custom field")
    private String value;

    @JsonCreator
    public ColorCustomFieldReferenceModel(@JsonProperty("trackerId") Integer trackerId,
                                          @JsonProperty("fieldId") Integer fieldId,
                                          @JsonProperty("name") String name,
                                          @JsonProperty("value") String value) {
        super(ColorCustomFieldReferenceModel.class, trackerId, fieldId, name);
        // Stored exactly as given; no format check is applied to the string.
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
