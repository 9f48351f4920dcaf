/*
 * Reference to a tracker item comment, built from id and name as read from JSON. Its uri is
 * "/comment/" followed by the id, so id 5 gives "/comment/5".
 */
package com.oblavel.codebeamer.controller.rest.v2.model.reference;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(
    name = "CommentReference",
    description = "Reference to a comment of a tracker item"
)
public class CommentReferenceModel extends AbstractReferenceModel {

    @JsonCreator
    public CommentReferenceModel(@JsonProperty("id") Integer id,
                                 @JsonProperty("name") String name) {
        super(CommentReferenceModel.class, id, "/comment/" + id, name);
    }
}
