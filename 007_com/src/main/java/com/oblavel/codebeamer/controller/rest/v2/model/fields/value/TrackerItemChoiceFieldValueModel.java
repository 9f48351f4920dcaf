/*
 * Holds the ids of tracker items selected in a tracker-item-type choice field, as the list given
 * to the constructor or setter.
 */
package com.oblavel.codebeamer.controller.rest.v2.model.fields.value;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(name = "TrackerItemChoiceFieldValue", description = "Value of an tracker item type choice field")
public class TrackerItemChoiceFieldValueModel extends AbstractChoiceFieldValueModel {

    @Schema(description = "IDs of the selected tracker items of a tracker item type choice field", required = true)
    private List<Integer> values;

    /**
     * Built by Jackson from fieldId and the value property; no copy or validation is made, so an
     * empty or null list passes through.
     */
    @JsonCreator
    public TrackerItemChoiceFieldValueModel(@JsonProperty("fieldId") Integer fieldId, @JsonProperty("value") List<Integer> values) {
        super(TrackerItemChoiceFieldValueModel.class, fieldId);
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
