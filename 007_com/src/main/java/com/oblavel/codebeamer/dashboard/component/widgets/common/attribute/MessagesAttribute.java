/*
 * Holds a free-text message for a widget. convert wraps submitted text in a new attribute with the
 * same flags and turns null into an empty string. toString lists the value and both flags.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MessagesAttribute extends WidgetAttribute<String> {

    public MessagesAttribute(@JsonProperty("value") final String value,
                                     @JsonProperty("required") final boolean required,
                                     @JsonProperty("validationRequired") final boolean validationRequired) {
        super(value, required, validationRequired);
    }


    @Override
    public WidgetAttribute<String> convert(final String newValue) {
        return new MessagesAttribute((newValue != null) ? newValue : "", required, validationRequired);
    }


    @Override
    public String toString() {
        return "MessagesAttribute [value=" + value + ", required=" + required + ", validationRequired="
                + validationRequired + "]";
    }

}
