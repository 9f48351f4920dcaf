/*
 * Choice field whose values come from a list of option references. Jackson creates it through the
 * annotated constructor, which hands the shared properties and the multiple-values flag to
 * AbstractChoiceFieldModel and keeps only the option list.
 */
package com.oblavel.codebeamer.controller.rest.v2.model.fields;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.ChoiceOptionReferenceModel;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(name = "OptionChoiceField", description = "Option type choice field")
public class OptionChoiceFieldModel extends AbstractChoiceFieldModel {

    /**
     * Both the constructor and the setter store the list by reference, so later changes the caller
     * makes to that list show up here.
     */
    @Schema(description = "Available options of a choice field")
    private List<ChoiceOptionReferenceModel> options;

    @JsonCreator
    public OptionChoiceFieldModel(@JsonProperty("id") Integer id, @JsonProperty("title") String title,
            @JsonProperty("name") String name, @JsonProperty("description") String description,
            @JsonProperty("hidden") Boolean hidden, @JsonProperty("multipleValues") Boolean multipleValues,
            @JsonProperty("options") List<ChoiceOptionReferenceModel> options) {
        super(OptionChoiceFieldModel.class, id, title, name, description, hidden, multipleValues);
        this.options = options;
    }

    public List<ChoiceOptionReferenceModel> getOptions() {
        return options;
    }

    public void setOptions(List<ChoiceOptionReferenceModel> options) {
        this.options = options;
    }

}
