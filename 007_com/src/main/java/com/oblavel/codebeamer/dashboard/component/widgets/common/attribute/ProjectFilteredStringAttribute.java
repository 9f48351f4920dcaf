/*
 * String attribute variant whose convert returns its own type. It stores the submitted text
 * unchanged, or an empty string for null. Its toString names the class along with the value and
 * both flags.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ProjectFilteredStringAttribute extends StringAttribute {

    public ProjectFilteredStringAttribute(@JsonProperty("value") final String value,
                                     @JsonProperty("required") final boolean required,
                                     @JsonProperty("validationRequired") final boolean validationRequired) {
        super(value, required, validationRequired);
    }


    @Override
    public WidgetAttribute<String> convert(final String newValue) {
        // Blank or padded text is stored exactly as given, not trimmed.
        return new ProjectFilteredStringAttribute((newValue != null) ? newValue : "", required, validationRequired);
    }


    @Override
    public String toString() {
        return "ProjectFilteredStringAttribute [value=" + value + ", required=" + required + ", validationRequired="
                + validationRequired + "]";
    }
}
