/*
 * Carries a duration field's value as a nullable Long, built by Jackson through the annotated
 * constructor and read back through getValue.
 */
package com.oblavel.codebeamer.controller.rest.v2.model.fields.value;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "DurationFieldValue", description = "Value of a duration field")
public class DurationFieldValueModel extends AbstractSingleFieldValueModel {

    /**
     * Only the number is stored; this class attaches no unit to it and accepts null despite the
     * required flag.
     */
    @Schema(description = "Value of a field", required = true)
    private Long value;

    @JsonCreator
    public DurationFieldValueModel(@JsonProperty("fieldId") Integer fieldId, @JsonProperty("value") Long value) {
        super(DurationFieldValueModel.class, fieldId);
        this.value = value;
    }

    @Override
    public Long getValue() {
        return value;
    }

    public void setValue(Long value) {
        this.value = value;
    }
}
