/*
 * Custom field reference carrying one Double value. JSON input supplies tracker id, field id, name
 * and value. The tracker id ends up only in the parent's uri, and the type discriminator comes
 * from this class.
 */
package com.oblavel.codebeamer.controller.rest.v2.model.reference.customfield;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(
    name = "DecimalCustomFieldReference",
    description = "Reference to a decimal field"
)
public class DecimalCustomFieldReferenceModel extends AbstractCustomFieldReferenceModel {

    @Schema(description = "Value of a custom field")
    private Double value;

    @JsonCreator
    public DecimalCustomFieldReferenceModel(@JsonProperty("trackerId") Integer trackerId,
                                            @JsonProperty("fieldId") Integer fieldId,
                                            @JsonProperty("name") String name,
                                            @JsonProperty("value") Double value) {
        super(DecimalCustomFieldReferenceModel.class, trackerId, fieldId, name);
        // Stored as given, with no range or precision check; null is allowed.
        this.value = value;
    }

    public Double getValue() {
        return value;
    }

    public void setValue(Double value) {
        this.value = value;
    }
}
