/*
 * Builds the HTML for a bar chart dashboard widget by running the widget's query, turning the
 * grouped results into wiki chart markup and embedding that markup in a Velocity template. render
 * validates the attributes, calls computeMarkup, then adds the id, the html, the query URL and the
 * pinned-widget data to the template context. computeMarkup gets the query either from a stored
 * query id or from a query string, fetches grouped results, and writes a BarChart or
 * StackedBarChart wiki plugin header followed by data rows. For the SIMPLE type the rows come from
 * getMarkupForSimpleBarChart; for other types they come from getChartData, which requires two
 * grouping fields.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.barchart;

import com.fasterxml.jackson.databind.JsonNode;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.controller.support.shared.DataProviderControllerSupport;
import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;
import com.oblavel.codebeamer.dashboard.component.exception.WidgetRenderingException;
import com.oblavel.codebeamer.dashboard.component.exception.WidgetValidationException;
import com.oblavel.codebeamer.dashboard.component.widgets.chart.shared.ValueFormat;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractRenderedChartWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractRenderedWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractTabularChartWidgetHtmlRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.PinnedWidgetModelPopulator;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.BarChart;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.ChartOrdering;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.DisplayUnit;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dto.CbQLDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.search.query.antlr.CbQLQueryHandler;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLGroupingFunction;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLJsonImpl;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.WrongCbQLException;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.WrongFieldValueException;
import com.oblavel.codebeamer.search.query.antlr.impl.resolver.CbQLAbstractResolver;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLGroupByResultDto;
import com.oblavel.codebeamer.utils.CaseInsensitiveHashMap;
import com.oblavel.codebeamer.utils.TemplateRenderer;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Renders the legacy {@link BarChartWidget} html for UI.
 */
@Component
@Qualifier("legacyBarChartWidgetHtmlRenderer")
public class BarChartWidgetHtmlRenderer extends AbstractTabularChartWidgetHtmlRenderer<BarChartWidget> {

    /**
     * Field function name that, when reported for the grouping field, makes the simple chart group
     * its values as quarters.
     */
    private static final String TO_QUARTER = "TO_QUARTER";

    /**
     * Velocity template that render fills with the id, the chart html and the pinned-widget
     * attributes.
     */
    private static final String TEMPLATE = "common-chart-widget.vm";

    @Autowired
    @Qualifier("TRACKER_ITEM_GROUP")
    private CbQLQueryHandler<CbQLGroupByResultDto> cbqlHandler;

    @Autowired
    private WikiMarkupProcessor wikiMarkupProcessor;

    /**
     * Source of stored queries, grouping function aliases and field functions used by
     * computeMarkup.
     */
    @Autowired
    private DataProviderControllerSupport dataProviderControllerSupport;

    /**
     * Passed to CbQLJsonImpl in getGroupings so the query can be parsed into JSON.
     */
    @Autowired
    private ApplicationContext applicationContext;

    /**
     * Adds the pinned-widget attributes to the same Velocity context that render passes to the
     * template.
     */
    @Autowired
    private PinnedWidgetModelPopulator<VelocityContext> pinnedWidgetModelPopulator;

