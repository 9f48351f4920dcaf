/*
 * Assignee-field reference to a role. It builds the same "/role/{id}" uri as the plain role
 * reference, but passes its own class to the parent, so the two types stay distinct.
 */
package com.oblavel.codebeamer.controller.rest.v2.model.reference;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(
    name = "RoleReferenceField",
    description = "Role reference field"
)
public class RoleReferenceFieldModel extends AssigneeReferenceFieldModel {

    @JsonCreator
    public RoleReferenceFieldModel(@JsonProperty("id") Integer id,
                                   @JsonProperty("name") String name) {
        super(RoleReferenceFieldModel.class, id, String.format("/role/%s", id), name);
    }
}
