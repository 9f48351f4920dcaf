/*
 * Custom field reference carrying one Integer value. JSON input supplies tracker id, field id,
 * name and value. The tracker id ends up only in the parent's uri, and the type discriminator
 * comes from this class.
 */
package com.oblavel.codebeamer.controller.rest.v2.model.reference.customfield;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(
    name = "IntegerCustomFieldReference",
    description = "Reference to a integer field"
)
public class IntegerCustomFieldReferenceModel extends AbstractCustomFieldReferenceModel {

    @Schema(description = "Value of a custom field")
    private Integer value;

    @JsonCreator
    public IntegerCustomFieldReferenceModel(@JsonProperty("trackerId") Integer trackerId,
                                            @JsonProperty("fieldId") Integer fieldId,
                                            @JsonProperty("name") String name,
                                            @JsonProperty("value") Integer value) {
        super(IntegerCustomFieldReferenceModel.class, trackerId, fieldId, name);
        // Stored as given; a null value is kept, and the parent has already built uri and type.
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }

    public void setValue(Integer value) {
        this.value = value;
    }
}
