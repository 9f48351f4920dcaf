/*
 * Carries a date field's value as a java.util.Date, built by Jackson through the annotated
 * constructor.
 */
package com.oblavel.codebeamer.controller.rest.v2.model.fields.value;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

@Schema(name = "DateFieldValue", description = "Value of a date field")
public class DateFieldValueModel extends AbstractSingleFieldValueModel {

    @Schema(description = "Value of a field", required = true)
    private Date value;

    @JsonCreator
    public DateFieldValueModel(@JsonProperty("fieldId") Integer fieldId, @JsonProperty("value") Date value) {
        super(DateFieldValueModel.class, fieldId);
        // The Date is kept as the same reference that was passed in, and getValue returns it
        // unchanged, so a caller mutating it also changes this model.
        this.value = value;
    }

    @Override
    public Date getValue() {
        return value;
    }

    public void setValue(Date value) {
        this.value = value;
    }
}
