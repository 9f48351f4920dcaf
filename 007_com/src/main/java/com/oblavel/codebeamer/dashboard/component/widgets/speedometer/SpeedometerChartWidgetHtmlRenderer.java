/*
 * Turns a speedometer widget into chart markup. validAttributes parses minimum, both positions and
 * maximum as floats and, unless they rise strictly, adds a localized error to the Velocity context
 * and returns false. getChartMarkupStart writes a SpeedometerChart opening with colours,
 * positions, bounds, the measured value, group name, dimensions and value label. The value is
 * fetched live by running the widget's query grouped by its first grouping field and picking the
 * chosen group under the chosen aggregation alias.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.speedometer;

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
 * Speedometer chart configuration. Create the Velocity context and render HTML.
 */
@Component
@Qualifier("speedometerChartWidgetHtmlRenderer")
public class SpeedometerChartWidgetHtmlRenderer extends AbstractTabularChartWidgetHtmlRenderer<SpeedometerChartWidget> {

	@Autowired
	private DataProviderControllerSupport dataProviderControllerSupport;

	@Autowired
	@Qualifier("TRACKER_ITEM_GROUP")
	private CbQLQueryHandler<CbQLGroupByResultDto> cbqlHandler;

	/**
	 * Returns only two line breaks; the title argument is not written into the markup.
	 */
	@Override
	protected String getChartMarkupMeta(String title) {
		StringBuilder builder = new StringBuilder();
		builder.append("\n\n");

		return builder.toString();
	}

	@Override
	protected boolean validAttributes(Map<String, WidgetAttribute> attributes, VelocityContext velocityContext,
			RenderingContext renderingContext) {
		// The result turns false when the sequence check fails, including when a value cannot be
		// parsed.
		boolean result = true;

		// String.valueOf then Float.valueOf accepts both integer and string attribute values. A
		// non-numeric value fails validation.
		List<Float> sequence;
		try {
			Float minimum = Float.valueOf(String.valueOf(attributes.get(SpeedometerChartWidget.MINIMUM).getValue()));
			Float position1 = Float.valueOf(String.valueOf(attributes.get(SpeedometerChartWidget.POSITION_1).getValue()));
			Float position2 = Float.valueOf(String.valueOf(attributes.get(SpeedometerChartWidget.POSITION_2).getValue()));
			Float maximum = Float.valueOf(String.valueOf(attributes.get(SpeedometerChartWidget.MAXIMUM).getValue()));
			sequence = Arrays.asList(minimum, position1, position2, maximum);
		} catch (NumberFormatException e) {
			sequence = new ArrayList<Float>();
		}

		// An empty list from a parse failure fails here too, so non-numeric and out-of-order
		// inputs give the same error.
		if (!validateAscendantSequence(sequence)) {
			// The errorMessages list is created on first use and appended to afterwards, so
			// messages already present are kept.
			if (!velocityContext.containsKey("errorMessages")) {
				velocityContext.put("errorMessages", new ArrayList<>());
			}

			String errorMessage = renderingContext.getLocalizedTextRetriever().getText(
					renderingContext.getRequest().getLocale(), "widget.editor.speedometer.sequence.error",
							"Query not found or you don't have permission to run the query.");

			((List<String>) velocityContext.get("errorMessages")).add(errorMessage);
			result = false;
		}

		return result;
	}

	/**
	 * True only for exactly four values, each strictly greater than the one before: 0, 30, 70, 100
	 * passes, while 0, 30, 30, 100 fails because compareTo returns zero for the equal pair.
	 */
	private boolean validateAscendantSequence(List<Float> sequence) {
		boolean valid = true;
		if (CollectionUtils.isEmpty(sequence) || sequence.size() != 4) {
			return false;
		}

		for (int i = 1; i < sequence.size(); i++) {
			if (sequence.get(i-1).compareTo(sequence.get(i)) >= 0) {
				valid = false;
				break;
			}
		}

		return valid;
	}

