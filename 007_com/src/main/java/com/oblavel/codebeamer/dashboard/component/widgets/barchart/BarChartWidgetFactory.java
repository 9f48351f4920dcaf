/*
 * Spring component that builds legacy bar chart widgets for the generic widget factory base. The
 * two renderers are injected by qualifier name alongside an attribute mapper and handed to the
 * base class. The overridden hooks give the base the widget class, a constructor call, the shared
 * descriptor and the renderer names.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.barchart;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractWidgetFactory;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttributeMapper;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("legacyBarChartWidgetFactory")
public class BarChartWidgetFactory extends AbstractWidgetFactory<BarChartWidget> {

	private static final String EDITOR_RENDERER_NAME = "legacyBarChartWidgetEditorRenderer";

	private static final String HTML_RENDERER_NAME = "legacyBarChartWidgetHtmlRenderer";

	@Autowired
	public BarChartWidgetFactory(
			@Qualifier(HTML_RENDERER_NAME) final Renderer<BarChartWidget> htmlRenderer,
			@Qualifier(EDITOR_RENDERER_NAME) final Renderer<BarChartWidget> editorRenderer,
			final WidgetAttributeMapper widgetAttributeMapper) {
		super(htmlRenderer, editorRenderer, widgetAttributeMapper);
	}

	@Override
	public Class<BarChartWidget> getType() {
		return BarChartWidget.class;
	}

	@Override
	protected BarChartWidget newInstance(
			final String id,
			final Map<String, WidgetAttribute> descriptor,
			final Renderer<BarChartWidget> widgetHtmlRenderer,
			final Renderer<BarChartWidget> widgetEditorRenderer) {
		// The descriptor given here becomes the widget's attributes map.
		return new BarChartWidget(id, descriptor, widgetHtmlRenderer, widgetEditorRenderer);
	}

	@Override
	protected Map<String, WidgetAttribute> getAttributes() {
		// This is the same legacy descriptor the widget and editor renderer expose.
		return BarChartWidget.getDescriptor();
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
