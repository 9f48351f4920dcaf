/*
 * Turns a chart widget into HTML by running its CbQL grouping query, reducing the rows to an
 * ordered label-to-number map and wrapping chart wiki markup in a Velocity template. render picks
 * between a resave prompt and the chart. For the chart it calls computeMarkup, which fetches
 * results through getQueryResults (per user and query when the rendering context allows it),
 * derives a value format, aggregates with a strategy chosen by the grouping function, orders and
 * scales the values, then concatenates the subclass-supplied start, meta and data pieces before
 * turning the wiki markup into HTML. The protected get...Attribute helpers build the
 * space-separated key='value' fragments that subclasses place into their markup start.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.shared.DataProviderControllerSupport;
import com.oblavel.codebeamer.dashboard.component.cache.QueryResultCache;
import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;
import com.oblavel.codebeamer.dashboard.component.common.RenderingContextAttribute;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;
import com.oblavel.codebeamer.dashboard.component.exception.WidgetRenderingException;
import com.oblavel.codebeamer.dashboard.component.widgets.barchart.CommonBarChartAttributes;
import com.oblavel.codebeamer.dashboard.component.widgets.chart.shared.ChartValuePreProcessorBuilder;
import com.oblavel.codebeamer.dashboard.component.widgets.chart.shared.ValueFormat;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.QueryIdAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.ChartOrdering;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.DisplayUnit;
import com.oblavel.codebeamer.dashboard.component.widgets.common.editor.shared.QueryUrlRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.editor.shared.WrongFieldValueExceptionHandler;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dto.CbQLDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.search.query.antlr.CbQLQueryHandler;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLGroupingFunction;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.WrongFieldValueException;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLGroupByResultDto;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLTrackerLayoutLabelDto;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;
import com.oblavel.codebeamer.utils.TemplateRenderer;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Base class for chart HTML renderers. Computes the markup for the chart data. Caches the CbQL query
 * results.
 *
 */
public abstract class AbstractChartWidgetHtmlRenderer<T extends Widget> implements Renderer<AbstractRenderedWidget<T>> {

	/**
	 * Keys and values read from a query's parsed format options: DECIMAL_FORMAT holds the digit
	 * count put into the point format, DURATION_FORMAT marks a duration value, and NUMBER_FORMAT
	 * equal to PERCENT marks a percentage.
	 */
	private static final String PERCENT = "percent";

	private static final String NUMBER_FORMAT = "numberFormat";

	private static final String DECIMAL_FORMAT = "decimalFormat";

	private static final String DURATION_FORMAT = "durationFormat";

	private static final String DURATION = "duration";

	/**
	 * Written into a widget whose saved version is empty, so the version comparison in render
	 * always has two values to compare.
	 */
	private static final String WIDGETS_INITIAL_VERSION = "1.0.0";

	/**
	 * Default aggregation alias when none is given; it is also the row-data key skipped by
	 * findCategoryLabel, and the alias that gets a zero-decimal format in getFormat when no field
	 * label matches.
	 */
	protected static final String COUNT = "count";

	/**
	 * Velocity template for the widget content.
	 */
	private static final String TEMPLATE = "common-chart-widget.vm";
	/**
	 * Used instead of TEMPLATE when the widget definition is newer than its saved version; in that
	 * case no chart HTML is computed and only a localized message is shown.
	 */
	private static final String RESAVE_TEMPLATE = "common-resave-chart-widget.vm";

	/**
	 * Ten fallback colours; getSeriesPaint puts user colours in front of this list, so the emitted
	 * list always ends with all ten of them.
	 */
	private static final List<String> DEFAULT_SERIES_PAINT = Arrays.asList(
			"#7cb5ec", "#434348", "#90ed7d", "#f7a35c", "#8085e9",
			"#f15c80", "#e4d354", "#2b908f", "#f45b5b", "#91e8e1");

	/**
	 * Runs the grouped CbQL queries; it is called only from getQueryResults, always with 0, 0 as
	 * the last two arguments.
	 */
	@Autowired
	@Qualifier("TRACKER_ITEM_GROUP")
	private CbQLQueryHandler<CbQLGroupByResultDto> cbqlHandler;

	@Qualifier("defaultLocalizedTextRetriever")
	@Autowired
	private LocalizedTextRetriever localizedTextRetriever;

	@Autowired
	private WikiMarkupProcessor wikiMarkupProcessor;

	@Autowired
	private DataProviderControllerSupport dataProviderControllerSupport;

	@Autowired
	private AggregationFunctionComputationStrategyFactory aggregationComputationStrategyFactory;

	/**
	 * Holds query results keyed by user and query string; consulted only when the rendering
	 * context sets CACHED_CONTENT_ALLOWED to TRUE.
	 */
	@Autowired
	private QueryResultCache queryResultCache;

