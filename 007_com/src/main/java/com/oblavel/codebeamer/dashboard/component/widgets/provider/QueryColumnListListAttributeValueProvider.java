/*
 * List provider for the "fields" attribute, which holds query column names as strings. It runs
 * only when a "query" attribute holds an integer-like value. It turns the stored value into a
 * URL-decoded, JSON-quoted string that can be placed directly into JSON output.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.QueryColumnListAttribute;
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
@Qualifier("queryColumnListListAttributeValueProvider")
public class QueryColumnListListAttributeValueProvider extends AbstractListWidgetAttributeValueProvider<QueryColumnListAttribute, String> {

	public static final String QUERY_COLUMN_KEY = "fields";

	@Override
	public String getWidgetAttributeKey() {
		return QUERY_COLUMN_KEY;
	}

	@Override
	protected String convertWidgetAttributeToString(QueryColumnListAttribute widgetAttribute, RenderingContext renderingContext) {
		// The result stays null when decoding throws, so callers receive null instead of an
		// exception.
		String result = null;
		try {
			URLCodec urlCodec = new URLCodec();
			// The value's toString form is URL-decoded as UTF-8 and then wrapped in JSON quotes
			// with escaping; for example, "a%2Cb" becomes "\"a,b\"".
			result =  JSONObject.quote(urlCodec.decode(widgetAttribute.getValue().toString(), "UTF-8"));
		}  catch (DecoderException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	protected boolean checkPreConditions(WidgetAttributeWrapper attribute, Map<String, WidgetAttribute> attributes) {
		// The result starts as false, so a missing "query" attribute turns this provider off.
		boolean result = false;
		if (attributes.containsKey("query")) {
			Object value = attributes.get("query").getValue();
			// String.valueOf turns a null value into "null", so the null check has to come first.
			// The query passes only if Common.tryToCreateInteger gives a non-null result for its
			// text.
			if (value != null && (Common.tryToCreateInteger(String.valueOf(value)) != null)) {
				result = true;
			}
		}

		return result;
	}
}