    /**
     * Renders the widget html.
     *
     * @param object AbstractRenderedWidget to be rendered
     * @param renderingContext RenderingContext
     *
     * @return rendered html.
     */
    @Override
    public String render(RenderingContext renderingContext, AbstractRenderedWidget<BarChartWidget> object) {
        // A WrongFieldValueException from running the query is wrapped by the inherited handler
        // into a WidgetRenderingException, so callers get a widget error instead of the query
        // exception.
        try{
            String id = object.getId();

            VelocityContext velocityContext = new VelocityContext();

            // Stays empty when validation fails, so the template is still rendered with the id and
            // query URL but without a chart.
            String html = "";

            // The chart markup is computed only when validAttributes accepts the attributes; that
            // call receives the same Velocity context that is later rendered.
            if (validAttributes(object.getAttributes(), velocityContext ,renderingContext)) {
                html = computeMarkup(renderingContext, object);
            }

            velocityContext.put("id", id);
            velocityContext.put("html", html);

            addQueryUrl(velocityContext, renderingContext, object);
            pinnedWidgetModelPopulator.populateAttributes(object, velocityContext);

            TemplateRenderer templateRenderer = TemplateRenderer.getInstance();
            // The template is rendered with the locale of the current request.
            return templateRenderer.renderTemplateOnPath(TEMPLATE, velocityContext, new TemplateRenderer.Parameters(renderingContext.getRequest().getLocale(), false));
        } catch (WrongFieldValueException exception) {
            WidgetRenderingException wrapperException = wrongFieldValueExceptionHandler.createException(renderingContext, object, exception);
            throw wrapperException;
        }
    }

