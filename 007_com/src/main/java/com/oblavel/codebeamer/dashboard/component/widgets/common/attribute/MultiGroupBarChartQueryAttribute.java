/*
 * Query id attribute whose convert returns its own type. It stores an Integer when
 * Common.tryToCreateInteger yields one, otherwise the trimmed text, and an empty string for blank
 * or null input.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.oblavel.codebeamer.utils.Common;

import org.apache.commons.lang3.StringUtils;

public class MultiGroupBarChartQueryAttribute extends QueryIdAttribute {


    public MultiGroupBarChartQueryAttribute(@JsonProperty("value") final Object value,
                                            @JsonProperty("required") final boolean required,
                                            @JsonProperty("validationRequired") final boolean validationRequired) {
        super(value, required, validationRequired);
    }


    @Override
    public WidgetAttribute<Object> convert(String newValue) {
        Object result = null;

        if (StringUtils.isNotBlank(newValue)) {
            result = Common.tryToCreateInteger(newValue);
        }

        // If parsing yields null for " abc ", the stored value becomes "abc". Blank text trims to
        // null, so the constructor call below turns it into "".
        if (result == null) {
            result = StringUtils.trimToNull(newValue);
        }

        return new MultiGroupBarChartQueryAttribute((result != null) ? result : "", required, validationRequired);
    }
}
