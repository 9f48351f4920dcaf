/*
 * Creates GaugeChartWidget instances as a Spring component. It receives the HTML and editor
 * renderers by qualifier and passes them, together with the attribute mapper, to
 * AbstractWidgetFactory. The overridden hooks supply the concrete type, a constructor call, the
 * default attributes and the renderer names.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.gaugechart;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractWidgetFactory;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttributeMapper;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Factory for {@link GaugeChartWidget}
 */
@Component
@Qualifier("gaugeChartWidgetFactory")
public class GaugeChartWidgetFactory extends AbstractWidgetFactory<GaugeChartWidget> {

	/**
	 * These names must stay equal to the renderer components' qualifiers and to the JacksonInject
	 * names in the widget constructor, because all of them refer to the same two renderers.
	 */
	private static final String EDITOR_RENDERER_NAME = "gaugeChartWidgetEditorRenderer";
	private static final String HTML_RENDERER_NAME = "gaugeChartWidgetHtmlRenderer";

	@Autowired
	public GaugeChartWidgetFactory(@Qualifier("gaugeChartWidgetHtmlRenderer")
								   Renderer<GaugeChartWidget> htmlRenderer,
								   @Qualifier("gaugeChartWidgetEditorRenderer")
								   Renderer<GaugeChartWidget> editorRenderer,
								   WidgetAttributeMapper widgetAttributeMapper) {
		super(htmlRenderer, editorRenderer, widgetAttributeMapper);
	}

	@Override
	public Class<GaugeChartWidget> getType() {
		return GaugeChartWidget.class;
	}

	/**
	 * Passes the given map in as the widget's attributes and hands over both renderers unchanged.
	 */
	@Override
	protected GaugeChartWidget newInstance(final String id, final Map<String, WidgetAttribute> descriptor,
										   final Renderer<GaugeChartWidget> widgetHtmlRenderer,
										   final Renderer<GaugeChartWidget> widgetEditorRenderer) {
		return new GaugeChartWidget(id, descriptor, widgetHtmlRenderer, widgetEditorRenderer);
	}

	/**
	 * Each call returns a freshly built descriptor map from GaugeChartWidget.
	 */
	@Override
	protected Map<String, WidgetAttribute> getAttributes() {
		return GaugeChartWidget.getDescriptor();
	}

	@Override
	protected String getHtmlRendererName() {
		return HTML_RENDERER_NAME;
	}

	@Override
	protected String getEditorRendererName() {
		return EDITOR_RENDERER_NAME;
	}

}