    /**
     * Computes the widget markup based on the domain object for rendering.
     *
     * @param renderingContext with rendering related parameters
     * @param widget the bar chart widget
     *
     * @return markup to render the bar chart
     */
    private String computeMarkup(RenderingContext renderingContext, AbstractRenderedWidget<BarChartWidget> widget) {
        Map<String, WidgetAttribute> attributes = widget.getAttributes();
        HttpServletRequest request = renderingContext.getRequest();
        UserDto user = ControllerUtils.getCurrentUser(request);
        WidgetAttribute queryIdAttribute = attributes.get(AbstractRenderedChartWidget.QUERY_ID_ATTRIBUTE_NAME);
        // A missing query id becomes -1 and goes through the stored-query branch; if no stored
        // query is found, the result is an empty page and the empty view is returned.
        Object queryAttribute =
                queryIdAttribute.getValue() == null ? Integer.valueOf(-1) : queryIdAttribute.getValue();
        String aggregationFunction = getGroupingFunction(attributes);
        // With no grouping function configured, values are aggregated with "count", which is also
        // the key read from each result row.
        aggregationFunction =  aggregationFunction == null ? "count" : aggregationFunction;
        QueryContext context = new QueryContext();
        // The current user is added to the query context so the query runs as that user.
        context.addParameter(QueryContext.PARAM_TYPE.USER, user);
        PaginatedDtoList<CbQLGroupByResultDto> result = null;
        Map<String, CbQLGroupingFunction> groupingFunctionAliases = null;
        WidgetAttribute groupingFieldAttribute = attributes.get(AbstractRenderedChartWidget.GROUPING_FIELD_ATTRIBUTE_NAME);
        String groupingField =  groupingFieldAttribute == null || groupingFieldAttribute.getValue() == null ? null : (String) groupingFieldAttribute.getValue();
        String queryString = "";
        String fieldFunction = null;
        // An Integer value is a stored query id; any other value is cast to String and used as the
        // query text itself.
        if (queryAttribute instanceof Integer) {
            Integer queryId = (Integer) queryAttribute;
            CbQLDto cbQLDto = dataProviderControllerSupport.findQueryWithoutPermissionCheck(queryId);
            if(cbQLDto != null) {
                result = getQueryResults(request, user, renderingContext, context, cbQLDto.getQuery());
                queryString = cbQLDto.getQuery();
                groupingFunctionAliases = dataProviderControllerSupport.getGroupingFunctionAliases(request, user, queryId);
                if (groupingField != null) {
                    fieldFunction = dataProviderControllerSupport.getFieldFunction(user, queryId, groupingField);
                }
            } else {
                // An empty one-page result keeps result non-null, so the emptiness check below
                // returns the empty view.
                result = new PaginatedDtoList<CbQLGroupByResultDto>(1, 0, Collections.<CbQLGroupByResultDto>emptyList(), 0);
            }
        } else {
            queryString = (String) queryAttribute;
            result = getQueryResults(request, user, renderingContext, context, queryString);
            groupingFunctionAliases = dataProviderControllerSupport.getGroupingFunctionAliasesForQuery(request, queryString, user);
            if (groupingField != null) {
                fieldFunction = dataProviderControllerSupport.getFieldFunction(user, queryString, groupingField);
            }
        }
        // A null or empty result list produces the empty-view markup instead of a chart.
        if (result.getList() == null || result.getList().isEmpty()) {
            return createEmptyViewMarkup(renderingContext);
        }
        // The query is parsed again to get its groupBy fields in order; only getChartData uses
        // this list.
        List<String> groupingFields = getGroupings(queryString, user);
        StringBuilder markup = new StringBuilder();

        // Without a showAs attribute the chart is SIMPLE; otherwise the attribute value is
        // converted to a BarChart choice.
        BarChart type =  attributes.containsKey("showAs") ? BarChart.getInstance(String.valueOf(attributes.get("showAs").getValue())) : BarChart.SIMPLE;
        // SIMPLE and MULTI both use the BarChart plugin, and every other type uses
        // StackedBarChart.
        if (type == BarChart.SIMPLE || type == BarChart.MULTI) {
            markup.append("[{ BarChart threed=false ");
        } else{
            markup.append("[{ StackedBarChart threed=false ");
        }
        // Each helper returns a fragment of plugin attributes built from the widget attributes,
        // appended to the header in this order.
        markup.append(getShowLabelsAttribute(attributes));
        markup.append(getShowLegendAttribute(attributes));
        markup.append(getVerticalAttribute(attributes));
        markup.append(getAxisLabelAttributes(attributes));
        markup.append(getSeriesPaint(attributes));
        markup.append(getDimensionAttributes(attributes));
        markup.append(getShowBarLabelsAttribute(attributes));
        markup.append(getAutoSizeAttribute(attributes));

        // The format depends on the query and the aggregation function; its chart format JSON is
        // added inside single quotes only when it is not blank.
        ValueFormat valueFormat = getFormat(request, user, queryAttribute, aggregationFunction, request.getLocale());
        if (valueFormat != null && StringUtils.isNoneBlank(valueFormat.getHighchartFormatJson())) {
            markup.append(" format='" + valueFormat.getHighchartFormatJson() + "' ");
        }
        // A blank line separates the plugin header from the data rows.
        markup.append("\n\n");

        // Quarter grouping is used only when the grouping field's function is exactly TO_QUARTER.
        boolean groupedAsQuarters =  fieldFunction != null && TO_QUARTER.equals(fieldFunction);
        List<String> data = type == BarChart.SIMPLE ? getMarkupForSimpleBarChart(user, result, aggregationFunction, groupingFunctionAliases, widget, groupingField, groupedAsQuarters, valueFormat) : getChartData(result, groupingFields, aggregationFunction, type, attributes, renderingContext);
        for (String row : data) {
            markup.append(row).append("\n");
        }
        // Closes the plugin block opened by the header.
        markup.append("}]");
        // The whole plugin block is turned into HTML by the wiki processor in the wiki context of
        // the rendering context.
        String html = wikiMarkupProcessor.transformToHtml(markup.toString(), "W", false, false, renderingContext.getWikiContext());
        return html;
    }

