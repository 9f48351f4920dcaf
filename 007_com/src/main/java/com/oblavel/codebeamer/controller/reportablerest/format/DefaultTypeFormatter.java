/*
 * Fallback formatter that accepts every type and turns a value into text. A named DTO becomes its
 * name, a list becomes a comma-joined string of its elements' text, and anything else uses
 * toString.
 */
package com.oblavel.codebeamer.controller.reportablerest.format;

import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class DefaultTypeFormatter implements CodeBeamerTypeFormatter {

    @Override
    public boolean support(int type, Map<String, Object> params) {
        return true;
    }

    @Override
    public String format(Object value, Map<String, Object> params) {
        String currentValue = getStringValue(value);

        // A null here means value is a List or a NamedDto without a name; a list holding a
        // NamedDto named A and the string b gives "A,b".
        if (currentValue == null) {
            if (value instanceof List) {
                List<String> values = new ArrayList<String>();
                for (Object obj : (List<?>)value) {
                    String tmpVal = getStringValue(obj);
                    // Elements that yield no text are left out of the join, which covers nested
                    // lists and nameless NamedDtos.
                    if (tmpVal != null) {
                        values.add(tmpVal);
                    }
                }
                currentValue = StringUtils.join(values, ",");
            } else {
                // Reached for a NamedDto whose name is null, which then falls back to its
                // toString.
                currentValue = value.toString();
            }
        }

        return currentValue;
    }

    private String getStringValue(Object value) {
        String result = null;

        if (value instanceof NamedDto) {
            result = ((NamedDto) value).getName();
        } else if (!(value instanceof List)) {
            result = value.toString();
        }

        return result;
    }
}
