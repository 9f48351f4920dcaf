/*
 * Renders the multi bar chart widget by turning it into a legacy bar chart widget set to show
 * multiple bars. The shared base class then passes that widget to the legacy bar chart HTML
 * renderer.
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

/**
 * Renders the MultiBarChartWidget through the legacy bar chart widget renderer
 */
@Component
@Qualifier("multiBarChartWidgetHmlRenderer")
public class MultiBarChartWidgetHmlRenderer extends SharedBarChartHtmlRenderer<MultiBarChartWidget> {

	@Autowired
	public MultiBarChartWidgetHmlRenderer(
			@Qualifier("legacyBarChartWidgetHtmlRenderer") Renderer<BarChartWidget> barChartWidgetHtmlRenderer,
			@Qualifier("legacyBarChartWidgetFactory") InternalWidgetFactory<BarChartWidget> barChartWidgetFactory) {
		super(barChartWidgetHtmlRenderer, barChartWidgetFactory);
	}

	@Override
	protected BarChartWidget createLegacyBarChartWidget(MultiBarChartWidget widget) {
		Map<String, WidgetAttribute> attributes = widget.getAttributes();
		// The multi descriptor has no showAs entry, so it is set here to MULTI, whereas the legacy
		// descriptor's default is SIMPLE.
		attributes.put(CommonBarChartAttributes.SHOW_AS.getKey(), new FixedChoiceWidgetAttribute<BarChart>(BarChart.MULTI, false, false));

		// The clone keeps the widget's id, title, pin state and pinned layout, so only the
		// attributes differ.
		return barChartWidgetFactory.createClone(widget.getId(), widget.getTitle(), widget.isPinned(), widget.getPinnedLayout(), attributes);
	}
}
