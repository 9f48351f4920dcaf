/*
 * Assignee-field reference to a group, created by JSON from id and name. The uri is derived as
 * "/group/{id}", so id 4 yields "/group/4", and a null id yields "/group/null".
 */
package com.oblavel.codebeamer.controller.rest.v2.model.reference;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(
    name = "GroupReferenceField",
    description = "Group reference field"
)
public class GroupReferenceFieldModel extends AssigneeReferenceFieldModel {

    @JsonCreator
    public GroupReferenceFieldModel(@JsonProperty("id") Integer id,
                                    @JsonProperty("name") String name) {
        super(GroupReferenceFieldModel.class, id, String.format("/group/%s", id), name);
    }
}
