/*
 * Renders the query dashboard widget. It gives the generic HTML renderer base class the widget's
 * attribute list, one value provider per attribute, and extra plugin parameters built from the
 * stored attributes. render wraps the base rendering and turns two query-language exceptions into
 * widget rendering errors. createAdditionalParameters reads the raw attribute map. A numeric query
 * value brings in order-by settings stored as URL-escaped JSON, which are reshaped into one quoted
 * JSON order parameter. A non-numeric value is passed through as query body text.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.project;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;
import com.oblavel.codebeamer.dashboard.component.exception.WidgetRenderingException;
import com.oblavel.codebeamer.dashboard.component.exception.WidgetRenderingFailure;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractDefaultWidgetHtmlRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.PinnedWidgetModelPopulator;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.QueryColumnListAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.editor.shared.WrongFieldValueExceptionHandler;
import com.oblavel.codebeamer.dashboard.component.widgets.provider.WidgetAttributeValueProvider;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.TooManyGroupingExpressionForAggregateOrderException;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.WrongFieldValueException;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;
import com.oblavel.codebeamer.wiki.plugins.QueryPlugin;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.URLCodec;
import org.apache.velocity.VelocityContext;
import org.json.JSONObject;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Registered under the qualifier queryWidgetHtmlRenderer; the base class is typed to QueryWidget
 * and gets QueryPlugin instances from the injected object factory.
 */
@Component
@Qualifier("queryWidgetHtmlRenderer")
public class QueryWidgetHtmlRenderer extends AbstractDefaultWidgetHtmlRenderer<QueryWidget, QueryPlugin> {

	/**
	 * The seven providers below are injected by bean name, and each is paired with one widget
	 * attribute in getValueProviders, so a renamed qualifier needs a matching bean or the context
	 * fails to start.
	 */
	@Autowired
	@Qualifier("queryValueProvider")
	private WidgetAttributeValueProvider queryValueProvider;

	@Autowired
	@Qualifier("pageSizeIntegerValueProvider")
	private WidgetAttributeValueProvider pageSizeIntegerValueProvider;

	@Autowired
	@Qualifier("queryColumnListListAttributeValueProvider")
	private WidgetAttributeValueProvider queryColumnListListAttributeValueProvider;

	@Autowired
	@Qualifier("queryOrderByListListAttributeValueProvider")
	private WidgetAttributeValueProvider queryOrderByListListAttributeValueProvider;

	@Autowired
	@Qualifier("fixedChoiceOrderByValueProvider")
	private WidgetAttributeValueProvider fixedChoiceOrderByValueProvider;

	@Autowired
	@Qualifier("showOnlyGroupsBooleanValueProvider")
	private WidgetAttributeValueProvider showOnlyGroupsBooleanValueProvider;

	@Autowired
	@Qualifier("queryColumnOrderAttributeProvider")
	private WidgetAttributeValueProvider queryColumnOrderAttributeProvider;

	@Autowired
	private WrongFieldValueExceptionHandler wrongFieldValueExceptionHandler;

	@Autowired
	public QueryWidgetHtmlRenderer(ObjectFactory<QueryPlugin> objectFactory, @Qualifier("defaultLocalizedTextRetriever") LocalizedTextRetriever localizedTextRetriever,
			PinnedWidgetModelPopulator<VelocityContext> pinnedWidgetModelPopulator) {

		super(objectFactory, localizedTextRetriever, pinnedWidgetModelPopulator);
	}

	/**
	 * Delegates to the base render and maps two failures. A grouping conflict with an aggregate
	 * order becomes a WidgetRenderingFailure whose text is looked up for the request locale,
	 * falling back to the inline English default. A wrong field value becomes a
	 * WidgetRenderingException built by the shared handler. Other exceptions pass through
	 * unchanged.
	 */
	@Override
	public String render(RenderingContext renderingContext, QueryWidget widget) {
		try {
			return super.render(renderingContext, widget);
		} catch (TooManyGroupingExpressionForAggregateOrderException exception) {
			throw new WidgetRenderingFailure(
					renderingContext.getLocalizedTextRetriever().getText(
							renderingContext.getRequest().getLocale(),
							"dashboard.query.widget.grouping.error",
							"This Report has multiple groups and does not support ordering by an aggregated column."));
		} catch (WrongFieldValueException exception) {
			WidgetRenderingException wrapperException = wrongFieldValueExceptionHandler.createException(renderingContext, widget, exception);
			throw wrapperException;
		}
	}

	@Override
	protected WidgetAttributeWrapper[] getWidgetAttributes() {
		return QueryWidget.Attribute.values();
	}

