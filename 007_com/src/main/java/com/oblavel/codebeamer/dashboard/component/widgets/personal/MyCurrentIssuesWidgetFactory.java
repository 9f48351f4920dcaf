/*
 * Spring factory for MyCurrentIssuesWidget built on AbstractWidgetFactory. This class supplies
 * only the widget class, the constructor call, the attribute descriptor and the two renderer
 * names; the base class receives and holds the injected renderers and the attribute mapper. Each
 * renderer-name constant serves both as the Spring qualifier for injection and as the value its
 * getter returns, so the two stay identical.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.personal;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractWidgetFactory;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttributeMapper;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Creates instances of {@link MyCurrentIssuesWidget} for the given parameters.
 *
 */
@Component
public class MyCurrentIssuesWidgetFactory extends AbstractWidgetFactory<MyCurrentIssuesWidget> {

	private static final String HTML_RENDERER_NAME = "myCurrentIssuesWidgetHtmlRenderer";
	private static final String EDITOR_RENDERER_NAME = "myCurrentIssuesWidgetEditorRenderer";

	@Autowired
	public MyCurrentIssuesWidgetFactory(@Qualifier(HTML_RENDERER_NAME) final Renderer<MyCurrentIssuesWidget> htmlRenderer,
			@Qualifier(EDITOR_RENDERER_NAME) final Renderer<MyCurrentIssuesWidget> editorRenderer,
			final WidgetAttributeMapper widgetAttributeMapper) {
		super(htmlRenderer, editorRenderer, widgetAttributeMapper);
	}

	@Override
	public Class<MyCurrentIssuesWidget> getType() {
		return MyCurrentIssuesWidget.class;
	}

	@Override
	protected MyCurrentIssuesWidget newInstance(final String id,
			final Map<String, WidgetAttribute> descriptor,
			final Renderer<MyCurrentIssuesWidget> widgetHtmlRenderer,
			final Renderer<MyCurrentIssuesWidget> widgetEditorRenderer) {

		// Builds the widget directly from the values passed in.
		return new MyCurrentIssuesWidget(id, descriptor, widgetHtmlRenderer, widgetEditorRenderer);
	}

	@Override
	protected Map<String, WidgetAttribute> getAttributes() {
		// The widget's enum-based descriptor serves as its attribute schema.
		return MyCurrentIssuesWidget.getDescriptor();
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
