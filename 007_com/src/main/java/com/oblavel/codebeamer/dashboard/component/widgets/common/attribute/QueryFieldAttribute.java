/*
 * Query field attribute whose convert returns its own type. It stores the submitted text as is, or
 * an empty string for null, and keeps the required and validationRequired flags.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute;

import com.fasterxml.jackson.annotation.JsonProperty;

public class QueryFieldAttribute extends AbstractQueryFieldAttribute {

    public QueryFieldAttribute(@JsonProperty("value") final String value,
                                         @JsonProperty("required") final boolean required,
                                         @JsonProperty("validationRequired") final boolean validationRequired) {
        super(value, required, validationRequired);
    }


    @Override
    public WidgetAttribute<String> convert(final String newValue) {
        return new QueryFieldAttribute((newValue != null) ? newValue : "", required, validationRequired);
    }

}
