/*
 * Turns any field value into HTML-escaped text for display. Null becomes an empty string, a
 * NamedDto shows its name, a collection becomes a comma-separated list of its elements, and
 * anything else uses toString.
 */
package com.oblavel.codebeamer.controller.issuediff;

import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import java.util.Collection;

import org.springframework.stereotype.Component;
import org.springframework.web.util.HtmlUtils;

@Component
public class DefaultFieldHtmlRenderer implements FieldHtmlRenderer {

    @Override
    public String render(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof NamedDto) {
            // A NamedDto whose name is null yields null here rather than an empty string, because
            // escape passes null through.
            return escape(((NamedDto) value).getName());
        }
        if (value instanceof Collection<?>) {
            Collection<?> collection = (Collection<?>) value;
            StringBuilder builder = new StringBuilder();
            for (Object o : collection) {
                // The separator goes before every element but the first, so null elements still
                // take a slot: [a, null, b] gives "a, , b".
                if (builder.length() > 0) {
                    builder.append(", ");
                }
                if (o == null) {
                    builder.append("");
                } else {
                    // Elements are handled like top-level values (name for NamedDto, toString
                    // otherwise), but nested collections are not flattened.
                    builder.append(escape(o instanceof NamedDto ? ((NamedDto) o).getName() : o.toString()));
                }
            }
            return builder.toString();
        }
        return escape(value.toString());
    }

    private static String escape(String text) {
        // Null is returned unchanged so callers can tell a missing name apart from an empty one.
        return text == null ? null : HtmlUtils.htmlEscape(text);
    }
}