	/**
	 * Each helper returns a name='value' fragment appended in fixed order after the
	 * SpeedometerChart opener; format is added only when the caller passes one.
	 */
	@Override
	protected String getChartMarkupStart(Map<String, WidgetAttribute> attributes, String format, RenderingContext renderingContext) {
		StringBuilder builder = new StringBuilder("[{ SpeedometerChart ");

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

	/**
	 * Locale.ROOT keeps a dot as the decimal mark so the comma between the two numbers stays the
	 * only separator; %f prints six decimals, so positions 30 and 70.5 become
	 * positions='30.000000,70.500000'.
	 */
	private String getPositions(Map<String, WidgetAttribute> attributes) {
		Float position1 = Float.valueOf(String.valueOf(attributes.get(SpeedometerChartWidget.POSITION_1).getValue()));
		Float position2 = Float.valueOf(String.valueOf(attributes.get(SpeedometerChartWidget.POSITION_2).getValue()));


		return String.format(Locale.ROOT, " positions='%f,%f' ", position1, position2);
	}

	/**
	 * The bound is parsed as a float and truncated by intValue, so a stored 12.7 is written as
	 * minimum='12'; getMaximum does the same.
	 */
	private String getMinimum(Map<String, WidgetAttribute> attributes) {
		return String.format(" minimum='%d' ", Float.valueOf(String.valueOf(attributes.get(SpeedometerChartWidget.MINIMUM).getValue())).intValue());
	}

	private String getMaximum(Map<String, WidgetAttribute> attributes) {
		return String.format(" maximum='%d' ", Float.valueOf(String.valueOf(attributes.get(SpeedometerChartWidget.MAXIMUM).getValue())).intValue());
	}

	/**
	 * Runs the widget's query for the current user and returns a value fragment for the matching
	 * group, or an empty string when the alias has no grouped values or no key matches.
	 */
	private String getValue(Map<String, WidgetAttribute> attributes, RenderingContext renderingContext) {
		String value = "";
		String tokensString = String.valueOf(attributes.get(SpeedometerChartWidget.GROUP_VALUE).getValue());

		// the attribute value has the form "<group value>:<aggregation function alias>"
		int splitIndex = tokensString.lastIndexOf(":");
		// For the stored value Open:count the colon is at index 4, giving group Open and alias
		// count; with no colon splitIndex is -1, so the group is empty and the whole string
		// becomes the alias.
		String groupValue = tokensString.substring(0, Math.max(splitIndex, 0));
		String aggregationFunctionAlias = tokensString.substring(splitIndex+1);

		HttpServletRequest request = renderingContext.getRequest();
		UserDto user = ControllerUtils.getCurrentUser(request);

		QueryContext context = new QueryContext();
		context.addParameter(QueryContext.PARAM_TYPE.USER, user);

		String queryString = "";
		// The query attribute is either a saved query id, resolved to its text for this user, or
		// the query text itself.
		Object queryAttribute = attributes.get("queryId").getValue();
		if (queryAttribute instanceof Integer) {
			Integer queryId = (Integer) queryAttribute;

			queryString = dataProviderControllerSupport.getQueryStringById(queryId, user);
		} else {
			queryString = (String) queryAttribute;
		}

		// Only the first grouping of the query is used, with single quotes stripped before it is
		// passed back as the grouping field.
		String groupingField = dataProviderControllerSupport.getGroupings(request, user, queryString, false).get(0).replace("'", "");
		Map<String,List<DataProviderControllerSupport.GroupingValue>> groupingValues = dataProviderControllerSupport.getGroupingValuesForQuery(request, queryString, groupingField, user);

		List<DataProviderControllerSupport.GroupingValue> aliasValues = groupingValues.get(aggregationFunctionAlias);
		if (aliasValues == null) {
			return value;
		}

		// Group keys are compared ignoring case and the first match wins.
		for (DataProviderControllerSupport.GroupingValue entry: aliasValues) {
			if (entry.getKey().equalsIgnoreCase(groupValue)) {
				value = String.format(" value='%s'",entry.getValue());
				break;
			}
		}

		return value;
	}

	/**
	 * Applies the same last-colon split as getValue, so only the group part is written as the
	 * name.
	 */
	private String getGroupValue(Map<String, WidgetAttribute> attributes) {
		String tokensString = String.valueOf(attributes.get(SpeedometerChartWidget.GROUP_VALUE).getValue());
		int splitIndex = tokensString.lastIndexOf(":");
		String groupValue = tokensString.substring(0, Math.max(splitIndex, 0));
		return String.format("name='%s'", groupValue);
	}

	private String getValueLabel(Map<String, WidgetAttribute> attributes) {
		return String.format("valueLabel='%s'",
				escapeLabel(String.valueOf(attributes.get(SpeedometerChartWidget.VALUE_LABEL).getValue())));
	}

}
