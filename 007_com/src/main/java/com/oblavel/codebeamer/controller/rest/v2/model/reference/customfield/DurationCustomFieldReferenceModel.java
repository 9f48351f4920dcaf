/*
 * Custom field reference carrying one Long value. JSON input supplies tracker id, field id, name
 * and value. The tracker id ends up only in the parent's uri, and the type discriminator comes
 * from this class.
 */
package com.oblavel.codebeamer.controller.rest.v2.model.reference.customfield;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(
    name = "DurationCustomFieldReference",
    description = "Reference to a duration field"
)
public class DurationCustomFieldReferenceModel extends AbstractCustomFieldReferenceModel {

    @Schema(description = "Value of a custom field")
    private Long value;

    @JsonCreator
    public DurationCustomFieldReferenceModel(@JsonProperty("trackerId") Integer trackerId,
                                             @JsonProperty("fieldId") Integer fieldId,
                                             @JsonProperty("name") String name,
                                             @JsonProperty("value") Long value) {
        super(DurationCustomFieldReferenceModel.class, trackerId, fieldId, name);
        // Stored as given, with no sign or range check; null is allowed.
        this.value = value;
    }

    public Long getValue() {
        return value;
    }

    public void setValue(Long value) {
        this.value = value;
    }
}