	@Autowired
	private PinnedWidgetModelPopulator<VelocityContext> pinnedWidgetModelPopulator;

	@Autowired
	private QueryUrlRenderer queryUrlRenderer;

	@Autowired
	private ChartValuePreProcessorBuilder chartValuePreProcessorBuilder;

	/**
	 * Turns a WrongFieldValueException raised while querying into the WidgetRenderingException
	 * that render throws.
	 */
	@Autowired
	protected WrongFieldValueExceptionHandler wrongFieldValueExceptionHandler;

	/**
	 * Every path fills id, html, pinned-widget attributes and, when available, the query URL
	 * before rendering the chosen template with the request locale.
	 */
	@Override
	public String render(RenderingContext renderingContext, AbstractRenderedWidget<T> object) {
		try {
			String id = object.getId();
			VelocityContext velocityContext = new VelocityContext();
			String html = "";
			String template = TEMPLATE;

			// The default is written into the widget object itself, not just a local copy, so
			// later reads of the saved version see it too.
			if (StringUtils.isEmpty(object.getSavedVersion())) {
				object.setSavedVersion(WIDGETS_INITIAL_VERSION);
			}

			boolean preview = false;
			// Any non-null "preview" request attribute counts as preview; preview skips the
			// version check so an unsaved widget can still show its chart.
			if(renderingContext.getRequest().getAttribute("preview")!=null) {
				preview = true;
			}

			// A result of 1 from compareVersions(version, savedVersion) is treated as the
			// definition being newer, which selects the resave template and leaves html empty.
			if(!preview && WidgetVersionUtil.compareVersions(object.getVersion(), object.getSavedVersion())==1) {
				template = RESAVE_TEMPLATE;
				velocityContext.put("message",localizedTextRetriever.getText(renderingContext.getRequest().getLocale(), "dashboard.widget.version.warn", "New mandatory field was defined to this widget.<br>Please click to edit menu to add the necessary values."));

			} else if (validAttributes(object.getAttributes(), velocityContext, renderingContext)) {
				html = computeMarkup(renderingContext, object);
			}

			velocityContext.put("id", id);
			velocityContext.put("html", html);
			pinnedWidgetModelPopulator.populateAttributes(object, velocityContext);
			addQueryUrl(velocityContext, renderingContext, object);

			TemplateRenderer templateRenderer = TemplateRenderer.getInstance();
			return templateRenderer.renderTemplateOnPath (template, velocityContext, new TemplateRenderer.Parameters(renderingContext.getRequest().getLocale(), false));
		} catch(WrongFieldValueException wrongFieldValueException) {
			WidgetRenderingException ex = wrongFieldValueExceptionHandler.createException(renderingContext, object, wrongFieldValueException);
			throw ex;
		}
	}

	/**
	 * Fill velocityContext with errors and return false to signalize
	 * this widget doesn't present proper data
	 */
	protected boolean validAttributes(Map<String, WidgetAttribute> attributes, VelocityContext velocityContext, RenderingContext renderingContext) {
		// The base class accepts every attribute set; subclasses override this to report missing
		// or invalid values.
		return true;
	}

	protected void addQueryUrl(VelocityContext velocityContext, RenderingContext renderingContext, AbstractRenderedWidget<T> widget) {
		WidgetAttribute queryIdAttribute = widget.getAttributes().get(AbstractRenderedChartWidget.QUERY_ID_ATTRIBUTE_NAME);
		// The attribute stored under the query id name must be a QueryIdAttribute (or null) for
		// this cast to succeed.
		String queryUrl = queryUrlRenderer.render(renderingContext, (QueryIdAttribute) queryIdAttribute);
		// The link to the query is left out in export mode even when a URL was rendered.
		if (queryUrl != null && !isExportMode(renderingContext)) {
			velocityContext.put("queryUrl", queryUrl);
		}
	}

