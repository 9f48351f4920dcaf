/*
 * Carries an integer field's value as a nullable Integer, built by Jackson through the annotated
 * constructor and returned by getValue.
 */
package com.oblavel.codebeamer.controller.rest.v2.model.fields.value;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "IntegerFieldValue", description = "Value of a integer field")
public class IntegerFieldValueModel extends AbstractSingleFieldValueModel {

    /**
     * Required shapes only the published schema; a null value passes through the constructor and
     * setter untouched.
     */
    @Schema(description = "Value of a field", required = true)
    private Integer value;

    @JsonCreator
    public IntegerFieldValueModel(@JsonProperty("fieldId") Integer fieldId, @JsonProperty("value") Integer value) {
        super(IntegerFieldValueModel.class, fieldId);
        this.value = value;
    }

    @Override
    public Integer getValue() {
        return value;
    }

    public void setValue(Integer value) {
        this.value = value;
    }
}
