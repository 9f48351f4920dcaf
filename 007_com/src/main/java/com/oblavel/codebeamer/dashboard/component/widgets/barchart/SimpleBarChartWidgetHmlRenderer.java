/*
 * Renders a simple bar chart widget as HTML by turning it into a legacy BarChartWidget and leaving
 * the rest to SharedBarChartHtmlRenderer. That base class holds the legacy renderer and the legacy
 * factory, both injected by qualifier. createLegacyBarChartWidget takes the widget's attributes
 * and sets the SHOW_AS entry to the SIMPLE choice. It then clones a legacy widget with the same
 * id, title, pinned flag and pinned layout.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.barchart;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.InternalWidgetFactory;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.FixedChoiceWidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.BarChart;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("simpleBarChartWidgetHmlRenderer")
public class SimpleBarChartWidgetHmlRenderer extends SharedBarChartHtmlRenderer<SimpleBarChartWidget> {


    @Autowired
    public SimpleBarChartWidgetHmlRenderer(
            @Qualifier("legacyBarChartWidgetHtmlRenderer") final Renderer<BarChartWidget> barChartWidgetHtmlRenderer,
            @Qualifier("legacyBarChartWidgetFactory") final InternalWidgetFactory<BarChartWidget> barChartWidgetFactory) {
        super(barChartWidgetHtmlRenderer, barChartWidgetFactory);
    }

    @Override
    protected BarChartWidget createLegacyBarChartWidget(SimpleBarChartWidget widget) {

        final Map<String, WidgetAttribute> attributes = widget.getAttributes();
        // put replaces any SHOW_AS value already in the map, so on this path the legacy chart gets
        // SIMPLE whatever the stored attributes held.
        attributes.put(CommonBarChartAttributes.SHOW_AS.getKey(),
                new FixedChoiceWidgetAttribute<>(BarChart.SIMPLE, false, false));

        return barChartWidgetFactory.createClone(widget.getId(), widget.getTitle(), widget.isPinned(),
                widget.getPinnedLayout(),
                attributes);
    }
}
