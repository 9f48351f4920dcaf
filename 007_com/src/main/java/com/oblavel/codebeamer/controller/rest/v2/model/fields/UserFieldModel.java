/*
 * User field that extends AbstractFieldModel directly rather than AbstractChoiceFieldModel, so it
 * declares and stores its own multiple-values flag. Jackson builds it through the annotated
 * constructor.
 */
package com.oblavel.codebeamer.controller.rest.v2.model.fields;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "UserField", description = "User field")
public class UserFieldModel extends AbstractFieldModel {

    /**
     * A Boolean wrapper, so a JSON document that omits the property leaves it null rather than
     * false.
     */
    @Schema(description = "Multiple values state of a field")
    private Boolean multipleValues;

    @JsonCreator
    public UserFieldModel(@JsonProperty("id") Integer id, @JsonProperty("title") String title, @JsonProperty("name") String name, @JsonProperty("description") String description,
            @JsonProperty("hidden") Boolean hidden, @JsonProperty("multipleValues") Boolean multipleValues) {
        super(UserFieldModel.class, id, title, name, description, hidden);
        this.multipleValues = multipleValues;
    }

    public Boolean getMultipleValues() {
        return multipleValues;
    }

    public void setMultipleValues(Boolean multipleValues) {
        this.multipleValues = multipleValues;
    }

}