	private String computeMarkup(RenderingContext renderingContext, AbstractRenderedWidget<T> widget) {
		Map<String, WidgetAttribute> attributes = widget.getAttributes();
		HttpServletRequest request = renderingContext.getRequest();
		UserDto user = ControllerUtils.getCurrentUser(request);
		WidgetAttribute queryIdAttribute = attributes.get(AbstractRenderedChartWidget.QUERY_ID_ATTRIBUTE_NAME);
		WidgetAttribute groupingFieldAttribute = attributes.get(AbstractRenderedChartWidget.GROUPING_FIELD_ATTRIBUTE_NAME);
		// An Integer value is treated as a saved query id, and any other value is cast to String
		// as an inline CbQL query. A missing value falls back to -1, which takes the saved-query
		// path.
		Object queryAttribute = queryIdAttribute != null && queryIdAttribute.getValue() != null ? queryIdAttribute.getValue() : Integer.valueOf(-1);
		String groupingField = groupingFieldAttribute != null && groupingFieldAttribute.getValue() != null ? (String) groupingFieldAttribute.getValue() : null;

		WidgetAttribute chartOrderingAttribute = attributes.get(AbstractRenderedChartWidget.CHART_ORDERING_NAME);
		ChartOrdering chartOrdering = chartOrderingAttribute != null
				&& chartOrderingAttribute.getValue() != null ? (ChartOrdering)chartOrderingAttribute.getValue() : ChartOrdering.BY_LABEL;

		String aggregationFunction = getGroupingFunction(attributes);
		// Only a null alias becomes COUNT; the base getGroupingFunction returns an empty string
		// for an unset attribute, and that is passed on unchanged.
		aggregationFunction = aggregationFunction == null ? COUNT : aggregationFunction;

		QueryContext context = new QueryContext();
		// The current user reaches query evaluation only through this context parameter.
		context.addParameter(QueryContext.PARAM_TYPE.USER, user);

		PaginatedDtoList<CbQLGroupByResultDto> result = null;
		Map<String, CbQLGroupingFunction> groupingFunctionAliases = null;
		String fieldFunction = null;
		if (queryAttribute instanceof Integer) {
			Integer queryId = (Integer) queryAttribute;
			// The saved query is loaded without a permission check; the results themselves are
			// fetched with the current user in the query context.
			CbQLDto cbQLDto = dataProviderControllerSupport.findQueryWithoutPermissionCheck(queryId);

			if (cbQLDto != null) {
				result = getQueryResults(request, user, renderingContext, context, cbQLDto.getQuery());

				// The alias map links each aggregation alias to its grouping function and later
				// selects the aggregation strategy; the field function is only used to detect
				// quarter grouping.
				groupingFunctionAliases = dataProviderControllerSupport.getGroupingFunctionAliases(request, user, queryId);
				if (!StringUtils.isEmpty(groupingField)) {
					fieldFunction = dataProviderControllerSupport.getFieldFunction(user, queryId, groupingField);
				}
			} else {
				// An unknown query id yields an empty page, so the empty check below returns the
				// "nothing found" view before the still-null alias map is ever used.
				result = new PaginatedDtoList<CbQLGroupByResultDto>(1, 0, Collections.<CbQLGroupByResultDto> emptyList(), 0);
			}

		} else {
			String queryString = (String) queryAttribute;
			result = getQueryResults(request, user, renderingContext, context, queryString);
			groupingFunctionAliases = dataProviderControllerSupport.getGroupingFunctionAliasesForQuery(request, queryString, user);
			if (!StringUtils.isEmpty(groupingField)) {
				fieldFunction = dataProviderControllerSupport.getFieldFunction(user, queryString, groupingField);
			}
		}

		// Only saved queries get a format from getFormat; for an inline query string the returned
		// format has no Highcharts JSON and is not a percentage.
		ValueFormat valueFormat = getFormat(request, user, queryAttribute, aggregationFunction, request.getLocale());

		// A TO_QUARTER field function makes date keys print as year/quarter labels instead of the
		// user's date format.
		boolean groupedAsQuarter = fieldFunction != null && "TO_QUARTER".equals(fieldFunction);

		// An empty or missing row list short-circuits to plain HTML that is not passed through the
		// wiki processor.
		if (result.getList() == null || result.getList().isEmpty()) {
			return createEmptyViewMarkup(renderingContext);
		}

		String noGroupLabel = getNoGroupLabel(attributes);

		Map<String, Number> groupInfo = computeGroupValues(user, result.getList(), groupingField, aggregationFunction, groupingFunctionAliases,
				chartOrdering, noGroupLabel, groupedAsQuarter, valueFormat);
		// Scaling happens after ordering. applyDisplayUnit keeps the insertion order, so sorting
		// by value is based on the unscaled numbers.
		groupInfo = applyDisplayUnit(groupInfo, attributes);

		// Without a grouping field, the category label is taken from the column names of the first
		// multi-column result row.
		String categoryLabel = groupingField == null ? findCategoryLabel(result) : groupingField;

		String markup = buildChartMarkup(groupInfo, categoryLabel, result, widget, valueFormat.getHighchartFormatJson(), renderingContext);
		// The subclass output is wiki markup; it becomes HTML only here, using the rendering
		// context's wiki context.
		String html = wikiMarkupProcessor.transformToHtml(markup, "W", false, false, renderingContext.getWikiContext());
		return html;

	}

