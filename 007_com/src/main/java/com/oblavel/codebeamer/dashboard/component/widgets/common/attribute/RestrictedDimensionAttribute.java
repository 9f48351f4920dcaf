/*
 * Integer attribute for a dimension that must be 0 or lie from LOW_VALUE to HIGH_VALUE inclusive.
 * convert first parses with the inherited convertToInteger, which already rejects blank or
 * non-numeric text. It then raises NUMBER_OUT_OF_BOUNDS for values outside the allowed set.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.oblavel.codebeamer.dashboard.component.exception.ValidationErrorType;
import com.oblavel.codebeamer.dashboard.component.exception.WidgetFieldValidationException;

import java.util.ArrayList;
import java.util.List;

public class RestrictedDimensionAttribute extends IntegerAttribute {

    private static int LOW_VALUE = 100;

    private static int HIGH_VALUE = 1700;

    public RestrictedDimensionAttribute(@JsonProperty("value") final Integer value,
                                        @JsonProperty("required") final boolean required,
                                        @JsonProperty("validationRequired") final boolean validationRequired) {
        super(value, required, validationRequired);
    }


    @Override
    public WidgetAttribute<Integer> convert(final String newValue) {

        // convertToInteger never returns null, so the comparisons below cannot fail on unboxing.
        // For example, 50 and 1800 are rejected, while 0, 100 and 1700 pass.
        Integer dimension = convertToInteger(newValue);
        // 0 is accepted besides the LOW_VALUE..HIGH_VALUE range
        if ((dimension < LOW_VALUE && dimension != 0) || dimension > HIGH_VALUE) {
            List<String> messageParameters = new ArrayList<>(1);
            // The single message parameter is the allowed range as text, here "100 - 1700".
            messageParameters.add(LOW_VALUE + " - " + HIGH_VALUE);
            throw new WidgetFieldValidationException(ValidationErrorType.NUMBER_OUT_OF_BOUNDS, messageParameters);
        }
        return new RestrictedDimensionAttribute(dimension, required, validationRequired);
    }

}
