/*
 * Custom field reference carrying a list of strings. JSON input supplies tracker id, field id,
 * name and the list. The tracker id goes only into the parent's uri, and the type discriminator
 * comes from this class.
 */
package com.oblavel.codebeamer.controller.rest.v2.model.reference.customfield;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(
    name = "CountryCustomFieldReference",
    description = "Reference to a country field"
)
public class CountryCustomFieldReferenceModel extends AbstractCustomFieldReferenceModel {

    @Schema(description = "Value of a custom field")
    private List<String> values;

    @JsonCreator
    public CountryCustomFieldReferenceModel(@JsonProperty("trackerId") Integer trackerId,
                                            @JsonProperty("fieldId") Integer fieldId,
                                            @JsonProperty("name") String name,
                                            @JsonProperty("values") List<String> values) {
        super(CountryCustomFieldReferenceModel.class, trackerId, fieldId, name);
        // The list is kept by reference, not copied, and may be null.
        this.values = values;
    }

    public List<String> getValues() {
        return values;
    }

    /**
     * Replaces the whole stored list; it is reached under the singular name setValue.
     */
    public void setValue(List<String> values) {
        this.values = values;
    }
}
