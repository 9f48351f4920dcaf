/*
 * Converts an area chart widget's grouped query result into chart markup text. The start method
 * writes the "[{ XYAreaChart" tag with options taken from the widget attributes and an optional
 * format. The meta method supplies a fixed header line. buildChartData writes a quoted y-axis
 * label line and then one "* x,y" row for each usable result group. A group is dropped when it
 * lacks an aggregate value or a category entry, or when its category is neither a number nor a
 * date.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.areachart;

import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractChartWidgetHtmlRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractRenderedChartWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractRenderedWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.DisplayUnit;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.search.query.antlr.impl.resolver.CbQLAbstractResolver;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLGroupByResultDto;
import com.oblavel.codebeamer.utils.CaseInsensitiveHashMap;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Map;

import org.jsoup.helper.StringUtil;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * The qualifier matches the name AreaChartWidget and its factory use to inject the HTML renderer.
 */
@Component
@Qualifier("areaChartWidgetHtmlRenderer")
public class AreaChartWidgetHtmlRenderer extends AbstractChartWidgetHtmlRenderer<AreaChartWidget> {

    /**
     * A single static SimpleDateFormat is shared by all renders. SimpleDateFormat is not
     * thread-safe, so every format call is synchronized on it. Its pattern matches the one in the
     * meta header.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");

	@Override
	protected String getChartMarkupMeta(String categoryLabel) {
	    // Ignores categoryLabel and always returns the same header; its MM/dd/yyyy pattern is the
	    // pattern the x values use.
	    return "\n\n:Modified at|Day|MM/dd/yyyy,Items\n\n";
	}

	@Override
	protected String getChartMarkupStart(Map<String, WidgetAttribute> attributes, String format, RenderingContext renderingContext) {
	    // Each helper appends option text read from the attributes, in the order written here.
	    StringBuilder builder = new StringBuilder("[{ XYAreaChart ");
	    builder.append(getVerticalAttribute(attributes));
	    builder.append(getAxisLabelAttributes(attributes));
	    builder.append(getSeriesPaint(attributes));
	    builder.append(getDimensionAttributes(attributes));
	    builder.append(getShowLabelsAttribute(attributes));
	    builder.append(getShowLegendAttribute(attributes));
        builder.append(getAutoSizeAttribute(attributes));

	    // The format option is written only when one is given.
	    if (format != null) {
	        builder.append(" format='" + format + "' ");
	    }
	    return builder.toString();
	}
	
    @Override
    protected String buildChartData(Map<String, Number> groupInfo, PaginatedDtoList<CbQLGroupByResultDto> result, AbstractRenderedWidget<AreaChartWidget> widget, String categoryLabel) {
        Map<String, WidgetAttribute> attributes = widget.getAttributes();
        StringBuilder builder = new StringBuilder();

        Boolean vertical = getVertical(attributes);
        // A missing vertical flag counts as false, so the date comes before the value in each row.
        boolean isVertical = vertical == null ? false : vertical.booleanValue();
        String aggregationFunction = getGroupingFunction(attributes);
        // Without a grouping function the value is read from the "count" key of each row.
        aggregationFunction = aggregationFunction == null ? "count" : aggregationFunction;
        
        DisplayUnit displayUnit = getDisplayUnit(attributes);

        WidgetAttribute yAxisLabelAttribute = attributes.get(AbstractRenderedChartWidget.YAXIS_LABEL_ATTRIBUTE_NAME);
        String yAxisLabel = yAxisLabelAttribute != null && yAxisLabelAttribute.getValue() != null ? (String) yAxisLabelAttribute.getValue() : null;
        // A blank or missing y-axis label falls back to the widget title.
        if (StringUtil.isBlank(yAxisLabel)) {
            yAxisLabel = widget.getTitle();
        }
        // The label is escaped and wrapped in backslash-quote characters on its own line, before
        // any data row.
        builder.append("\\'").append(escapeLabel(yAxisLabel)).append("\\'").append("\n");
        
        for (CbQLGroupByResultDto group : result.getList()) {
        	CaseInsensitiveHashMap<? extends Serializable> rowData = group.getRowData();
        	
            if (rowData.get(aggregationFunction) == null) {
                continue;
            }
            // The aggregate is the NamedDto name parsed as a Double, so a name of "12" becomes
            // 12.0 before truncateValue applies the display unit. A non-numeric name throws
            // NumberFormatException.
            Number count = Double.valueOf(((NamedDto) rowData.get(aggregationFunction)).getName());
            count = truncateValue(count, displayUnit);
            // A row whose key is present but whose value is null passes this check; its value then
            // stays null and the row is skipped below.
            if (!rowData.containsKey(categoryLabel)) {
                continue;
            }
            Object labelValue = rowData.get(categoryLabel);
            Object value = null;
            if (labelValue instanceof CbQLAbstractResolver.NumberNamedDto) {
                // Numeric categories become long, so a category of 3.7 is written as 3.
                value = ((CbQLAbstractResolver.NumberNamedDto) labelValue).getNumber().longValue();
            } else if (labelValue instanceof CbQLAbstractResolver.DateNamedDto) {
                // The lock is required because the formatter is static and shared.
                synchronized (dateFormat) {
                    value = dateFormat.format(((CbQLAbstractResolver.DateNamedDto) labelValue).getDate());
                }
            }
            
            // Categories of any other type leave value null, and the row is skipped without an
            // error.
            if (value != null) {
            	if (isVertical) {
            		// Vertical charts put the value first, for example "* 12.0,<date>"; horizontal
            		// charts write "* <date>,12.0".
            		builder.append("* " ).append(count).append(",").append(value).append("\n");
            	} else {
            		builder.append("* " ).append(value).append(",").append(count).append("\n");
            	}
            }
        }
        return builder.toString();
    }


}
