/*
 * Custom field reference carrying a single Boolean value. JSON input supplies tracker id, field
 * id, name and value. The tracker id is folded into the parent's uri and not kept on its own, and
 * the type discriminator is set from this class.
 */
package com.oblavel.codebeamer.controller.rest.v2.model.reference.customfield;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(
    name = "BoolCustomFieldReference",
    description = "Reference to a bool field"
)
public class BoolCustomFieldReferenceModel extends AbstractCustomFieldReferenceModel {

    @Schema(description = "Value of a custom field")
    private Boolean value;

    @JsonCreator
    public BoolCustomFieldReferenceModel(@JsonProperty("trackerId") Integer trackerId,
                                         @JsonProperty("fieldId") Integer fieldId,
                                         @JsonProperty("name") String name,
                                         @JsonProperty("value") Boolean value) {
        // The value is assigned after the parent has built the uri and type; a null value is
        // accepted as is.
        super(BoolCustomFieldReferenceModel.class, trackerId, fieldId, name);
        this.value = value;
    }

    public Boolean getValue() {
        return value;
    }

    public void setValue(Boolean value) {
        this.value = value;
    }
}
