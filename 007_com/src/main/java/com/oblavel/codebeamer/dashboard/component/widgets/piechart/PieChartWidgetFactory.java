/*
 * Creates pie chart widgets for the shared factory base class. Spring injects the HTML and editor
 * renderers selected by qualifier, and the base class combines them with an id and an attribute
 * map through newInstance. The renderer names are kept in constants because they feed both the
 * constructor qualifiers and the name getters.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.piechart;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractWidgetFactory;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttributeMapper;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * This class is the {@link WidgetFactory} implementation for {@link PieChartWidget}
 */
@Component
@Qualifier("pieChartWidgetFactory")
public class PieChartWidgetFactory extends AbstractWidgetFactory<PieChartWidget> {

	private static final String EDITOR_RENDERER_NAME = "pieChartWidgetEditorRenderer";

	private static final String HTML_RENDERER_NAME = "pieChartWidgetHtmlRenderer";

	@Autowired
	public PieChartWidgetFactory(@Qualifier(HTML_RENDERER_NAME) Renderer<PieChartWidget> htmlRenderer,
								 @Qualifier(EDITOR_RENDERER_NAME) Renderer<PieChartWidget> editorRenderer, WidgetAttributeMapper widgetAttributeMapper) {
		super(htmlRenderer, editorRenderer, widgetAttributeMapper);
	}

	@Override
	public Class<PieChartWidget> getType() {
		return PieChartWidget.class;
	}

	/**
	 * The descriptor is passed straight through as the widget's attribute map.
	 */
	@Override
	protected PieChartWidget newInstance(String id, Map<String, WidgetAttribute> descriptor, Renderer<PieChartWidget> widgetHtmlRenderer,
			Renderer<PieChartWidget> widgetEditorRenderer) {
		return new PieChartWidget(id, descriptor, widgetHtmlRenderer, widgetEditorRenderer);
	}

	/**
	 * Returns a newly built descriptor on each call, taken from PieChartWidget.getDescriptor.
	 */
	@Override
	protected Map<String, WidgetAttribute> getAttributes() {
		return PieChartWidget.getDescriptor();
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
