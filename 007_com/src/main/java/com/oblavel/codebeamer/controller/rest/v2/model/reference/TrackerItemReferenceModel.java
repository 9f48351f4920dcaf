/*
 * Reference to a tracker item, created by JSON from id and name. The uri is derived as
 * "/item/{id}", so id 15 gives "/item/15".
 */
package com.oblavel.codebeamer.controller.rest.v2.model.reference;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(
    name = "TrackerItemReference",
    description = "Reference to a tracker item"
)
public class TrackerItemReferenceModel extends AbstractReferenceModel {

    @JsonCreator
    public TrackerItemReferenceModel(@JsonProperty("id") Integer id, @JsonProperty("name") String name) {
        super(TrackerItemReferenceModel.class, id, String.format("/item/%s", id), name);
    }
}
