/*
 * Renders a stacked bar chart widget as HTML by turning it into a legacy BarChartWidget, which the
 * injected legacy renderer and legacy factory held by SharedBarChartHtmlRenderer then handle.
 * createLegacyBarChartWidget sets the SHOW_AS attribute to the STACKED choice. It then clones a
 * legacy widget with the original id, title, pinned flag, pinned layout and attributes.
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
@Qualifier("stackedBarChartWidgetHmlRenderer")
public class StackedBarChartWidgetHmlRenderer extends SharedBarChartHtmlRenderer<StackedBarChartWidget> {

	@Autowired
	public StackedBarChartWidgetHmlRenderer(
			@Qualifier("legacyBarChartWidgetHtmlRenderer") final Renderer<BarChartWidget> barChartWidgetHtmlRenderer,
			@Qualifier("legacyBarChartWidgetFactory") final InternalWidgetFactory<BarChartWidget> barChartWidgetFactory ) {
		super( barChartWidgetHtmlRenderer, barChartWidgetFactory );
	}

	@Override
	protected BarChartWidget createLegacyBarChartWidget( final StackedBarChartWidget widget ) {

		final Map<String, WidgetAttribute> attributes = widget.getAttributes();
		// put overwrites any stored SHOW_AS value, so the clone built here always carries STACKED.
		attributes.put( CommonBarChartAttributes.SHOW_AS.getKey(),
				new FixedChoiceWidgetAttribute<>( BarChart.STACKED, false, false ) );

		return barChartWidgetFactory.createClone( widget.getId(), widget.getTitle(), widget.isPinned(),
				widget.getPinnedLayout(), attributes );
	}
}
