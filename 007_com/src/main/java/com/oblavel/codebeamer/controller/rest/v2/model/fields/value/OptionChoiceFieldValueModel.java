/*
 * Holds the ids of the options picked in an option-type choice field, as a list that keeps order
 * and any repeats.
 */
package com.oblavel.codebeamer.controller.rest.v2.model.fields.value;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(name = "OptionChoiceFieldValue", description = "Value of an option type choice field")
public class OptionChoiceFieldValueModel extends AbstractChoiceFieldValueModel {

    @Schema(description = "IDs of the selected options of an option type choice field", required = true)
    private List<Integer> values;

    /**
     * Jackson fills the list from the JSON property named value; the list reference is kept as
     * passed, with no copy or check.
     */
    @JsonCreator
    public OptionChoiceFieldValueModel(@JsonProperty("fieldId") Integer fieldId, @JsonProperty("value") List<Integer> values) {
        super(OptionChoiceFieldValueModel.class, fieldId);
        this.values = values;
    }

    @Override
    public List<Integer> getValues() {
        return values;
    }

    public void setValues(List<Integer> values) {
        this.values = values;
    }
}
