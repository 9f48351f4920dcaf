/*
 * Custom field reference whose value is a list of reference models. It can be built from JSON with
 * an existing uri, which the parent parses and rebuilds, or from code with tracker and field ids.
 * Both paths set the type discriminator from this class.
 */
package com.oblavel.codebeamer.controller.rest.v2.model.reference.customfield;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.AbstractReferenceModel;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(
    name = "ChoiceCustomFieldReference",
    description = "Reference to a choice option"
)
public class ChoiceCustomFieldReferenceModel extends AbstractCustomFieldReferenceModel {

    @Schema(description = "Value of a custom field")
    private List<? extends AbstractReferenceModel> values;

    @JsonCreator
    public ChoiceCustomFieldReferenceModel(@JsonProperty("uri") String uri,
                                           @JsonProperty("name") String name,
                                           @JsonProperty("values") List<? extends AbstractReferenceModel> values) {
        // This JSON creator takes the uri rather than tracker and field ids, so a uri not shaped
        // as /tracker/{id}/field/{id} fails here.
        super(ChoiceCustomFieldReferenceModel.class, uri, name);
        // The list is stored as passed, so later changes by the caller show through.
        this.values = values;
    }

    public ChoiceCustomFieldReferenceModel(Integer trackerId, Integer fieldId, String name, List<? extends AbstractReferenceModel> values) {
        super(ChoiceCustomFieldReferenceModel.class, trackerId, fieldId, name);
        this.values = values;
    }

    public List<? extends AbstractReferenceModel> getValues() {
        return values;
    }

    public void setValues(List<? extends AbstractReferenceModel> values) {
        this.values = values;
    }
}
