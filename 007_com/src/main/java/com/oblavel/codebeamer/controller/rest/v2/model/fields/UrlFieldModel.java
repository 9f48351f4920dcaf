/*
 * URL field with only the common properties. Jackson builds it through the annotated constructor,
 * which forwards the five values together with UrlFieldModel as the class argument.
 */
package com.oblavel.codebeamer.controller.rest.v2.model.fields;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "UrlFieldModel", description = "Url field")
public class UrlFieldModel extends AbstractFieldModel {

    @JsonCreator
    public UrlFieldModel(@JsonProperty("id") Integer id, @JsonProperty("title") String title, @JsonProperty("name") String name, @JsonProperty("description") String description,
            @JsonProperty("hidden") Boolean hidden) {
        super(UrlFieldModel.class, id, title, name, description, hidden);
    }
}