	/**
	 * For a saved query, the format is taken from the options the query defines for the field
	 * behind the aggregation alias. If the query defines none, the default is duration format for
	 * a duration field and zero decimals otherwise. If there is no field label, zero decimals
	 * apply only to COUNT. Inline queries get neither JSON nor the percent flag.
	 */
	protected ValueFormat getFormat(HttpServletRequest request, UserDto user, Object queryAttribute, String aggregationFunctionAlias, Locale locale) {

		String highchartFormatJson = null;
		boolean isPercentageFormat = false;
		if (queryAttribute instanceof Integer) {
			Map<String, TrackerLayoutLabelDto> labels = dataProviderControllerSupport.getFieldByGroupingFunctionAlias(request, user,
					(Integer) queryAttribute, locale);
			TrackerLayoutLabelDto label = labels.get(aggregationFunctionAlias);
			if (label != null) {
				// Labels returned for grouping-function aliases are expected to be
				// CbQLTrackerLayoutLabelDto so the CbQL attribute name can key the format map.
				String key = ((CbQLTrackerLayoutLabelDto) label).getCbQLAttributeName();
				CbQLDto cbql = dataProviderControllerSupport.findQueryWithoutPermissionCheck((Integer) queryAttribute);
				Map<String, Map<String, String>> formats = cbql.getFormatParsed();
				// When the query has no parsed formats at all, the JSON stays null even though a
				// label was found.
				if (formats != null) {
					Map<String, String> formatOptions = formats.get(key);
					// A field without its own entry in the format map gets a one-entry default
					// instead.
					if (formatOptions == null || formats.isEmpty()) {
						formatOptions = new HashMap<String, String>(1);
						if (DURATION.equalsIgnoreCase(label.getTypeName())) {
							formatOptions.put(DURATION_FORMAT, DURATION);
						} else {
							formatOptions.put("decimalFormat", "0");
						}
					}
					highchartFormatJson = getFormatString(formatOptions, locale);
					if ("percent".equals(formatOptions.get(NUMBER_FORMAT))) {
						isPercentageFormat = true;
					}
				}
			} else {
				// Alias matching for COUNT ignores case, so "COUNT" and "count" both get the
				// zero-decimal format.
				if (aggregationFunctionAlias.equalsIgnoreCase(COUNT)) {
					Map<String, String> formatOptions = new HashMap<String, String>(1);
					formatOptions.put(DECIMAL_FORMAT, "0");
					highchartFormatJson = getFormatString(formatOptions, locale);
				}

			}
		}
		return new ValueFormat(highchartFormatJson, isPercentageFormat);
	}

	/**
	 * Pieces are appended in a fixed order: decimal point format, then the duration marker, then
	 * the percent sign. For example {decimalFormat=2, numberFormat=percent} gives
	 * "{point.y:,.2f}%", and an empty map gives "".
	 */
	private String getFormatString(Map<String, String> formatOptions, Locale locale) {
		if (formatOptions == null) {
			return null;
		}
		StringBuilder builder = new StringBuilder();
		if (formatOptions.containsKey(DECIMAL_FORMAT)) {
			builder.append("{point.y:,." + formatOptions.get(DECIMAL_FORMAT) + "f}");
		}
		if (formatOptions.containsKey(DURATION_FORMAT)) {
			builder.append("duration");
		}
		if (PERCENT.equals(formatOptions.get(NUMBER_FORMAT))) {
			builder.append("%");
		}
		return builder.toString();
	}

	protected Map<String, Number> applyDisplayUnit(Map<String, Number> groupInfo, Map<String, WidgetAttribute> attributes) {
		DisplayUnit displayUnit = getDisplayUnit(attributes);
		if (displayUnit != DisplayUnit.WHOLE) {
			// A new LinkedHashMap keeps the order established by computeGroupValues; with WHOLE
			// the original map is returned untouched.
			Map<String, Number> truncatedValues = new LinkedHashMap<String, Number>();
			for (Map.Entry<String, Number> entry : groupInfo.entrySet()) {
				truncatedValues.put(entry.getKey(), truncateValue(entry.getValue(), displayUnit));
			}
			return truncatedValues;
		}
		return groupInfo;
	}

	/**
	 * The value is first cut to a long, so fractions are lost, and then divided. Results of at
	 * least 1 are cut to a long again, while smaller ones stay fractional. With a factor of 1000,
	 * 2500.9 becomes 2 and 400 becomes 0.4. A negative value such as -2500 stays the double -2.5
	 * because it is below 1.
	 */
	protected Number truncateValue(Number number, DisplayUnit displayUnit) {
		if (displayUnit == DisplayUnit.WHOLE) {
			return number;
		}
		long value = number.longValue();
		double truncated = ((double)value) / displayUnit.getFactor();
		if (truncated < 1d) {
			return truncated;
		}
		return (long)truncated;
	}

