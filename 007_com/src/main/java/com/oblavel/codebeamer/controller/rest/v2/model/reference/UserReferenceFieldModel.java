/*
 * Assignee-field reference to a user, created by JSON from id and name. It shares the "/user/{id}"
 * uri with the plain user reference but carries its own class.
 */
package com.oblavel.codebeamer.controller.rest.v2.model.reference;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(
    name = "UserReferenceField",
    description = "User reference field"
)
public class UserReferenceFieldModel extends AssigneeReferenceFieldModel {

    @JsonCreator
    public UserReferenceFieldModel(@JsonProperty("id") Integer id, @JsonProperty("name") String name) {
        super(UserReferenceFieldModel.class, id, String.format("/user/%s", id), name);
    }
}
