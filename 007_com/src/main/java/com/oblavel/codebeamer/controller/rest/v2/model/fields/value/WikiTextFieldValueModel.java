/*
 * Carries a wiki text field's value as a raw string; nothing here renders or parses the markup.
 */
package com.oblavel.codebeamer.controller.rest.v2.model.fields.value;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "WikiTextFieldValue", description = "Value of a wiki text field")
public class WikiTextFieldValueModel extends AbstractSingleFieldValueModel {

    @Schema(description = "Value of a field", required = true)
    private String value;

    /**
     * Jackson builds it from fieldId and value; the string is stored as is and returned unchanged
     * by getValue.
     */
    @JsonCreator
    public WikiTextFieldValueModel(@JsonProperty("fieldId") Integer fieldId, @JsonProperty("value") String value) {
        super(WikiTextFieldValueModel.class, fieldId);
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
