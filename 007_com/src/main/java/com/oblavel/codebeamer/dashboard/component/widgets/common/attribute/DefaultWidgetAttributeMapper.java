/*
 * Turns raw string form values into typed WidgetAttribute objects, using the descriptor map as the
 * schema: each descriptor entry's convert builds the new attribute from the matching string. With
 * validate true, a first pass gathers every missing required value and every conversion failure
 * and throws them together as one WidgetValidationException. Without validation, a conversion
 * failure keeps the descriptor's own attribute. Input keys that the descriptor lacks are ignored,
 * and entries with no usable input are left out of the result.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute;

import com.oblavel.codebeamer.dashboard.component.exception.ValidationError;
import com.oblavel.codebeamer.dashboard.component.exception.ValidationErrorType;
import com.oblavel.codebeamer.dashboard.component.exception.WidgetFieldValidationException;
import com.oblavel.codebeamer.dashboard.component.exception.WidgetValidationException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.stereotype.Component;

@Component
public class DefaultWidgetAttributeMapper implements WidgetAttributeMapper {
    private static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";

    @Override
    public Map<String, WidgetAttribute> map(Map<String, String> widgetAttributes, Map<String, WidgetAttribute> widgetDescriptor, boolean validate) {

        if (validate) {
            validate(widgetAttributes, widgetDescriptor);
        }

        // create new instances, based on the widget descriptor
        Map<String, WidgetAttribute> result = new HashMap<>();
        // A required entry needs a non-blank value, but an optional one only needs a non-null
        // value. So a required "  " is skipped, while an optional "" is passed to convert("").
        for(Map.Entry<String, WidgetAttribute> entry : widgetDescriptor.entrySet()) {
            boolean isRequired = entry.getValue().isRequired();
            try {
                if (isRequired && widgetAttributes.containsKey(entry.getKey()) && StringUtils.trimToNull(widgetAttributes.get(entry.getKey())) != null) {
                    result.put(entry.getKey(), entry.getValue().convert(widgetAttributes.get(entry.getKey())));
                } else if (!isRequired && widgetAttributes.containsKey(entry.getKey()) && widgetAttributes.get(entry.getKey()) != null) {
                    result.put(entry.getKey(), entry.getValue().convert(widgetAttributes.get(entry.getKey())));
                }
            } catch (WidgetFieldValidationException ex) {
                // When not validating, the descriptor's attribute is stored for this key, so one
                // bad field does not stop the whole mapping.
                if (validate) {
                    throw ex;
                } else {
                    result.put(entry.getKey(), entry.getValue());
                }
            }
        }

        return result;
    }

    private void validate(Map<String, String> widgetAttributes, Map<String, WidgetAttribute> widgetDescriptor) {
        List<ValidationError> errorList = new ArrayList<>();

        // Only the validating path checks widgetAttributes for null up front.
        Validate.notNull(widgetAttributes, NULL_MESSAGE_FORMAT, "widgetAttributes");
        for(Map.Entry<String, WidgetAttribute> entry : widgetDescriptor.entrySet()) {
            boolean isRequired = entry.getValue().isRequired();
            // A missing key or a blank value on a required entry records NOT_PRESENT.
            if (isRequired && (!widgetAttributes.containsKey(entry.getKey()) || StringUtils.trimToNull(widgetAttributes.get(entry.getKey())) == null)) {
                errorList.add(new ValidationError(entry.getKey(), entry.getValue(), ValidationErrorType.NOT_PRESENT));
            }
            // Separately, any present non-null value is converted as a trial, so one key can
            // record both NOT_PRESENT and a conversion error.
            if (widgetAttributes.containsKey(entry.getKey()) && widgetAttributes.get(entry.getKey()) != null) {
                try {
                    entry.getValue().convert(widgetAttributes.get(entry.getKey()));
                } catch (WidgetFieldValidationException ex) {
                    // UNKNOWN is used when the exception carries no error type.
                    errorList.add(new ValidationError(entry.getKey(), entry.getValue(), ex.getValidationErrorType() != null ? ex.getValidationErrorType() : ValidationErrorType.UNKNOWN, ex.getMessageParameters()));
                }
            }
        }

        // All errors are collected before throwing, so the caller gets every failing field at
        // once.
        if (!errorList.isEmpty()) {
            throw new WidgetValidationException(errorList);
        }
    }
}
