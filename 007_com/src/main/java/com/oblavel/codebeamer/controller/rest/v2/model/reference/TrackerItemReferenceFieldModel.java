/*
 * Field reference to a tracker item, created by JSON from id and name. It produces the same
 * "/item/{id}" uri as the plain tracker item reference, but passes its own class to the parent, so
 * id 10 gives "/item/10" under this type.
 */
package com.oblavel.codebeamer.controller.rest.v2.model.reference;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(
    name = "TrackerItemReferenceFiel",
    description = "TrackerItem reference field"
)
public class TrackerItemReferenceFieldModel extends AbstractReferenceModel {

    @JsonCreator
    public TrackerItemReferenceFieldModel(@JsonProperty("id") Integer id,
                                          @JsonProperty("name") String name) {
        super(TrackerItemReferenceFieldModel.class, id, String.format("/item/%s", id), name);
    }
}
