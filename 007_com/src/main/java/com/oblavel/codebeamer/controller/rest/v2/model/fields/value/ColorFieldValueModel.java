/*
 * Carries a color field's value as a plain string, built by Jackson through the annotated
 * constructor and returned by getValue.
 */
package com.oblavel.codebeamer.controller.rest.v2.model.fields.value;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "ColorFieldValue", description = "Value of a color field")
public class ColorFieldValueModel extends AbstractSingleFieldValueModel {

    /**
     * The string is stored as given; nothing here checks it against the hex form in the schema
     * example, and null is accepted.
     */
    @Schema(description = "Value of a field", example = "#FF0055", required = true)
    private String value;

    @JsonCreator
    public ColorFieldValueModel(@JsonProperty("fieldId") Integer fieldId, @JsonProperty("value") String value) {
        super(ColorFieldValueModel.class, fieldId);
        this.value = value;
    }


    @Override
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
