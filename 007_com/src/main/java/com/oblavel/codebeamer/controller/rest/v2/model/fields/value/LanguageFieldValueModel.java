/*
 * Carries a language field's selection as a set of strings, exposed as the set itself and, through
 * getValue, as one comma-joined string.
 */
package com.oblavel.codebeamer.controller.rest.v2.model.fields.value;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Joiner;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

@Schema(name = "LanguageFieldValue", description = "Values of a language field")
public class LanguageFieldValueModel extends AbstractSingleFieldValueModel {

    @Schema(description = "Values of a field", required = true)
    private Set<String> values;

    @JsonCreator
    public LanguageFieldValueModel(@JsonProperty("fieldId") Integer fieldId, @JsonProperty("values") Set<String> values) {
        super(LanguageFieldValueModel.class, fieldId);
        this.values = values;
    }

    public Set<String> getValues() {
        return values;
    }

    public void setValues(Set<String> values) {
        this.values = values;
    }

    @Override
    public String getValue() {
        // Null and empty sets both give null, never an empty string.
        if (CollectionUtils.isEmpty(getValues())) {
            return null;
        }
        // The joined order is the set's iteration order; two entries such as "en" and "de" produce
        // "en,de" or "de,en".
        return Joiner.on(",").join(getValues());
    }
}