	@Override
	protected Map<WidgetAttributeWrapper, WidgetAttributeValueProvider> getValueProviders() {
		// A fresh map is built on each call, keyed by attribute constant; an attribute with no
		// entry here gets no provider from this renderer.
		Map<WidgetAttributeWrapper, WidgetAttributeValueProvider> valueProviders = new HashMap<WidgetAttributeWrapper, WidgetAttributeValueProvider>();
		valueProviders.put(QueryWidget.Attribute.QUERY_ID, queryValueProvider);
		valueProviders.put(QueryWidget.Attribute.PAGE_SIZE, pageSizeIntegerValueProvider);
		valueProviders.put(QueryWidget.Attribute.QUERY_COLUMN, queryColumnListListAttributeValueProvider);
		valueProviders.put(QueryWidget.Attribute.QUERY_ORDER_BY, queryOrderByListListAttributeValueProvider);
		valueProviders.put(QueryWidget.Attribute.QUERY_ORDER_BY_DIRECTION, fixedChoiceOrderByValueProvider);
		valueProviders.put(QueryWidget.Attribute.QUERY_SHOW_ONLY_GROUPS, showOnlyGroupsBooleanValueProvider);
		valueProviders.put(QueryWidget.Attribute.QUERY_COLUMN_ORDER, queryColumnOrderAttributeProvider);
		return valueProviders;
	}

	@Override
	protected void createAdditionalParameters(Map<String, WidgetAttribute> attributes, Map<String, String> parameters) {
	    // The map is keyed by attribute key strings; a missing or null query attribute skips all
	    // order handling.
	    WidgetAttribute widgetAttribute = attributes.get("query");
	    if (widgetAttribute != null && widgetAttribute.getValue() != null) {
	        Integer id = Common.tryToCreateInteger(String.valueOf(widgetAttribute.getValue()));
	        // A value that yields no integer is taken as query text and sent as _body with no
	        // order parameter; an integer is treated as a stored query id.
	        if (id == null) {
	            parameters.put("_body", String.valueOf(widgetAttribute.getValue()));
	        } else {
    	        if (attributes.containsKey("queryOrderBy")) {
    	            String order = String.valueOf(attributes.get("queryOrderBy").getValue());
    	            JsonElement root = null;
    	            try {
                        URLCodec urlCodec = new URLCodec();
                        // The order value is URL-decoded as UTF-8 before parsing, so it must be
                        // stored URL-encoded; only the first entry of the outer array is used.
                        root = (new JsonParser()).parse(urlCodec.decode(order, "UTF-8"));
                        if (root.getAsJsonArray()!=null && root.getAsJsonArray().size() > 0) {
                            JsonElement column = root.getAsJsonArray().get(0);
                            if (column!=null && column.getAsJsonArray()!=null && column.getAsJsonArray().size() > 0) {
                                Map<String, Object> data = new HashMap<>();
                                JsonArray jsonArray = column.getAsJsonArray();
                                // In the inner array, position 0 is the field, 2 the tracker (a
                                // JSON null becomes the text null) and 3 the optional function;
                                // position 1 is not read, and positions 0 and 2 must exist. For
                                // example, [["priority","x",12,"sum"]] gives field priority,
                                // tracker 12 and function sum.
                                data.put("tracker", jsonArray.get(2).isJsonNull() ? "null" : jsonArray.get(2).getAsString());
                                data.put("field", jsonArray.get(0).getAsString());
                                data.put("function", jsonArray.size() > 3 ? jsonArray.get(3).getAsString() : null);
                                // Direction comes from the queryOrederByDirection attribute, or is
                                // an empty string when that key is absent.
                                data.put("direction", attributes.containsKey("queryOrederByDirection") ? String.valueOf(attributes.get("queryOrederByDirection").getValue()) : "");
                                // The map is serialized to JSON text and then quoted as a JSON
                                // string literal, so the order parameter holds escaped JSON inside
                                // quotes.
                                parameters.put("order", JSONObject.quote(new JSONObject(data).toString()));
                            }
                        }
                    } catch (JsonSyntaxException | UnsupportedEncodingException | DecoderException e) {
                        // Decoding or parsing failures are printed and swallowed, which leaves the
                        // order parameter unset while rendering continues.
                        e.printStackTrace();
                    }
    	        }
	        }
	    }
	    
	    // Any standalone direction parameter is dropped whichever branch ran; direction reaches
	    // the plugin only inside the order JSON.
	    if (parameters.containsKey("direction")) {
	        parameters.remove("direction");
	    }

	    // When the column attribute lookup yields null or an empty list, allowEmptyFields is set
	    // to true for the plugin.
	    QueryColumnListAttribute columns = (QueryColumnListAttribute) attributes.get(QueryWidget.Attribute.QUERY_COLUMN);
	    if (columns == null || columns != null && columns.getValue().isEmpty()) {
	        parameters.put("allowEmptyFields", Boolean.TRUE.toString());
	    }
	}

}