	protected DisplayUnit getDisplayUnit(Map<String, WidgetAttribute> attributes) {
		WidgetAttribute displayUnitAttribute = attributes.get(AbstractRenderedChartWidget.DISPLAY_UNIT_ATTRIBUTE_NAME);
		DisplayUnit displayUnit = displayUnitAttribute != null
				&& displayUnitAttribute.getValue() != null ? (DisplayUnit) displayUnitAttribute.getValue() : DisplayUnit.WHOLE;
		return displayUnit;
	}

	/**
	 * The strategy is chosen from the grouping function mapped to the alias, and the alias map
	 * must be non-null. Sorting runs on the original Comparable keys before they are turned into
	 * strings. Null or BY_LABEL ordering sorts keys ascending, BY_LABEL_DESCENDING sorts them
	 * descending, and every other ordering sorts by value, descending only for
	 * BY_VALUE_DESCENDING.
	 */
	protected Map<String, Number> computeGroupValues(UserDto user, List<CbQLGroupByResultDto> queryResult, String groupingField,
			String aggregationFunctionAlias, Map<String, CbQLGroupingFunction> aggregationFunctionAliases, ChartOrdering chartOrdering,
			String withoutGroupText, boolean groupedAsQuarter, ValueFormat valueFormat) {
		CbQLGroupingFunction groupingFunction = aggregationFunctionAliases.get(aggregationFunctionAlias);
		AggregationComputationStrategy strategy = aggregationComputationStrategyFactory.getStrategy(groupingFunction);

		Map<? extends Comparable, Number> groupInfo = strategy.compute(queryResult, groupingField, aggregationFunctionAlias, withoutGroupText,
				chartValuePreProcessorBuilder.build(valueFormat));

		if (chartOrdering != null && chartOrdering != ChartOrdering.BY_LABEL) {
			if (chartOrdering == ChartOrdering.BY_LABEL_DESCENDING) {
				// Keys that the comparator sees as equal collapse into one TreeMap entry, and the
				// value put last wins.
				TreeMap<Comparable, Number> result = new TreeMap<Comparable, Number>(new GeneralChartKeyComparator(true));
				result.putAll(groupInfo);
				return stringifyKeys(user, result.entrySet(), groupedAsQuarter);
			}
			boolean reversed = chartOrdering == ChartOrdering.BY_VALUE_DESCENDING ? true : false;
			return sortGroupInfoByValue(user, (Map<Comparable, Number>) groupInfo, reversed, groupedAsQuarter);
		}

		TreeMap<Comparable, Number> result = new TreeMap<Comparable, Number>(new GeneralChartKeyComparator(false));
		result.putAll(groupInfo);
		return stringifyKeys(user, result.entrySet(), groupedAsQuarter);
	}

	/**
	 * If two keys format to the same string, such as two dates in one quarter, they merge into one
	 * entry: the later value overwrites the earlier one and the first position is kept.
	 */
	private Map<String, Number> stringifyKeys(UserDto user, Collection<Map.Entry<Comparable, Number>> entries, boolean groupedAsQuarter) {
		Map<String, Number> result = new LinkedHashMap<String, Number>();
		for (Map.Entry<Comparable, Number> entry : entries) {
			result.put(getAsString(user, entry.getKey(), groupedAsQuarter), entry.getValue());
		}

		return result;
	}

	private String getAsString(UserDto user, Comparable comparable, boolean groupedAsQuarter) {
		if (comparable == null) {
			// A null group key becomes an empty label.
			return "";
		}
		if (comparable instanceof Date) {
			return formatDate(user, (Date) comparable, groupedAsQuarter);
		}
		return comparable.toString();
	}

	/**
	 * Calendar.MONTH is zero-based, so MONTH 4 (May) falls in 3..5 and gives "yyyy/Q2". The
	 * calendar uses the default time zone, while non-quarter dates use the user's date format.
	 */
	private String formatDate(UserDto user, Date date, boolean groupedAsQuarter) {
		if (groupedAsQuarter) {
			Calendar calendar = new GregorianCalendar();
			calendar.setTime(date);
			int month = calendar.get(Calendar.MONTH);
			int year = calendar.get(Calendar.YEAR);

			String quarter;

			if (month >= 0 && month <= 2) {
				quarter = "Q1";
			} else if (month >= 3 && month <= 5) {
				quarter = "Q2";
			} else if (month >= 6 && month <= 8) {
				quarter = "Q3";
			} else {
				quarter = "Q4";
			}
			return String.format("%d/%s", year, quarter);

		}

		return user.getDateFormat().format(date);
	}

