/*
 * Holds the ids of repositories selected in a repository-type choice field; getValues narrows the
 * generic base method to List<Integer>.
 */
package com.oblavel.codebeamer.controller.rest.v2.model.fields.value;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(name = "RepositoryChoiceFieldValue", description = "Value of a repository type choice field")
public class RepositoryChoiceFieldValueModel extends AbstractChoiceFieldValueModel {

    @Schema(description = "IDs of the selected repositories of a repository type choice field", required = true)
    private List<Integer> values;

    /**
     * Built by Jackson from fieldId and the value property; the list is neither copied nor
     * checked, so later changes by the caller show through.
     */
    @JsonCreator
    public RepositoryChoiceFieldValueModel(@JsonProperty("fieldId") Integer fieldId, @JsonProperty("value") List<Integer> values) {
        super(RepositoryChoiceFieldValueModel.class, fieldId);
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
