/*
 * Carries a plain text field's value as a string, built by Jackson through the annotated
 * constructor and returned unchanged by getValue.
 */
package com.oblavel.codebeamer.controller.rest.v2.model.fields.value;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "TextFieldValue", description = "Value of a text field")
public class TextFieldValueModel extends AbstractSingleFieldValueModel {

    /**
     * Stored exactly as received: no trimming, length check or null check happens here.
     */
    @Schema(description = "Value of a field", required = true)
    private String value;

    @JsonCreator
    public TextFieldValueModel(@JsonProperty("fieldId") Integer fieldId, @JsonProperty("value") String value) {
        super(TextFieldValueModel.class, fieldId);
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
