/*
 * Publishes a widget's sort order under the key order as a JSON string literal, and reports
 * whether a numeric query id is present. The value's string form is first URL-decoded as UTF-8. It
 * is then passed to JSONObject.quote, which wraps it in double quotes and escapes characters such
 * as quotes and backslashes.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.QueryOrderByListAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.utils.Common;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.URLCodec;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("queryOrderByListListAttributeValueProvider")
public class QueryOrderByListListAttributeValueProvider extends AbstractListWidgetAttributeValueProvider<QueryOrderByListAttribute, String> {

    public static final String QUERY_ORDER_BY = "order";

    @Override
    public String getWidgetAttributeKey() {
        return QUERY_ORDER_BY;
    }

    @Override
    protected String convertWidgetAttributeToString(final QueryOrderByListAttribute widgetAttribute,
            final RenderingContext renderingContext) {
        // The result stays null if decoding fails, because both exceptions are only printed, so
        // callers get null rather than an empty literal.
        String result = null;
        try {
            URLCodec urlCodec = new URLCodec();
            // For example, name%20DESC decodes to name DESC and comes back as "name DESC", with
            // the quote characters as part of the string.
            result = JSONObject.quote(urlCodec.decode(widgetAttribute.getValue().toString(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (DecoderException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Uses the same rule as the column order provider: true only when a query entry exists with a
     * non-null value that Common.tryToCreateInteger accepts.
     */
    @SuppressWarnings("rawtypes")
    @Override
    protected boolean checkPreConditions(final WidgetAttributeWrapper attribute,
            final Map<String, WidgetAttribute> attributes) {
        boolean result = false;

        if (attributes.containsKey("query")) {
            WidgetAttribute attr = attributes.get("query");

            Object value = attr.getValue();
            if (value != null && Common.tryToCreateInteger(String.valueOf(value)) != null) {
                result = true;
            }
        }
        return result;
    }

}
