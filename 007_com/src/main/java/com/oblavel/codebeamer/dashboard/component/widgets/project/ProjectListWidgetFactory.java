/*
 * Creates ProjectListWidget instances for the dashboard, wiring in the HTML and editor renderer
 * beans picked by qualifier name plus the shared attribute mapper. The overridden hooks give the
 * base factory what it needs: a way to build a widget from an id, a descriptor and the two
 * renderers, the default descriptor, the widget class, and the bean names of the two renderers.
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
public class ProjectListWidgetFactory extends AbstractWidgetFactory<ProjectListWidget> {

	private static final String HTML_RENDERER_NAME = "projectListWidgetHtmlRenderer";
	private static final String EDITOR_RENDERER_NAME = "projectListWidgetEditorRenderer";

	@Autowired
	public ProjectListWidgetFactory(
			@Qualifier(HTML_RENDERER_NAME) final Renderer<ProjectListWidget> htmlRenderer,
			@Qualifier(EDITOR_RENDERER_NAME) final Renderer<ProjectListWidget> editorRenderer,
			final WidgetAttributeMapper widgetAttributeMapper) {
		super(htmlRenderer, editorRenderer, widgetAttributeMapper);
	}

	@Override
	public Class<ProjectListWidget> getType() {
		return ProjectListWidget.class;
	}

	/**
	 * Builds the widget directly from the given pieces; no copying or checking of the descriptor
	 * happens here.
	 */
	@Override
	protected ProjectListWidget newInstance(String id, Map<String, WidgetAttribute> descriptor,
			Renderer<ProjectListWidget> widgetHtmlRenderer, Renderer<ProjectListWidget> widgetEditorRenderer) {
		return new ProjectListWidget(id, descriptor, widgetHtmlRenderer, widgetEditorRenderer);
	}

	@Override
	protected Map<String, WidgetAttribute> getAttributes() {
		return ProjectListWidget.getDescriptor();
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
