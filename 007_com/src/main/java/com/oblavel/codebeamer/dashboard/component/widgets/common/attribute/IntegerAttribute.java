/*
 * Holds an Integer widget value and turns submitted text into a new attribute of the same kind.
 * convert keeps the required and validationRequired flags of this instance and leaves parsing to
 * convertToInteger, which subclasses can reuse before running their own checks.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.oblavel.codebeamer.dashboard.component.exception.ValidationErrorType;
import com.oblavel.codebeamer.dashboard.component.exception.WidgetFieldValidationException;
import com.oblavel.codebeamer.utils.Common;

import org.apache.commons.lang3.StringUtils;

public class IntegerAttribute extends WidgetAttribute<Integer> {

    public IntegerAttribute(@JsonProperty("value") final Integer value,
                            @JsonProperty("required") final boolean required,
                            @JsonProperty("validationRequired") final boolean validationRequired) {
        super(value, required, validationRequired);
    }


    @Override
    public WidgetAttribute<Integer> convert(final String newValue) {
        return new IntegerAttribute(convertToInteger(newValue), required, validationRequired);
    }

    /**
     * Blank or null input and text for which Common.tryToCreateInteger returns null both raise a
     * NOT_INTEGER validation error, so any value this method returns is non-null.
     */
    protected Integer convertToInteger(String newValue) {
        Integer result = null;

        if (StringUtils.isNotBlank(newValue)) {
            result = Common.tryToCreateInteger(newValue);
            if (result == null) {
                throw new WidgetFieldValidationException(ValidationErrorType.NOT_INTEGER);
            }
        } else {
            throw new WidgetFieldValidationException(ValidationErrorType.NOT_INTEGER);
        }
        return result;
    }
}