	/**
	 * Sort group info by group values, descending if reversed; null entries and values go last.
	 */
	private Map<String, Number> sortGroupInfoByValue(UserDto user, Map<Comparable, Number> groupInfo, final boolean reversed, boolean groupedAsQuarter) {
		List<Map.Entry<Comparable, Number>> sortedEntries = new ArrayList<Map.Entry<Comparable, Number>>();
		sortedEntries.addAll(groupInfo.entrySet());
		// Collections.sort is stable, so equal values keep their incoming order. The null checks
		// return before the reversal is applied, so nulls stay last even in descending order: 3,
		// null, 7 sorted descending gives 7, 3, null.
		Collections.sort(sortedEntries, new Comparator<Map.Entry<Comparable, Number>>() {
			@Override
			public int compare(Map.Entry<Comparable, Number> o1, Map.Entry<Comparable, Number> o2) {
				if (o1 == null && o2 == null) {
					return 0;
				}

				if (o1 == null) {
					return 1;
				}

				if (o2 == null) {
					return -1;
				}

				if (o1.getValue() == null && o2.getValue() == null) {
					return 0;
				}

				if (o1.getValue() == null) {
					return 1;
				}

				if (o2.getValue() == null) {
					return -1;
				}

				int result = Double.valueOf(o1.getValue().doubleValue()).compareTo(Double.valueOf(o2.getValue().doubleValue()));
				return reversed ? -1 * result : result;
			}

		});

		return stringifyKeys(user, sortedEntries, groupedAsQuarter);
	}

	private String buildChartMarkup(Map<String, Number> groupInfo, String categoryLabel, PaginatedDtoList<CbQLGroupByResultDto> result,
			AbstractRenderedWidget<T> widget, String format, RenderingContext renderingContext) {
		Map<String, WidgetAttribute> attributes = widget.getAttributes();

		// The pieces are joined in a fixed order: start with attributes and format, meta with the
		// category label, data, then the closing "}]" from getChartMarkupEnd, which subclasses can
		// override together with the opening.
		StringBuilder builder = new StringBuilder(getChartMarkupStart(attributes, format, renderingContext));
		builder.append(getChartMarkupMeta(categoryLabel));
		builder.append(buildChartData(groupInfo, result, widget, categoryLabel));
		builder.append(getChartMarkupEnd());

		return builder.toString();
	}

	protected abstract String getChartMarkupStart(Map<String, WidgetAttribute> attributes, String format, RenderingContext context);

	protected String getChartMarkupEnd() {
		return "}]";
	}

	protected abstract String getChartMarkupMeta(String categoryLabel);

	protected abstract String buildChartData(Map<String, Number> groupInfo, PaginatedDtoList<CbQLGroupByResultDto> result,
			AbstractRenderedWidget<T> widget, String categoryLabel);

	protected String findCategoryLabel(PaginatedDtoList<CbQLGroupByResultDto> result) {
		String categoryLabel = null;

		// Rows with at most one column are skipped. In the first row with more columns, the last
		// non-count key in key-set iteration order wins, and the loop stops after that row. If no
		// row qualifies, the result is null.
		for (CbQLGroupByResultDto group : result.getList()) {
			if (group.getRowData().keySet().size() <= 1) {
				continue;
			}

			for (String key : group.getRowData().keySet()) {
				if (!COUNT.equals(key)) {
					categoryLabel = key;
				}
			}
			break;
		}
		return categoryLabel;
	}

	protected String getVerticalAttribute(Map<String, WidgetAttribute> attributes) {
		StringBuilder builder = new StringBuilder();

		Boolean vertical = getVertical(attributes);

		// The attribute value must be a Boolean, since getVertical casts it and this line unboxes
		// it.
		if (vertical) {
			builder.append("orientation=vertical ");
		}

		return builder.toString();
	}

	protected String getShowLabelsAttribute(Map<String, WidgetAttribute> attributes) {
		StringBuilder builder = new StringBuilder();

		Boolean showLabels = getShowLabels(attributes);

		if (showLabels) {
			builder.append("showlabels='true' ");
		}

		return builder.toString();
	}

	protected String getAutoSizeAttribute(Map<String, WidgetAttribute> attributes) {
		WidgetAttribute widthAttribute = attributes.get(CommonBarChartAttributes.WIDTH_ATTRIBUTE_NAME.getKey());
		// The width is read with CommonBarChartAttributes' key, not the chart-widget constant.
		// Auto width applies when the attribute is absent or its value equals Integer 0.
		boolean autoWidth = widthAttribute == null || Integer.valueOf(0).equals(widthAttribute.getValue());

		if (autoWidth) {
			return " autoWidth=true ";
		}

		return "";
	}

