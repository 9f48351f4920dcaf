/*
 * Creates project activity trends widgets for the dashboard framework. The base factory receives
 * both renderers and the attribute mapper; this class supplies the widget type, the attribute
 * descriptor, the renderer names and the constructor call that builds a widget.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.wrapped;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractWidgetFactory;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttributeMapper;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ProjectActivityTrendsWidgetFactory extends AbstractWidgetFactory<ProjectActivityTrendsWidget> {

	/**
	 * These strings equal the Spring qualifiers on the constructor below and the JacksonInject
	 * names on the widget constructor, so each renderer is identified by the same name in all
	 * three places.
	 */
	private static final String HTML_RENDERER_NAME = "projectActivityTrendsWidgetHtmlRenderer";
	private static final String EDITOR_RENDERER_NAME = "projectActivityTrendsWidgetEditorRenderer";

	@Autowired
	public ProjectActivityTrendsWidgetFactory(@Qualifier("projectActivityTrendsWidgetHtmlRenderer") final Renderer<ProjectActivityTrendsWidget> htmlRenderer,
										 @Qualifier("projectActivityTrendsWidgetEditorRenderer") Renderer<ProjectActivityTrendsWidget> editorRenderer,
										 WidgetAttributeMapper widgetAttributeMapper) {
		super(htmlRenderer, editorRenderer, widgetAttributeMapper);
	}

	@Override
	public Class<ProjectActivityTrendsWidget> getType() {
		return ProjectActivityTrendsWidget.class;
	}

	@Override
	public ProjectActivityTrendsWidget createInstance(String id, Map<String, String> attributes) {
		return createInstance(id, attributes, true);
	}

	@Override
	protected ProjectActivityTrendsWidget newInstance(String id, Map<String, WidgetAttribute> descriptor,
																							Renderer<ProjectActivityTrendsWidget> widgetHtmlRenderer,
																							Renderer<ProjectActivityTrendsWidget> widgetEditorRenderer) {
		return new ProjectActivityTrendsWidget(id, descriptor, widgetHtmlRenderer, widgetEditorRenderer);
	}

	@Override
	protected Map<String, WidgetAttribute> getAttributes() {
		return ProjectActivityTrendsWidget.getDescriptor();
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
