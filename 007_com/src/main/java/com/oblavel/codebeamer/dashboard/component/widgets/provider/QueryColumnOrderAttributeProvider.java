/*
 * Turns a widget's column order setting, a list of URL-encoded column ids, into a bracketed
 * comma-separated string published under the key columnOrder. It also reports whether the widget
 * has a numeric query id. Spring registers it as a bean under the qualifier shown. List handling
 * that is not overridden here comes from AbstractListWidgetAttributeValueProvider.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.QueryColumnOrderAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.utils.Common;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Qualifier("queryColumnOrderAttributeProvider")
@Component
public class QueryColumnOrderAttributeProvider extends AbstractListWidgetAttributeValueProvider<QueryColumnOrderAttribute, String> {

	public static final String COLUMN_ORDER = "columnOrder";

	@Override
	public String getWidgetAttributeKey() {
		return COLUMN_ORDER;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected String convertWidgetAttributeToString(final QueryColumnOrderAttribute widgetAttribute, final RenderingContext renderingContext) {
		StringBuilder result = new StringBuilder();
		List<String> ids = new ArrayList<String>();

		// A decode failure is only printed. Ids decoded before it are kept and the rest are
		// dropped, so the output can hold fewer ids than the input list.
		try {
			URLCodec urlCodec = new URLCodec();
			// The double cast reads the attribute value as a list of strings, whatever its
			// declared element type.
			for (String id : (List<String>) (List) widgetAttribute.getValue()) {
				ids.add(urlCodec.decode(id, "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}

		// Elements are joined as they are, without quotes, so the input list Name%20A, 7 becomes
		// [Name A,7].
		result.append("[");
		result.append(StringUtils.join(ids, ","));
		result.append("]");

		return result.toString();
	}

	/**
	 * Returns true only when the map has a query entry whose value is non-null and whose string
	 * form Common.tryToCreateInteger returns non-null for. An absent key gives false.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	protected boolean checkPreConditions(final WidgetAttributeWrapper attribute, final Map<String, WidgetAttribute> attributes) {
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