	protected String getShowBarLabelsAttribute(Map<String, WidgetAttribute> attributes) {
		StringBuilder builder = new StringBuilder();

		Boolean showLabels = getShowBarLabels(attributes);

		if (showLabels) {
			builder.append("showbarlabels='true' ");
		}

		return builder.toString();
	}

	protected String getShowLegendAttribute(Map<String, WidgetAttribute> attributes) {
		StringBuilder builder = new StringBuilder();

		Boolean showLegend = getShowLegend(attributes);
		// The legend is shown by default, so only an explicit false emits a fragment.
		if (!showLegend) {
			builder.append("legend='false' ");
		}

		return builder.toString();
	}

	protected Boolean getVertical(Map<String, WidgetAttribute> attributes) {
		WidgetAttribute verticalAttribute = attributes.get("vertical");
		Boolean vertical = verticalAttribute != null && verticalAttribute.getValue() != null ? (Boolean) verticalAttribute.getValue() : Boolean.FALSE;
		return vertical;
	}

	protected Boolean getShowLabels(Map<String, WidgetAttribute> attributes) {
		WidgetAttribute showLabelsAttribute = attributes.get(AbstractRenderedChartWidget.SHOW_LABELS_ATTRIBUTE_NAME);
		Boolean showLabels = showLabelsAttribute != null && showLabelsAttribute.getValue() != null ? (Boolean) showLabelsAttribute.getValue()
				: Boolean.FALSE;
		return showLabels;
	}

	/**
	 * @return true, if bar labels shall be shown.
	 */
	protected Boolean getShowBarLabels(Map<String, WidgetAttribute> attributes) {
		WidgetAttribute showBarLabels = attributes.get("showBarLabels");
		Boolean showLabels = showBarLabels != null && showBarLabels.getValue() != null ? (Boolean) showBarLabels.getValue() : Boolean.FALSE;
		return showLabels;
	}

	protected Boolean getShowLegend(Map<String, WidgetAttribute> attributes) {
		WidgetAttribute showLegendAttribute = attributes.get(AbstractRenderedChartWidget.SHOW_LEGEND_ATTRIBUTE_NAME);
		Boolean showLegend = showLegendAttribute != null
				&& showLegendAttribute.getValue() != null ? (Boolean) showLegendAttribute.getValue() : Boolean.TRUE;
		return showLegend;
	}

	protected String getGroupingFunction(Map<String, WidgetAttribute> attributes) {
		WidgetAttribute aggregationFunctionAttribute = attributes.get(AbstractRenderedChartWidget.AGGREGATION_FUNCTION_ATTRIBUTE_NAME);
		String aggregationFunction = aggregationFunctionAttribute != null && aggregationFunctionAttribute.getValue() != null
				? (String)aggregationFunctionAttribute.getValue() : "";
		return aggregationFunction;
	}

	protected String getAxisLabelAttributes(Map<String, WidgetAttribute> attributes) {
		StringBuilder builder = new StringBuilder();

		WidgetAttribute xAxisLabelAttribute = attributes.get(AbstractRenderedChartWidget.XAXIS_LABEL_ATTRIBUTE_NAME);
		WidgetAttribute yAxisLabelAttribute = attributes.get(AbstractRenderedChartWidget.YAXIS_LABEL_ATTRIBUTE_NAME);
		String xAxisLabel = xAxisLabelAttribute != null && xAxisLabelAttribute.getValue() != null ? (String) xAxisLabelAttribute.getValue() : null;
		String yAxisLabel = yAxisLabelAttribute != null && yAxisLabelAttribute.getValue() != null ? (String) yAxisLabelAttribute.getValue() : null;

		// Label text is escaped for the single-quoted markup value, but the display unit name
		// appended below is not escaped.
		if (StringUtils.isNotBlank(xAxisLabel)) {
			builder.append("xaxislabel='").append(escapeLabel(xAxisLabel)).append("' ");
		}

		DisplayUnit displayUnit = getDisplayUnit(attributes);

		if (StringUtils.isNotBlank(yAxisLabel)) {
			builder.append("yaxislabel='").append(escapeLabel(yAxisLabel));

			// With a non-WHOLE unit U, the label "Cost" becomes yaxislabel='Cost (U)', and without
			// a y label the fragment is just yaxislabel='U'.
			if (displayUnit != DisplayUnit.WHOLE) {
				builder.append(" (" + displayUnit.name() + ")");
			}

			builder.append("' ");
		} else if (displayUnit != DisplayUnit.WHOLE) {
			builder.append("yaxislabel='").append(displayUnit.name()).append("' ");
		}

		return builder.toString();
	}

