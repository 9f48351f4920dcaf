/*
 * Holds a multi-select widget value as a list of enum constant names, with the enum class kept
 * beside it. Text input from convert goes through convertThroughEnum, which keeps only names that
 * match a constant of enumClass. findAllValues lists every constant's name in declaration order,
 * giving the full set of choices.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class MultiChoiceWidgetAttribute<U extends Enum> extends WidgetAttribute<List<String>> {

    /**
     * Serialized along with the value, so a deserialized attribute can still check names in
     * convert and list choices in findAllValues.
     */
    @JsonProperty("enumClass")
    private final Class<U> enumClass;


    @SuppressWarnings("unchecked")
    @JsonCreator
    public MultiChoiceWidgetAttribute(@JsonProperty("enumClass") final Class<U> enumClass,
                                      @JsonProperty("value") final List<String> value,
                                      @JsonProperty("required") final boolean required,
                                      @JsonProperty("validationRequired") final boolean validationRequired
    ) {
        super(value, required, validationRequired);
        this.enumClass = enumClass;
    }


    public MultiChoiceWidgetAttribute(final Class<U> enumClass, final U[] value, final boolean required, final boolean validationRequired) {
        // The base class gets a fresh mutable list, which is then filled in place with the given
        // constants' names. A null array leaves it empty.
        super(new ArrayList<String>(), required, validationRequired);
        this.enumClass = enumClass;
        this.value.addAll(convertThroughEnum(value));
    }


    @Override
    public WidgetAttribute<List<String>> convert(final String newValue) {
        return new MultiChoiceWidgetAttribute<U>(enumClass, convertThroughEnum(newValue), required, validationRequired);
    }

    public List<String> findAllValues() {
        final List<String> results = new ArrayList<String>();
        for (U instance : enumClass.getEnumConstants()) {
            results.add(instance.name());
        }
        return results;
    }


    /**
     * Splits on commas, trims each piece and keeps it only if it exactly equals a constant's name,
     * case-sensitively. Input order and repeats are kept. For example, with constants A and B, "B,
     * x ,A,B" gives [B, A, B]. Null input gives an empty list.
     */
    private List<String> convertThroughEnum(final String newValue) {
        final List<String> results = new ArrayList<String>();

        if (newValue != null) {
            final String[] enumNames = newValue.split(",");
            if (enumNames != null) {
                for (int i = 0; i < enumNames.length; i++) {
                    for (U instance : enumClass.getEnumConstants()) {
                        final String enumName = enumNames[i].trim();
                        if (instance.name().equals(enumName)) {
                            results.add(enumName);
                            break;
                        }
                    }
                }
            }
        }

        return results;
    }

    private List<String> convertThroughEnum(final U[] values) {
        final List<String> results = new ArrayList<String>();

        if (values != null) {
            for (U instance : values) {
                results.add(instance.name());
            }
        }

        return results;
    }
}