    /**
     * Renders leaf values on the bar chart in case of two attribute grouping(stacked bar chart).
     *
     * @param result query results
     * @param groupingFields
     * @param aggregationFunction
     * @param type STACKED or MULTI
     * @param attributes
     * @param renderingContext
     * @return list of charting values
     */
    private List<String> getChartData(PaginatedDtoList<CbQLGroupByResultDto> result, List<String> groupingFields, String aggregationFunction, BarChart type, Map<String, WidgetAttribute> attributes, RenderingContext renderingContext) {
        // Stacked and multi charts need two grouping fields, the first for columns and the second
        // for series rows; otherwise a localized WidgetValidationException is thrown.
        if (groupingFields == null || groupingFields.size() < 2) {
            SimpleMessageResolver resolver = SimpleMessageResolver.getInstance(renderingContext.getRequest());
            throw new WidgetValidationException(resolver.getMessage("widget.editor.disabled.value.GROUPED_BY_TWO_ATTRIBUTE.title"), null);
        }
        // getChartOrdering falls back to BY_LABEL, so without a setting the columns are ordered by
        // label.
        ChartOrdering chartOrdering = getChartOrdering(attributes);
        // Insertion order is kept, so the columns appear in the order their first-group values are
        // first met, which after the label sort is label order.
        Set<String> columns = new LinkedHashSet<String>();
        // A HashSet, so series rows are written in hash order, not in result order.
        Collection<String> rows = new HashSet<String>();
        // Cell values indexed by second-group value, then first-group value, stored as the string
        // of the truncated number.
        Map<String, Map<String, String>> values = new HashMap<String, Map<String, String>>();
        // Sorting works on a copy, so the query result's own list is left unchanged.
        List<CbQLGroupByResultDto> resultList = new ArrayList<>(result.getList());

        // Label ordering sorts the rows by the first grouping field before collection; value
        // ordering is applied to the columns after the sums are known.
        if (chartOrdering == null || chartOrdering == ChartOrdering.BY_LABEL || chartOrdering == ChartOrdering.BY_LABEL_DESCENDING) {
            boolean reverse = chartOrdering == ChartOrdering.BY_LABEL_DESCENDING;
            Collections.sort(resultList, new GroupComparator(reverse, escapeGroupAlias(groupingFields.get(0))));
        }

        // Label used whenever a group value is missing, empty or the text "null".
        String noGroupText =  getNoGroupLabel(attributes);
        Map<String, Double> sumsByGroup = new HashMap<String, Double>();
        for (CbQLGroupByResultDto cbQLGroupByResultDto : resultList) {
            // Row data is looked up by the grouping field name with single quotes removed.
            NamedDto stringNamedDto = (NamedDto) cbQLGroupByResultDto.getRowData().get(escapeGroupAlias(groupingFields.get(0)));
            String groupValue1 = stringNamedDto == null ? noGroupText : escapeGroupAlias(String.valueOf(stringNamedDto.getName()));
            if (StringUtils.isEmpty(groupValue1) || "null".equalsIgnoreCase(groupValue1)) {
                groupValue1 = noGroupText;
            }
            String groupValue2 = null;
            stringNamedDto = (NamedDto) cbQLGroupByResultDto.getRowData().get(escapeGroupAlias(groupingFields.get(1)));
            if (stringNamedDto != null) {
                groupValue2 = escapeGroupAlias(String.valueOf(stringNamedDto.getName()));
            }
            if (StringUtils.isEmpty(groupValue2) || "null".equalsIgnoreCase(groupValue2)) {
                groupValue2 = noGroupText;
            }
            if (!columns.contains(groupValue1)) {
                columns.add(groupValue1);
            }
            if (!rows.contains(groupValue2)) {
                rows.add(groupValue2);
            }
            CaseInsensitiveHashMap<? extends Serializable> rowData = cbQLGroupByResultDto.getRowData();
            // The aggregation value is the name of a StringNamedDto parsed as a double; when the
            // row lacks it, the value is null.
            Double doubleValue = rowData != null && rowData.containsKey(aggregationFunction) ?  Double.valueOf(((CbQLAbstractResolver.StringNamedDto)rowData.get(aggregationFunction)).getName()) : null;
            // Null and zero values store no cell, so those positions are written as "0" below and
            // add nothing to the sums.
            if(doubleValue != null && doubleValue != 0) {
                if (!values.containsKey(groupValue2)) {
                    values.put(groupValue2, new HashMap<String, String>());
                }
                // Rows can map to the same pair, for example when several empty values become the
                // no-group label; the stored value is then added, so 3 and then 4 for the same
                // pair give a cell of 7.
                if (values.get(groupValue2).containsKey(groupValue1)) {
                    doubleValue += Double.valueOf(values.get(groupValue2).get(groupValue1));
                }
                // Truncation by the configured display unit is applied to the accumulated cell
                // value before it is stored.
                DisplayUnit displayUnit = getDisplayUnit(attributes);
                Number truncatedValue = truncateValue(doubleValue, displayUnit);

                String value = String.valueOf(truncatedValue);
                values.get(groupValue2).put(groupValue1, value);

                // Running total per first-group value, used only to order the columns by value.
                double currentValue = sumsByGroup.containsKey(groupValue1) ? sumsByGroup.get(groupValue1) : 0d;
                currentValue = currentValue + truncatedValue.doubleValue();
                sumsByGroup.put(groupValue1, currentValue);
            }
        }
        List<String> data = new ArrayList<String>();
        List<String> sortedColumns = new ArrayList<String>(columns);
        // Value ordering sorts the columns by their sums, descending for BY_VALUE_DESCENDING.
        if (chartOrdering == ChartOrdering.BY_VALUE || chartOrdering == ChartOrdering.BY_VALUE_DESCENDING) {
            Collections.sort(sortedColumns, new GroupByValueComparator(sumsByGroup, chartOrdering == ChartOrdering.BY_VALUE_DESCENDING));
        }
        List<String> row = new ArrayList<String>();
        // Header row is ":field|String" followed by the column labels; commas in labels become
        // &comma; because the row is comma-separated.
        row.add(String.format(":%s|String", escapeGroupAlias(groupingFields.get(0))));
        for (String col : sortedColumns) {
            row.add(htmlEscapeGroupAlias(col));
        }
        data.add(StringUtils.join(row, ", "));
        // One row per second-group value, holding that row's value for each column in column
        // order, or "0" where no cell was stored.
        for (String rowName : rows) {
            row = new ArrayList<String>();
            row.add(rowName);
            for (String colName : sortedColumns) {
                String value = "0";
                if (values.containsKey(rowName) && values.get(rowName).containsKey(colName)) {
                    value = values.get(rowName).get(colName);
                }
                row.add(value);
            }
            data.add(StringUtils.join(row, ", "));
        }
        return data;
    }

