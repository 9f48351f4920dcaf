/*
 * Spring component that builds WikiMarkupWidget instances through AbstractWidgetFactory, with the
 * HTML and editor renderers chosen by bean qualifier. Besides the usual hooks for widget class,
 * constructor call, default descriptor and renderer names, it overrides the two-argument
 * createInstance so that it always calls the three-argument form with true.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.wiki;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractWidgetFactory;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttributeMapper;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class WikiMarkupWidgetFactory extends AbstractWidgetFactory<WikiMarkupWidget> {

	private static final String HTML_RENDERER_NAME = "wikiMarkupWidgetHtmlRenderer";
	private static final String EDITOR_RENDERER_NAME = "wikiMarkupWidgetEditorRenderer";

	@Autowired
	public WikiMarkupWidgetFactory(@Qualifier(HTML_RENDERER_NAME) Renderer<WikiMarkupWidget> htmlRenderer,
		@Qualifier(EDITOR_RENDERER_NAME) Renderer<WikiMarkupWidget> editorRenderer,
		WidgetAttributeMapper widgetAttributeMapper) {
		super(htmlRenderer, editorRenderer, widgetAttributeMapper);
	}

	@Override
	public WikiMarkupWidget createInstance(String id, Map<String, String> attributes) {
		return createInstance(id, attributes, true);
	}

	@Override
	public Class<WikiMarkupWidget> getType() {
		return WikiMarkupWidget.class;
	}

	@Override
	protected WikiMarkupWidget newInstance(String id, Map<String, WidgetAttribute> descriptor, Renderer<WikiMarkupWidget> widgetHtmlRenderer, Renderer<WikiMarkupWidget> widgetEditorRenderer) {
		return new WikiMarkupWidget(id, descriptor, widgetHtmlRenderer, widgetEditorRenderer);
	}

	@Override
	protected Map<String, WidgetAttribute> getAttributes() {
		return WikiMarkupWidget.getDescriptor();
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
