/*
 * Boolean attribute whose convert parses text with BooleanUtils.toBoolean and returns its own
 * type. Blank or null input falls back to false.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.BooleanUtils;

public class ProjectDependentBooleanAttribute extends BooleanAttribute {


    public ProjectDependentBooleanAttribute(@JsonProperty("value") final Boolean value,
                                                          @JsonProperty("required") final boolean required,
                                                          @JsonProperty("validationRequired") final boolean validationRequired) {
        super(value, required, validationRequired);
    }


    @Override
    public WidgetAttribute<Boolean> convert(String newValue) {
        Boolean result = null;

        if (StringUtils.isNotBlank(newValue)) {
            // BooleanUtils.toBoolean(String) returns a primitive, so result is non-null here. Any
            // text it does not accept as true, such as "maybe", becomes false.
            result = BooleanUtils.toBoolean(newValue);
        }

        return new ProjectDependentBooleanAttribute((result != null) ? result : Boolean.FALSE, required, validationRequired);
    }

}
