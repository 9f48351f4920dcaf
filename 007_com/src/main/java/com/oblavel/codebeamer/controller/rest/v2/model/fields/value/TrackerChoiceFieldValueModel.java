/*
 * Holds the ids of trackers selected in a tracker-type choice field as an ordered List<Integer>
 * that may hold repeats.
 */
package com.oblavel.codebeamer.controller.rest.v2.model.fields.value;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(name = "TrackerChoiceFieldValue", description = "Value of an tracker type choice field")
public class TrackerChoiceFieldValueModel extends AbstractChoiceFieldValueModel {

    @Schema(description = "IDs of the selected trackers of a tracker type choice field", required = true)
    private List<Integer> values;

    /**
     * Jackson takes the list from the JSON property value; the reference is stored directly, so a
     * null list stays null.
     */
    @JsonCreator
    public TrackerChoiceFieldValueModel(@JsonProperty("fieldId") Integer fieldId, @JsonProperty("value") List<Integer> values) {
        super(TrackerChoiceFieldValueModel.class, fieldId);
        this.values = values;
    }

    /**
     * Narrows the base class's generic getValues to List<Integer>.
     */
    @Override
    public List<Integer> getValues() {
        return values;
    }

    public void setValues(List<Integer> values) {
        this.values = values;
    }
}
