/*
 * Holds the ids of users selected in a user-type choice field, as an ordered list that may repeat
 * an id.
 */
package com.oblavel.codebeamer.controller.rest.v2.model.fields.value;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(name = "UserChoiceFieldValue", description = "Value of an user type choice field")
public class UserChoiceFieldValueModel extends AbstractChoiceFieldValueModel {

    @Schema(description = "IDs of the selected users of a user type choice field", required = true)
    private List<Integer> values;

    /**
     * Jackson fills the list from the value property; the same list reference is stored and later
     * returned by getValues.
     */
    @JsonCreator
    public UserChoiceFieldValueModel(@JsonProperty("fieldId") Integer fieldId, @JsonProperty("value") List<Integer> values) {
        super(UserChoiceFieldValueModel.class, fieldId);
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
