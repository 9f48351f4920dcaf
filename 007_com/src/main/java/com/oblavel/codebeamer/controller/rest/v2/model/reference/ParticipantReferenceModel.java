/*
 * Reference to a participant, built only from code because it has no JSON creator; its uri becomes
 * "/participant/{id}", for example "/participant/9".
 */
package com.oblavel.codebeamer.controller.rest.v2.model.reference;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(
    name = "ParticipantReference",
    description = "Reference to a participant in a tracker item"
)
public class ParticipantReferenceModel extends AbstractReferenceModel {

    public ParticipantReferenceModel(Integer id, String name) {
        super(ParticipantReferenceModel.class, id, String.format("/participant/%s", id) , name);
    }
}
