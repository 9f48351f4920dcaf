/*
 * Turns a gauge widget's attributes into chart markup. validAttributes parses the minimum, three
 * positions and maximum, and rejects them unless they form a strictly increasing sequence of five
 * numbers; on failure it adds a localized message to the template context. getChartMarkupStart
 * writes a "[{ GaugeChart" tag whose parameters come from one small helper per attribute group.
 * For the current reading, getValue resolves the widget's query, takes its first grouping field,
 * and looks up the aggregated number for the chosen group through DataProviderControllerSupport.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.gaugechart;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.shared.DataProviderControllerSupport;
import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractTabularChartWidgetHtmlRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.search.query.antlr.CbQLQueryHandler;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLGroupByResultDto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * HTML Renderer for {@link GaugeChartWidget}
 *
 */
@Component
@Qualifier("gaugeChartWidgetHtmlRenderer")
public class GaugeChartWidgetHtmlRenderer
		extends AbstractTabularChartWidgetHtmlRenderer<GaugeChartWidget> {

	/**
	 * Resolves saved query ids to query text, and supplies the groupings and grouped values that
	 * getValue needs.
	 */
	@Autowired
	private DataProviderControllerSupport dataProviderControllerSupport;

	@Autowired
	@Qualifier("TRACKER_ITEM_GROUP")
	private CbQLQueryHandler<CbQLGroupByResultDto> cbqlHandler;

	/**
	 * Ignores the category label and always emits two line breaks.
	 */
	@Override
	protected String getChartMarkupMeta(final String categoryLabel) {
		return "\n\n";
	}

	@Override
	protected boolean validAttributes(final Map<String, WidgetAttribute> attributes,
									  final VelocityContext velocityContext,
									  final RenderingContext renderingContext) {
		boolean result = true;
		// Each bound is read through String.valueOf and then Float.valueOf. An empty or
		// non-numeric value fails validation.
		List<Float> sequence;
		try {
			Float minimum = Float.valueOf(String.valueOf(attributes.get(GaugeChartWidget.MINIMUM).getValue()));
			Float position1 = Float.valueOf(String.valueOf(attributes.get(GaugeChartWidget.POSITION_1).getValue()));
			Float position2 = Float.valueOf(String.valueOf(attributes.get(GaugeChartWidget.POSITION_2).getValue()));
			Float position3 = Float.valueOf(String.valueOf(attributes.get(GaugeChartWidget.POSITION_3).getValue()));
			Float maximum = Float.valueOf(String.valueOf(attributes.get(GaugeChartWidget.MAXIMUM).getValue()));
			sequence = Arrays.asList(minimum, position1, position2, position3, maximum);
		} catch (NumberFormatException e) {
			// Any bound that cannot be parsed empties the sequence, and validateAscendantSequence
			// then rejects it. A new widget whose maximum is still empty therefore fails here.
			sequence = new ArrayList<Float>();
		}

		if (!validateAscendantSequence(sequence)) {
			// An existing list is reused, so messages already added to this context are kept.
			if (!velocityContext.containsKey("errorMessages")) {
				velocityContext.put("errorMessages", new ArrayList());
			}
			String errorMessage = renderingContext.getLocalizedTextRetriever().getText(
					renderingContext.getRequest().getLocale(),
					"widget.editor.gauge.sequence.error",
					"Query not found or you don't have permission to run the query.");
			((List<String>) velocityContext.get("errorMessages")).add(errorMessage);
			result = false;
		}


		return result;
	}

	/**
	 * Accepts only a list of exactly five values, each strictly greater than the one before. For
	 * example, 0, 30, 60, 90, 100 passes, but 0, 30, 30, 90, 100 fails because compareTo returns 0
	 * at the repeated 30. An empty or shorter list fails at once.
	 */
	private boolean validateAscendantSequence(List<Float> sequence) {
		boolean valid = true;
		if (!CollectionUtils.isEmpty(sequence) && sequence.size() == 5) {
			for (int i = 1; i < sequence.size(); i++) {
				if (sequence.get(i-1).compareTo(sequence.get(i)) >= 0) {
					valid = false;
					break;
				}
			}
		} else {
			return false;
		}
		return valid;
	}

	@Override
	protected String getChartMarkupStart(final Map<String, WidgetAttribute> attributes,
										 final String format,
										 final RenderingContext renderingContext) {
		// Parameters are appended in a fixed order: paint, positions, minimum, maximum, value,
		// name, dimensions and value label. An optional format follows, then two line breaks.
		StringBuilder builder = new StringBuilder("[{ GaugeChart ");
		builder.append(getSeriesPaint(attributes));
		builder.append(getPositions(attributes));
		builder.append(getMinimum(attributes));
		builder.append(getMaximum(attributes));
		builder.append(getValue(attributes, renderingContext));
		builder.append(getGroupValue(attributes));
		builder.append(getDimensionAttributes(attributes));
		builder.append(getValueLabel(attributes));

		if (format != null) {
			builder.append(" format='" + format + "' ");
		}
		builder.append("\n\n");
		return builder.toString();
	}


	private String getPositions(final Map<String, WidgetAttribute> attributes) {
		Float position1 = Float.valueOf(String.valueOf(attributes.get(GaugeChartWidget.POSITION_1).getValue()));
		Float position2 = Float.valueOf(String.valueOf(attributes.get(GaugeChartWidget.POSITION_2).getValue()));
		Float position3 = Float.valueOf(String.valueOf(attributes.get(GaugeChartWidget.POSITION_3).getValue()));
		// Locale.ROOT keeps the dot as decimal separator, and %f prints six decimals, so 30, 60
		// and 90 become positions='30.000000,60.000000,90.000000'.
		return String.format(Locale.ROOT, " positions='%f,%f,%f' ", position1, position2, position3);
	}

	private String getMinimum(final Map<String, WidgetAttribute> attributes) {
		// The bound is parsed as a float and truncated by intValue, so "12.7" is written as
		// minimum='12'.
		return String.format(" minimum='%d' ", Float.valueOf(String.valueOf(attributes.get(GaugeChartWidget.MINIMUM).getValue())).intValue());
	}

	private String getMaximum(final Map<String, WidgetAttribute> attributes) {
		// Truncates the same way as getMinimum, so "99.9" becomes maximum='99'.
		return String.format(" maximum='%d' ", Float.valueOf(String.valueOf(attributes.get(GaugeChartWidget.MAXIMUM).getValue())).intValue());
	}

	private String getValue(final Map<String, WidgetAttribute> attributes,
							final RenderingContext renderingContext) {
		String value = "";
		String tokensString = String.valueOf(attributes.get(GaugeChartWidget.GROUP_VALUE).getValue());
		// Splits at the last colon, so "Open:count" gives group "Open" and alias "count". With no
		// colon, splitIndex is -1: Math.max yields an empty group, and the whole text becomes the
		// alias.
		int splitIndex = tokensString.lastIndexOf(":");
		String groupValue = tokensString.substring(0, Math.max(splitIndex, 0));
		String aggregationFunctionAlias = tokensString.substring(splitIndex + 1);

		HttpServletRequest request = renderingContext.getRequest();
		UserDto user = ControllerUtils.getCurrentUser(request);
		QueryContext context = new QueryContext();
		context.addParameter(QueryContext.PARAM_TYPE.USER, user);
		String queryString = "";
		// The queryId attribute holds either a saved query's Integer id, which is resolved to its
		// text for the current user, or the query text itself.
		Object queryAttribute = attributes.get("queryId").getValue();
		if(queryAttribute instanceof Integer) {
			Integer queryId = (Integer) queryAttribute;
			queryString = dataProviderControllerSupport.getQueryStringById(queryId, user);
		} else {
			queryString = (String) queryAttribute;
		}
		// Only the query's first grouping is used, with single quotes stripped from its field
		// name.
		String groupingField = dataProviderControllerSupport.getGroupings(request, user, queryString, false).get(0).replace("'", "");
		Map<String, List<DataProviderControllerSupport.GroupingValue>> groupingValues =
				dataProviderControllerSupport.getGroupingValuesForQuery(request, queryString, groupingField, user);
		List<DataProviderControllerSupport.GroupingValue> aliasValues = groupingValues.get(aggregationFunctionAlias);
		// When the alias has no grouped values, the value parameter is left out of the markup.
		if (aliasValues == null) {
			return value;
		}
		for(DataProviderControllerSupport.GroupingValue entry : aliasValues) {
			// Group names are matched case-insensitively, and the first match wins.
			if(entry.getKey().equalsIgnoreCase(groupValue)) {
				value = String.format(" value='%s'", entry.getValue());
				break;
			}
		}
		return value;
	}

	/**
	 * Repeats the split used in getValue, so the name parameter carries the same group text that
	 * the value was looked up under.
	 */
	private String getGroupValue(final Map<String, WidgetAttribute> attributes) {
		String tokensString = String.valueOf(attributes.get(GaugeChartWidget.GROUP_VALUE).getValue());
		int splitIndex = tokensString.lastIndexOf(":");
		String groupValue = tokensString.substring(0, Math.max(splitIndex, 0));
		return String.format("name='%s'", groupValue);
	}

	private String getValueLabel(final Map<String, WidgetAttribute> attributes) {
		// The label is passed through escapeLabel from the base renderer before it is quoted.
		return String.format("valueLabel='%s'", escapeLabel(String.valueOf(attributes.get(GaugeChartWidget.VALUE_LABEL).getValue())));
	}
}
