/*
 * Single-choice attribute holding one enum constant. The enum class comes from the current value's
 * runtime class, so convert and findNames need a non-null value. convert picks the constant whose
 * name matches the text exactly, and otherwise falls back to the first declared constant.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class QueryOrderByFixedChoiceWidgetAttribute<T extends Enum> extends WidgetAttribute<T> {

    public QueryOrderByFixedChoiceWidgetAttribute(@JsonProperty("value") final T value,
                                                  @JsonProperty("required") final boolean required,
                                                  @JsonProperty("validationRequired") final boolean validationRequired) {
        super(value, required, validationRequired);
    }

    @SuppressWarnings("unchecked")
    @Override
    public WidgetAttribute<T> convert(String newValue) {
        final Class<T> enumClass = (Class<T>)value.getClass();
        // This default stands when nothing matches, including null input. For example, with
        // constants ASC and DESC, "desc" yields ASC, because the match is case-sensitive.
        T result = enumClass.getEnumConstants()[0];

        if (newValue != null) {
            for (T option : enumClass.getEnumConstants()) {
                if (option.name().equals(newValue)) {
                    result = option;
                }
            }
        }
        return new QueryOrderByFixedChoiceWidgetAttribute<T>(result, required, validationRequired);
    }

    /**
     * Returns every constant's name in declaration order, read from the current value's class.
     */
    public List<String> findNames() {
        final List<String> results = new ArrayList<String>();
        @SuppressWarnings("unchecked")
		final Class<T> enumClass = (Class<T>)value.getClass();
        for (T option : enumClass.getEnumConstants()) {
            results.add(option.name());
        }
        return results;
    }
}
