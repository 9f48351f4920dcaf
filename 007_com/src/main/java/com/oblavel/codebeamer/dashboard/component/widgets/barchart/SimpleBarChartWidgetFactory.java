/*
 * Creates simple bar chart widgets on top of AbstractWidgetFactory. The constructor receives the
 * HTML and editor renderers, each chosen by a qualifier name, and the factory also reports those
 * names through getHtmlRendererName and getEditorRendererName. newInstance builds a
 * SimpleBarChartWidget from an id, a descriptor and both renderers, and getAttributes supplies the
 * widget's static descriptor.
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
@Qualifier("simpleBarChartWidgetFactory")
public class SimpleBarChartWidgetFactory extends AbstractWidgetFactory<SimpleBarChartWidget> {

	private static final String EDITOR_RENDERER_NAME = "simpleBarChartWidgetEditorRenderer";
	private static final String HTML_RENDERER_NAME = "simpleBarChartWidgetHmlRenderer";

	@Autowired
	public SimpleBarChartWidgetFactory( @Qualifier(HTML_RENDERER_NAME) final Renderer<SimpleBarChartWidget> htmlRenderer,
			@Qualifier(EDITOR_RENDERER_NAME) final Renderer<SimpleBarChartWidget> editorRenderer,
			final WidgetAttributeMapper widgetAttributeMapper ) {
		super( htmlRenderer, editorRenderer, widgetAttributeMapper );
	}

	@Override
	public Class<SimpleBarChartWidget> getType() {
		return SimpleBarChartWidget.class;
	}

	/**
	 * Passes its arguments straight to the widget constructor. The base class decides which
	 * descriptor and renderers arrive here.
	 */
	@Override
	protected SimpleBarChartWidget newInstance( final String id, final Map<String, WidgetAttribute> descriptor,
			final Renderer<SimpleBarChartWidget> widgetHtmlRenderer,
			final Renderer<SimpleBarChartWidget> widgetEditorRenderer ) {
		return new SimpleBarChartWidget( id, descriptor, widgetHtmlRenderer, widgetEditorRenderer );
	}

	@Override
	protected Map<String, WidgetAttribute> getAttributes() {
		return SimpleBarChartWidget.getDescriptor();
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