    /**
     * Creates markup for simple bar chart.
     * Computes the grouped values and builds the chart data rows.
     *
     * @param user logged in user using the UI
     * @param queryResult initial query results
     * @param aggregationFunction aggregation function (COUNT)
     * @param groupingFunctionAliases map of grouping function alises and functions
     * @param widget chart widget to be rendered
     * @param groupingField attribute name or alias of grouping field
     * @param groupedAsQuarters flag for quarter grouping
     * @param valueFormat
     * @return list of charting strings
     */
    private List<String> getMarkupForSimpleBarChart(UserDto user,
        PaginatedDtoList<CbQLGroupByResultDto> queryResult,
            String aggregationFunction,
            Map<String,CbQLGroupingFunction> groupingFunctionAliases,
            AbstractRenderedWidget<BarChartWidget> widget,
            String groupingField,
            boolean groupedAsQuarters,
            ValueFormat valueFormat) {

        //Get the chart ordering property
        Map<String, WidgetAttribute> attributes = widget.getAttributes();
        // The ordering is passed to computeGroupValues, which applies it while building the
        // label-to-value map.
        ChartOrdering chartOrdering = getChartOrdering(attributes);

        String noGroupLabel = getNoGroupLabel(attributes);

        // computeGroupValues folds the results into one number per group label, using the aliases,
        // the no-group label, quarter grouping and the value format.
        Map<String, Number> groupInfo = computeGroupValues(user, queryResult.getList(), groupingField, aggregationFunction, groupingFunctionAliases, chartOrdering, noGroupLabel, groupedAsQuarters, valueFormat);

        //Apply truncation based on display unit
        groupInfo = applyDisplayUnit(groupInfo, attributes);

        List<String> result = new ArrayList<String>();

        // Without a configured grouping field, the category label is taken from the query result.
        String categoryLabel = groupingField == null ? findCategoryLabel(queryResult) : groupingField;
        // The header line uses the category label both as the label column and as the value column
        // name.
        result.add(String.format(":%s|String, %s\n", categoryLabel, categoryLabel));
        // buildChartData turns the group map into the data lines, which are added as a single
        // entry after the header.
        String markup = buildChartData(groupInfo, queryResult, widget, categoryLabel);
        result.add(markup);
        return result;
    }

