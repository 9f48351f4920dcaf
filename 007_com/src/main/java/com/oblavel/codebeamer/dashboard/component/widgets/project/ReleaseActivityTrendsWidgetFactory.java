/*
 * Creates release activity trends widgets for the generic widget factory base, which receives both
 * renderers and an attribute mapper. The subclass supplies the widget class, the attribute
 * descriptor, the renderer bean names and the constructor call.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.project;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractWidgetFactory;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttributeMapper;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ReleaseActivityTrendsWidgetFactory extends AbstractWidgetFactory<ReleaseActivityTrendsWidget> {

	/**
	 * These names must match the qualifiers on the two renderer components and the JacksonInject
	 * ids in the widget, since the constructor selects beans by them.
	 */
	private static final String HTML_RENDERER_NAME = "releaseActivityTrendsWidgetHtmlRenderer";

	private static final String EDITOR_RENDERER_NAME = "releaseActivityTrendsWidgetEditorRenderer";

	@Autowired
	public ReleaseActivityTrendsWidgetFactory(@Qualifier(HTML_RENDERER_NAME) Renderer<ReleaseActivityTrendsWidget> htmlRenderer,
			@Qualifier(EDITOR_RENDERER_NAME) Renderer<ReleaseActivityTrendsWidget> editorRenderer, WidgetAttributeMapper widgetAttributeMapper) {
		super(htmlRenderer, editorRenderer, widgetAttributeMapper);
	}

	@Override
	public Class<ReleaseActivityTrendsWidget> getType() {
		return ReleaseActivityTrendsWidget.class;
	}

	/**
	 * Passes the given id, attribute map and renderers straight to the widget constructor.
	 */
	@Override
	protected ReleaseActivityTrendsWidget newInstance(String id, Map<String, WidgetAttribute> descriptor, Renderer<ReleaseActivityTrendsWidget> widgetHtmlRenderer,
			Renderer<ReleaseActivityTrendsWidget> widgetEditorRenderer) {
		return new ReleaseActivityTrendsWidget(id, descriptor, widgetHtmlRenderer, widgetEditorRenderer);
	}

	@Override
	protected Map<String, WidgetAttribute> getAttributes() {
		return ReleaseActivityTrendsWidget.getDescriptor();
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
