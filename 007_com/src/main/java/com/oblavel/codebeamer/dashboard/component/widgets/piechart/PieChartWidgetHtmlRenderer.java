/*
 * Produces the pie chart's markup for the HTML view by filling in the opening tag for the tabular
 * chart base renderer. The tag collects the slice label with its display unit, the series colours,
 * the size, and the label and legend switches. It also carries a label format string, chosen from
 * the widget's label format attribute and the format passed in by the base class. The meta part
 * carries no axis label.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.piechart;

import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractTabularChartWidgetHtmlRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.FixedChoiceWidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.DisplayUnit;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.LabelFormat;

import java.text.MessageFormat;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("pieChartWidgetHtmlRenderer")
public class PieChartWidgetHtmlRenderer extends AbstractTabularChartWidgetHtmlRenderer<PieChartWidget> {

    /**
     * MessageFormat pattern: argument 0 is the value format and argument 1 is the percentage
     * format.
     */
    private static final String FULL_LABEL_FORMAT = "{0} ( {1} )";

    /**
     * Ignores yLabel and returns only two newlines. The slice label is written into the start tag
     * instead.
     */
    @Override
	protected String getChartMarkupMeta(String yLabel) {
        return "\n\n";
	}

    @Override
	protected String getChartMarkupStart( Map<String, WidgetAttribute> attributes, String format, RenderingContext renderingContext) {
        // The tag opens with threed='false', so this renderer always requests a flat chart.
        StringBuilder builder = new StringBuilder("[{ PieChart threed='false' ");

        builder.append(getYAxisLabel(attributes));
		builder.append(getSeriesPaint(attributes));
        builder.append(getDimensionAttributes(attributes));
        builder.append(getShowLabelsAttribute(attributes));
        builder.append(getShowLegendAttribute(attributes));

        // When the label format attribute is present, it decides the text. VALUE and BOTH need a
        // non-null format and add nothing without one, while PERCENTAGE always adds the percentage
        // placeholder. Without the attribute, any non-null format is used as given.
        if (attributes.containsKey(PieChartWidget.LABEL_FORMAT_ATTRIBUTE_NAME)) {
			FixedChoiceWidgetAttribute<LabelFormat> labelFormat = (FixedChoiceWidgetAttribute<LabelFormat>) attributes.get(PieChartWidget.LABEL_FORMAT_ATTRIBUTE_NAME);
			
			if (labelFormat.getValue().equals(LabelFormat.VALUE) && format != null) {
				addFormat(builder, format);
			} else if (labelFormat.getValue().equals(LabelFormat.BOTH) && format != null) {
				// For example, the format {point.y} gives {point.y} ( {point.percentage:.1f}% ).
				// Both arguments are inserted as plain strings, so MessageFormat does not parse
				// their braces.
				addFormat(builder, MessageFormat.format(FULL_LABEL_FORMAT, format, "{point.percentage:.1f}%"));
			} else if (labelFormat.getValue().equals(LabelFormat.PERCENTAGE)) {
				addFormat(builder, "{point.percentage:.1f}%");
			}				
		} else if (format != null) {
			addFormat(builder, format);
		}	        

        return builder.toString();
	}
    
    /**
     * Wraps the format in single quotes and adds a trailing space. The format text itself is not
     * escaped here.
     */
    private void addFormat(StringBuilder builder, String format) {
        builder.append(" format='");
        builder.append(format);
        builder.append("' ");
    }

    /**
     * Examples: the label Bugs with unit WHOLE gives yaxislabel='Bugs' . The same label with any
     * other unit puts that enum constant's name in parentheses after Bugs. A blank label with a
     * non-WHOLE unit gives just the unit name, and a blank label with WHOLE gives an empty string.
     */
    private String getYAxisLabel(Map<String, WidgetAttribute> attributes) {
		StringBuilder builder = new StringBuilder();
		WidgetAttribute yAxisLabelAttribute = attributes.get(PieChartWidget.SLICE_LABEL_ATTRIBUTE_NAME);
		// A missing attribute or a null value yields null, which isNotBlank treats the same as a
		// blank label.
		String yAxisLabel = (yAxisLabelAttribute != null && yAxisLabelAttribute.getValue() != null) ? escapeLabel((String) yAxisLabelAttribute.getValue()) : null;
        DisplayUnit displayUnit = getDisplayUnit(attributes);

		if (StringUtils.isNotBlank(yAxisLabel)) {
			builder.append("yaxislabel='").append(yAxisLabel);
            if (displayUnit != DisplayUnit.WHOLE) {
                builder.append(" (" + displayUnit.name() + ")");
            }
            builder.append("' ");
		} else if (displayUnit != DisplayUnit.WHOLE) {
            builder.append("yaxislabel='").append(displayUnit.name()).append("' ");
        }

		return builder.toString();
	}
}