    /**
     * Returns BY_LABEL when the attribute or its value is missing, so the result is never null.
     */
    private ChartOrdering getChartOrdering(Map<String, WidgetAttribute> attributes) {
        WidgetAttribute chartOrderingAttribute = attributes.get(AbstractRenderedChartWidget.CHART_ORDERING_NAME);
        ChartOrdering chartOrdering = chartOrderingAttribute != null  && chartOrderingAttribute.getValue() != null ? (ChartOrdering)chartOrderingAttribute.getValue() : ChartOrdering.BY_LABEL;
        return chartOrdering;
    }

    /**
     *
     * @param attributes widget attributes to render
     * @param format charting format
     * @param renderingContext
     *
     * @return beginning of chart to render
     */
    @Override
    protected String getChartMarkupStart(Map<String, WidgetAttribute> attributes, String format, RenderingContext renderingContext) {
        // Unlike computeMarkup, this header adds no labels, legend, bar-label or auto-size
        // attributes, and embeds any non-null format exactly as given.
        StringBuilder builder = new StringBuilder(" [{ BarChart threed=false ");
        builder.append(getVerticalAttribute(attributes));
        builder.append(getAxisLabelAttributes(attributes));
        builder.append(getSeriesPaint(attributes));
        builder.append(getDimensionAttributes(attributes));

        if (format != null) {
            builder.append(" format='" + format + "' ");
        }
        builder.append("\n\n");
        return builder.toString();
    }

    /**
     * Returns grouping fields in case of two attribute grouping.
     *
     * @param queryString the query to be processed
     * @param user the current user
     *
     * @return grouping fields list
     */
    private List<String> getGroupings(String queryString, UserDto user) {
        // Reads the field of each entry in the groupBy value array of the parsed query JSON, in
        // query order.
        List<String> result = new ArrayList<String>();
        QueryContext queryContext = new QueryContext();
        queryContext.addParameter(QueryContext.PARAM_TYPE.USER, user);
        CbQLJsonImpl symbolVisitor = new CbQLJsonImpl(applicationContext, queryContext);
        try {
            JsonNode node = symbolVisitor.convertCbQL(queryString);
            JsonNode groupBy = node.get("groupBy");
            // A query without groupBy yields an empty list, which getChartData rejects.
            if (groupBy != null) {
                JsonNode values = groupBy.get("value");
                for (int i = 0; i < values.size(); i++) {
                    result.add(values.get(i).get("field").asText());
                }
            }
        } catch(WrongCbQLException ex) {
            ex.printStackTrace();
        }
        return result;
    }

    @Override
    protected String getChartMarkupMeta(String categoryLabel) {
        // Meta line whose value column is named "Items".
        return String.format(":%s|String, Items\n", categoryLabel);
    }

    /**
     * Removes every single quote; used on field names before row-data lookups and on group values
     * written into the markup.
     */
    private String escapeGroupAlias(String groupAlias) {
        return groupAlias.replaceAll("'", "");
    }

    /**
     * Replaces commas with &comma; so that a label cannot split a comma-separated data row.
     */
    private String htmlEscapeGroupAlias(String groupAlias) {
        return groupAlias.replaceAll(",", "&comma;");
    }
}
