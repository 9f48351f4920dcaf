/*
 * Carries a single selected option id for an option-type choice field; unlike the list-based
 * choice models it extends the general field value base directly rather than the choice base.
 */
package com.oblavel.codebeamer.controller.rest.v2.model.fields.value;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "SingleOptionChoiceFieldValue", description = "Value of an option type choice field")
public class SingleOptionChoiceFieldValueModel extends AbstractFieldValueModel {
    /**
     * One Integer id, not a list; null passes through the constructor and setter despite the
     * required flag.
     */
    @Schema(description = "ID of the selected option of an option type choice field", required = true)
    private Integer value;

    @JsonCreator
    public SingleOptionChoiceFieldValueModel(@JsonProperty("fieldId") Integer fieldId, @JsonProperty("value") Integer value) {
        super(SingleOptionChoiceFieldValueModel.class, fieldId);
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }

    public void setValue(Integer value) {
        this.value = value;
    }

}
