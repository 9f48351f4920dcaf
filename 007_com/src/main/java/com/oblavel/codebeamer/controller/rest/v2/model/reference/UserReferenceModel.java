/*
 * Reference to a user, created by JSON from id and name. The uri is derived as "/user/{id}", so id
 * 1 gives "/user/1".
 */
package com.oblavel.codebeamer.controller.rest.v2.model.reference;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(
    name = "UserReference",
    description = "Reference to a user"
)
public class UserReferenceModel extends AbstractReferenceModel {

    @JsonCreator
    public UserReferenceModel(@JsonProperty("id") Integer id, @JsonProperty("name") String name) {
        super(UserReferenceModel.class, id, String.format("/user/%s", id), name);
    }
}
