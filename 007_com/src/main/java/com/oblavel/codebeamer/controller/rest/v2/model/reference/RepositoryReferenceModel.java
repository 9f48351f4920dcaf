/*
 * Reference to a repository, created by JSON from id and name. The uri is not read from input but
 * derived as "/repository/{id}", so id 6 gives "/repository/6".
 */
package com.oblavel.codebeamer.controller.rest.v2.model.reference;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(
    name = "RepositoryReference",
    description = "Reference to a Repository"
)
public class RepositoryReferenceModel extends AbstractReferenceModel {

    @JsonCreator
    public RepositoryReferenceModel(@JsonProperty("id") Integer id, @JsonProperty("name") String name) {
        super(RepositoryReferenceModel.class, id, String.format("/repository/%s", id), name);
    }
}
