package com.oblavel.codebeamer.dashboard.component.widgets.agile;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractWidgetFactory;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttributeMapper;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Creates a {@link VelocityTrendsWidget} instance.
 *
 */
@Component
public class VelocityTrendsWidgetFactory extends AbstractWidgetFactory<VelocityTrendsWidget> {

	private static final String HTML_RENDERER_NAME = "velocityTrendsWidgetHtmlRenderer";
	private static final String EDITOR_RENDERER_NAME = "velocityTrendsWidgetEditorRenderer";

	/**
	 * Creates a new {@link VelocityTrendsWidgetFactory} instance.
	 * @param htmlRenderer {@link Renderer} to render this widget in HTML.
	 * @param editorRenderer {@link Renderer} to render the editor of this widget in HTML.
	 * @param widgetAttributeMapper {@link WidgetAttributeMapper} to process {@link WidgetAttribute}s of this widget.
	 */
	@Autowired
	public VelocityTrendsWidgetFactory(@Qualifier(HTML_RENDERER_NAME) final Renderer<VelocityTrendsWidget> htmlRenderer,
										@Qualifier(EDITOR_RENDERER_NAME) Renderer<VelocityTrendsWidget> editorRenderer, WidgetAttributeMapper widgetAttributeMapper) {
		super(htmlRenderer, editorRenderer, widgetAttributeMapper);
	}

	@Override
	public Class<VelocityTrendsWidget> getType() {
		return VelocityTrendsWidget.class;
	}

	@Override
	protected VelocityTrendsWidget newInstance(String id, Map<String, WidgetAttribute> descriptor, final Renderer<VelocityTrendsWidget> widgetHtmlRenderer,
			Renderer<VelocityTrendsWidget> widgetEditorRenderer) {
		// Passes the given descriptor as the widget's attribute map, so the widget starts from
		// these values.
		return new VelocityTrendsWidget(id, descriptor, widgetHtmlRenderer, widgetEditorRenderer);
	}

	@Override
	protected Map<String, WidgetAttribute> getAttributes() {
		// A fresh descriptor per call, so each new widget gets its own map of defaults.
		return VelocityTrendsWidget.getDescriptor();
	}

	@Override
	protected String getHtmlRendererName() {
		// The base factory looks renderers up by these names, so they must stay in step with the
		// constructor qualifiers.
		return HTML_RENDERER_NAME;
	}

	@Override
	protected String getEditorRendererName() {
		return EDITOR_RENDERER_NAME;
	}
}
