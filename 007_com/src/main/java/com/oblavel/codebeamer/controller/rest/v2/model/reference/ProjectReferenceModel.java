/*
 * Reference to a project, created by JSON from id and name. The uri is not read from input but
 * derived as "/project/{id}", so id 3 gives "/project/3".
 */
package com.oblavel.codebeamer.controller.rest.v2.model.reference;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(
    name = "ProjectReference",
    description = "Reference to a project"
)
public class ProjectReferenceModel extends AbstractReferenceModel {

    @JsonCreator
    public ProjectReferenceModel(@JsonProperty("id") Integer id,
                                 @JsonProperty("name") String name) {
        super(ProjectReferenceModel.class, id, String.format("/project/%s", id), name);
    }
}
