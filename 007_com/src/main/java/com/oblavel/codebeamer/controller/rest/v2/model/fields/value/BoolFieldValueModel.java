/*
 * Carries one nullable Boolean for a bool field; Jackson builds it through the annotated
 * constructor and reads it back through getValue.
 */
package com.oblavel.codebeamer.controller.rest.v2.model.fields.value;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "BoolFieldValue", description = "Value of a bool field")
public class BoolFieldValueModel extends AbstractSingleFieldValueModel {

    /**
     * Required applies only to the API schema; the constructor and setter both accept null.
     */
    @Schema(description = "Value of a field", required = true)
    private Boolean value;

    @JsonCreator
    public BoolFieldValueModel(@JsonProperty("fieldId") Integer fieldId, @JsonProperty("value") Boolean value) {
        super(BoolFieldValueModel.class, fieldId);
        this.value = value;
    }

    @Override
    public Boolean getValue() {
        return value;
    }

    public void setValue(Boolean value) {
        this.value = value;
    }
}
