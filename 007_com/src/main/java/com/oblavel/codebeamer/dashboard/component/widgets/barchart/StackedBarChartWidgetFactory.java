/*
 * Creates stacked bar chart widgets on top of AbstractWidgetFactory. The HTML and editor renderers
 * are injected by qualifier names, and the same names are returned by getHtmlRendererName and
 * getEditorRendererName. newInstance passes an id, a descriptor and both renderers to the
 * StackedBarChartWidget constructor, and getAttributes returns the widget's static descriptor.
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
@Qualifier("stackedBarChartWidgetFactory")
public class StackedBarChartWidgetFactory extends AbstractWidgetFactory<StackedBarChartWidget> {

	private static final String EDITOR_RENDERER_NAME = "stackedBarChartWidgetEditorRenderer";
	private static final String HTML_RENDERER_NAME = "stackedBarChartWidgetHmlRenderer";

	@Autowired
	public StackedBarChartWidgetFactory( @Qualifier(HTML_RENDERER_NAME) final Renderer<StackedBarChartWidget> htmlRenderer,
			@Qualifier(EDITOR_RENDERER_NAME) final Renderer<StackedBarChartWidget> editorRenderer,
			final WidgetAttributeMapper widgetAttributeMapper ) {
		super( htmlRenderer, editorRenderer, widgetAttributeMapper );
	}

	@Override
	public Class<StackedBarChartWidget> getType() {
		return StackedBarChartWidget.class;
	}

	@Override
	protected StackedBarChartWidget newInstance( final String id, final Map<String, WidgetAttribute> descriptor,
			final Renderer<StackedBarChartWidget> widgetHtmlRenderer,
			final Renderer<StackedBarChartWidget> widgetEditorRenderer ) {
		return new StackedBarChartWidget( id, descriptor, widgetHtmlRenderer, widgetEditorRenderer );
	}

	@Override
	protected Map<String, WidgetAttribute> getAttributes() {
		// StackedBarChartWidget.getDescriptor builds a new map on every call, so each caller gets
		// its own copy of the attribute set.
		return StackedBarChartWidget.getDescriptor();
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
