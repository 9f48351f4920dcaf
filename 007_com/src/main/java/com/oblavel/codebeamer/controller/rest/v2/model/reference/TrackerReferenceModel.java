/*
 * Reference to a tracker. JSON supplies id and name, and the uri is derived as "/tracker/{id}", so
 * id 8 gives "/tracker/8".
 */
package com.oblavel.codebeamer.controller.rest.v2.model.reference;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(
    name = "TrackerReference",
    description = "Reference to a tracker"
)
public class TrackerReferenceModel extends AbstractReferenceModel {

    @JsonCreator
    public TrackerReferenceModel(@JsonProperty("id") Integer id,
                                 @JsonProperty("name") String name) {
        super(TrackerReferenceModel.class, id, String.format("/tracker/%s", id), name);
    }

    /**
     * Convenience form for code that knows only the id; the name stays null while the uri is still
     * built.
     */
    public TrackerReferenceModel(Integer id) {
        this(id, null);
    }
}
