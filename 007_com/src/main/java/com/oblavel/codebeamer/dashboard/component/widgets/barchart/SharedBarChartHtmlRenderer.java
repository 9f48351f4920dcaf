/*
 * Base for HTML renderers that draw a bar chart widget by converting it into a legacy
 * BarChartWidget. render calls the subclass's createLegacyBarChartWidget and passes the result,
 * with the unchanged rendering context, to the legacy renderer. The legacy widget factory is
 * protected so that subclasses can build that widget with it.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.barchart;

import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.InternalWidgetFactory;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;

public abstract class SharedBarChartHtmlRenderer<T extends Widget> implements Renderer<T> {
	private final Renderer<BarChartWidget> barChartWidgetHtmlRenderer;
	protected final InternalWidgetFactory<BarChartWidget> barChartWidgetFactory;

	public SharedBarChartHtmlRenderer(Renderer<BarChartWidget> barChartWidgetHtmlRenderer,
 									  InternalWidgetFactory<BarChartWidget> barChartWidgetFactory) {
		this.barChartWidgetHtmlRenderer = barChartWidgetHtmlRenderer;
		this.barChartWidgetFactory = barChartWidgetFactory;
	}

	@Override
	public String render(RenderingContext renderingContext, T widget) {
		BarChartWidget legacyBarChartWidget = createLegacyBarChartWidget(widget);
		return barChartWidgetHtmlRenderer.render(renderingContext, legacyBarChartWidget);
	}

	protected abstract BarChartWidget createLegacyBarChartWidget(T widget);
}
