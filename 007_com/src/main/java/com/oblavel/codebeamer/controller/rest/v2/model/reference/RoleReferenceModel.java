/*
 * Reference to a role, created by JSON from id and name. It is not an assignee field; its uri is
 * derived as "/role/{id}", so id 2 gives "/role/2".
 */
package com.oblavel.codebeamer.controller.rest.v2.model.reference;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(
    name = "RoleReference",
    description = "Reference to a role"
)
public class RoleReferenceModel extends AbstractReferenceModel {

    @JsonCreator
    public RoleReferenceModel(@JsonProperty("id") Integer id,
                              @JsonProperty("name") String name) {
        super(RoleReferenceModel.class, id, String.format("/role/%s", id), name);
    }
}
