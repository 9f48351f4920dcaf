/*
 * Carries a decimal field's value as a nullable Double; the API schema publishes it under the name
 * DoubleFieldValue, not the class name.
 */
package com.oblavel.codebeamer.controller.rest.v2.model.fields.value;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "DoubleFieldValue", description = "Value of a double field")
public class DecimalFieldValueModel extends AbstractSingleFieldValueModel {

    @Schema(description = "Value of a field", required = true)
    private Double value;

    /**
     * Jackson calls this constructor, binding the fieldId and value JSON properties by name.
     */
    @JsonCreator
    public DecimalFieldValueModel(@JsonProperty("fieldId") Integer fieldId, @JsonProperty("value") Double value) {
        super(DecimalFieldValueModel.class, fieldId);
        this.value = value;
    }

    @Override
    public Double getValue() {
        return value;
    }

    public void setValue(Double value) {
        this.value = value;
    }
}
