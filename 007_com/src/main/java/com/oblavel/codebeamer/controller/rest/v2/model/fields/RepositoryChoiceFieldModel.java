/*
 * Choice field for repositories that carries no state of its own. Jackson builds it from six named
 * properties that are passed straight to AbstractChoiceFieldModel.
 */
package com.oblavel.codebeamer.controller.rest.v2.model.fields;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "RepositoryChoiceField", description = "Repository type choice field")
public class RepositoryChoiceFieldModel extends AbstractChoiceFieldModel {

    @JsonCreator
    public RepositoryChoiceFieldModel(@JsonProperty("id") Integer id, @JsonProperty("title") String title,
            @JsonProperty("name") String name, @JsonProperty("description") String description,
            @JsonProperty("hidden") Boolean hidden, @JsonProperty("multipleValues") Boolean multipleValues) {
        // Hard-codes RepositoryChoiceFieldModel as the class argument, so the parent always
        // receives this type for these instances.
        super(RepositoryChoiceFieldModel.class, id, title, name, description, hidden, multipleValues);
    }

}
