/*
 * Stores an enum constant and converts text by exact name match against the constants of the
 * current value's class, falling back to the first constant. findNames lists every constant name
 * in declaration order. Both methods read the enum type from value at runtime, so value must be
 * non-null.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Field for saving an enum in dashboard widget configurations
 *
 * @param <T> the enum type
 */
public class FixedChoiceWidgetAttribute<T extends Enum> extends WidgetAttribute {

    public FixedChoiceWidgetAttribute(@JsonProperty("value") T value,
            @JsonProperty("required") boolean required, @JsonProperty("validationRequired") boolean validationRequired) {
        super(value, required, validationRequired);
    }

    @SuppressWarnings("unchecked")
    @Override
    public WidgetAttribute<T> convert(String newValue) {
        Class<T> clazz = (Class<T>)value.getClass();
        // For an enum with constants A and B, convert("B") gives B, while convert("b") and
        // convert(null) give A.
        T result = clazz.getEnumConstants()[0];
        if (newValue != null) {
            for (T option : clazz.getEnumConstants()) {
                if (option.name().equals(newValue)) {
                    result = option;
                }
            }
        }

        return new FixedChoiceWidgetAttribute<T>(result, required, validationRequired);
    }

    @SuppressWarnings("unchecked")
	public List<String> findNames() {
        List<String> results = new ArrayList<>();

        // The names come back in the order the enum declares them.
        Class<T> clazz = (Class<T>)value.getClass();
        for (T option : clazz.getEnumConstants()) {
            results.add(option.name());
        }

        return results;
    }
}
