/*
 * Creates multi bar chart widgets for the dashboard through the shared widget factory base. Spring
 * injects the HTML and editor renderers by qualifier. The subclass supplies the widget type, the
 * default attributes from MultiBarChartWidget's descriptor and the renderer bean names.
 * newInstance turns a descriptor into a widget through the widget's constructor.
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
@Qualifier("multiBarChartWidgetFactory")
public class MultiBarChartWidgetFactory extends AbstractWidgetFactory<MultiBarChartWidget> {

	private static final String EDITOR_RENDERER_NAME = "multiBarChartWidgetEditorRenderer";
	private static final String HTML_RENDERER_NAME = "multiBarChartWidgetHmlRenderer";

	@Autowired
	public MultiBarChartWidgetFactory(@Qualifier(HTML_RENDERER_NAME) Renderer<MultiBarChartWidget> htmlRenderer, @Qualifier(EDITOR_RENDERER_NAME) Renderer<MultiBarChartWidget> editorRenderer, WidgetAttributeMapper widgetAttributeMapper) {
		super(htmlRenderer, editorRenderer, widgetAttributeMapper);
	}

	@Override
	public Class<MultiBarChartWidget> getType() {
		return MultiBarChartWidget.class;
	}

	@Override
	protected MultiBarChartWidget newInstance(String id, Map<String, WidgetAttribute> descriptor, Renderer<MultiBarChartWidget> widgetHtmlRenderer, Renderer<MultiBarChartWidget> widgetEditorRenderer) {
		return new MultiBarChartWidget(id, descriptor, widgetHtmlRenderer, widgetEditorRenderer);
	}

	@Override
	protected Map<String, WidgetAttribute> getAttributes() {
		return MultiBarChartWidget.getDescriptor();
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
