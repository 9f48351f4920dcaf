/*
 * Plugs the sprint breakdown widget into the generic widget factory. It names the two renderer
 * beans, supplies the widget's descriptor as the attribute set, and creates widgets from the
 * arguments the base class hands to newInstance.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.agile;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractWidgetFactory;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttributeMapper;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class SprintBreakDownWidgetFactory extends AbstractWidgetFactory<SprintBreakDownWidget> {

	private static final String HTML_RENDERER_NAME = "sprintBreakDownWidgetHtmlRenderer";
	private static final String EDITOR_RENDERER_NAME = "sprintBreakDownWidgetEditorRenderer";

	@Autowired
	public SprintBreakDownWidgetFactory(
			@Qualifier(HTML_RENDERER_NAME) Renderer<SprintBreakDownWidget> htmlRenderer,
			@Qualifier(EDITOR_RENDERER_NAME)Renderer<SprintBreakDownWidget> editorRenderer,
			WidgetAttributeMapper widgetAttributeMapper) {
		super(htmlRenderer, editorRenderer, widgetAttributeMapper);
	}

	/**
	 * Identifies the widget class produced here.
	 */
	@Override
	public Class<SprintBreakDownWidget> getType() {
		return SprintBreakDownWidget.class;
	}

	/**
	 * Forwards to the same constructor that Jackson uses when reading a stored widget.
	 */
	@Override
	protected SprintBreakDownWidget newInstance(String id, Map<String, WidgetAttribute> descriptor, Renderer<SprintBreakDownWidget> widgetHtmlRenderer,
			Renderer<SprintBreakDownWidget> widgetEditorRenderer) {
		return new SprintBreakDownWidget(id, descriptor, widgetHtmlRenderer, widgetEditorRenderer);
	}

	/**
	 * Each call builds a new map from the widget's enum.
	 */
	@Override
	protected Map<String, WidgetAttribute> getAttributes() {
		return SprintBreakDownWidget.getDescriptor();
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
