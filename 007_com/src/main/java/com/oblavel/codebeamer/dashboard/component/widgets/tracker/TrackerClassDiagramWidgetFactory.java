/*
 * Spring component that creates TrackerClassDiagramWidget instances through the shared logic in
 * AbstractWidgetFactory. The constructor receives the HTML and editor renderers picked by bean
 * qualifier, together with the attribute mapper. The overridden hooks give the superclass the
 * concrete widget class, a constructor call, the default attribute descriptor and the two renderer
 * bean names.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.tracker;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractWidgetFactory;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttributeMapper;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class TrackerClassDiagramWidgetFactory extends AbstractWidgetFactory<TrackerClassDiagramWidget> {

	private static final String HTML_RENDERER_NAME = "trackerClassDiagramWidgetHtmlRenderer";
	private static final String EDITOR_RENDERER_NAME = "trackerClassDiagramWidgetEditorRenderer";

	@Autowired
	public TrackerClassDiagramWidgetFactory(@Qualifier(HTML_RENDERER_NAME) Renderer<TrackerClassDiagramWidget> htmlRenderer,
		@Qualifier(EDITOR_RENDERER_NAME) Renderer<TrackerClassDiagramWidget> editorRenderer,
		WidgetAttributeMapper widgetAttributeMapper) {
		super(htmlRenderer, editorRenderer, widgetAttributeMapper);
	}

	@Override
	public Class<TrackerClassDiagramWidget> getType() {
		return TrackerClassDiagramWidget.class;
	}

	@Override
	protected TrackerClassDiagramWidget newInstance(String id, Map<String, WidgetAttribute> descriptor, Renderer<TrackerClassDiagramWidget> widgetHtmlRenderer, Renderer<TrackerClassDiagramWidget> widgetEditorRenderer) {
		return new TrackerClassDiagramWidget(id, descriptor, widgetHtmlRenderer, widgetEditorRenderer);
	}

	@Override
	protected Map<String, WidgetAttribute> getAttributes() {
		return TrackerClassDiagramWidget.getDescriptor();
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
