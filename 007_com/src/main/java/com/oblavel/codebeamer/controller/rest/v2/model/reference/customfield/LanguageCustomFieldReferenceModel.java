/*
 * Custom field reference carrying a list of strings. JSON input supplies tracker id, field id,
 * name and the list. The tracker id is folded into the parent's uri, and the type discriminator is
 * derived from this class.
 */
package com.oblavel.codebeamer.controller.rest.v2.model.reference.customfield;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(
    name = "LanguageCustomFieldReference",
    description = "Reference to a langauge field"
)
public class LanguageCustomFieldReferenceModel extends AbstractCustomFieldReferenceModel {

    @Schema(description = "Value of a custom field")
    private List<String> values;

    @JsonCreator
    public LanguageCustomFieldReferenceModel(@JsonProperty("trackerId") Integer trackerId,
                                                    @JsonProperty("fieldId") Integer fieldId,
                                                    @JsonProperty("name") String name,
                                                    @JsonProperty("values") List<String> values) {
        super(LanguageCustomFieldReferenceModel.class, trackerId, fieldId , name);
        // The list is kept by reference and may be null; entries are not checked.
        this.values = values;
    }

    public List<String> getValues() {
        return values;
    }

    /**
     * Replaces the whole list rather than merging with the earlier one.
     */
    public void setValues(List<String> values) {
        this.values = values;
    }
}