	protected String getDimensionAttributes(Map<String, WidgetAttribute> attributes) {
		StringBuilder builder = new StringBuilder();

		WidgetAttribute widthAttribute = attributes.get(AbstractRenderedChartWidget.WIDTH_ATTRIBUTE_NAME);
		WidgetAttribute heightLabelAttribute = attributes.get(AbstractRenderedChartWidget.HEIGHT_ATTRIBUTE_NAME);
		Integer width = widthAttribute != null && widthAttribute.getValue() != null ? (Integer) widthAttribute.getValue() : null;
		Integer height = heightLabelAttribute != null && heightLabelAttribute.getValue() != null ? (Integer) heightLabelAttribute.getValue() : null;

		// Zero is emitted, while negative or missing sizes are left out.
		if (width != null && width >= 0) {
			builder.append("width='").append(width).append("' ");
		}

		if (height != null && height >= 0) {
			builder.append("height='").append(height).append("' ");
		}

		return builder.toString();
	}

	protected String getSeriesPaint(Map<String, WidgetAttribute> attributes) {
		StringBuilder builder = new StringBuilder();

		WidgetAttribute seriesPaintAttribute = attributes.get(AbstractRenderedChartWidget.SERIES_PAINT_ATTRIBUTE_NAME);
		Object paintValue = seriesPaintAttribute != null && seriesPaintAttribute.getValue() != null ? seriesPaintAttribute.getValue() : null;
		// The stored value is either a comma-separated String or an ArrayList that is joined with
		// commas.
		String seriesPaint = paintValue != null ? (paintValue instanceof String ? (String) paintValue : StringUtils.join((ArrayList) paintValue, ","))
				: null;
		if (seriesPaint != null) {
			List<String> colors = new ArrayList<String>(DEFAULT_SERIES_PAINT);
			String[] userColors = seriesPaint.split(",");
			for (int i = 0; i < userColors.length; i++) {
				// User colours are inserted at the front in their given order: "red, blue" yields
				// red,blue followed by the ten defaults.
				colors.add(i, StringUtils.trim(userColors[i]));
			}

			builder.append("seriespaint='").append(StringUtils.join(colors, ",")).append("' ");
		}

		return builder.toString();

	}

	protected String getNoGroupLabel(Map<String, WidgetAttribute> attributes) {
		// The configured text is escaped if it contains HTML; a blank result falls back to the
		// fixed English "No Group".
		String noGroupText = attributes.get("withoutGroup") != null ? Common.escapeIfHtml(String.valueOf(attributes.get("withoutGroup").getValue())) : null;
		if (StringUtils.isEmpty(noGroupText)) {
			noGroupText = "No Group";
		}

		return noGroupText;
	}

	protected String createEmptyViewMarkup(RenderingContext renderingContext) {
		StringBuilder builder = new StringBuilder();
		builder.append("<div class=\"contentWithMargins\">");
		// The localized text is inserted without further escaping into the wrapper div.
		builder.append(renderingContext.getLocalizedTextRetriever().getText(renderingContext.getRequest().getLocale(), "table.nothing.found",
				"Nothing found to display."));
		builder.append("</div>");

		return builder.toString();
	}

	protected PaginatedDtoList<CbQLGroupByResultDto> getQueryResults(HttpServletRequest request, UserDto user,
		RenderingContext renderingContext, QueryContext context, String queryString) {
		PaginatedDtoList<CbQLGroupByResultDto> result;
		Boolean isCachedContentAllowed = (Boolean) renderingContext.getAttribute(RenderingContextAttribute.CACHED_CONTENT_ALLOWED);
		// Only an explicit TRUE enables the cache; a cache miss runs the query and stores the
		// result for the same user and query string.
		if (isCachedContentAllowed != null && isCachedContentAllowed.equals(Boolean.TRUE)) {
			result = queryResultCache.getValue(user, queryString);
			if (result == null) {
				result = cbqlHandler.findByCbQL(request, queryString, context, 0, 0);
				queryResultCache.putValue(user, queryString, result);
			}
		} else {
			result = cbqlHandler.findByCbQL(request, queryString, context, 0, 0);
		}
		return result;
	}

	private boolean isExportMode(RenderingContext renderingContext) {
		return renderingContext.getWikiContext().isExportMode();
	}

	protected String escapeLabel(String label) {
		if (StringUtils.isEmpty(label)) {
			return label;
		} else {
			// The replacements run in order: quotes get a backslash for the quoted markup value,
			// then commas and hyphens get a leading space and backslash. For example "R&D,
			// phase-1" becomes "R&D \, phase \-1".
			String result = label.replace("'", "\\'");
			result = result.replace("\"", "\\\"");
			result = result.replace(",", " \\,");
			result = result.replace("-", " \\-");
			return result;
		}
	}
}
