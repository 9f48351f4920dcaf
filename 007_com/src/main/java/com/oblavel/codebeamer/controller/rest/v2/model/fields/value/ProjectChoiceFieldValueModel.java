/*
 * Holds the ids of the projects selected in a project-type choice field, kept as the list given to
 * the constructor or setter.
 */
package com.oblavel.codebeamer.controller.rest.v2.model.fields.value;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(name = "ProjectChoiceFieldValue", description = "Value of an project type choice field")
public class ProjectChoiceFieldValueModel extends AbstractChoiceFieldValueModel {

    @Schema(description = "IDs of the selected projects of a project type choice field", required = true)
    private List<Integer> values;

    /**
     * Jackson binds the list from the value property; null or an empty list is stored as is, with
     * no check.
     */
    @JsonCreator
    public ProjectChoiceFieldValueModel(@JsonProperty("fieldId") Integer fieldId, @JsonProperty("value") List<Integer> values) {
        super(ProjectChoiceFieldValueModel.class, fieldId);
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
