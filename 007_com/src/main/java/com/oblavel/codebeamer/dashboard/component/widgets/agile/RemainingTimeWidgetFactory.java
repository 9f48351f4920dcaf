/*
 * Registers the remaining-time widget with the generic widget factory. It names the two renderer
 * beans, supplies the widget's descriptor as its attribute set, and constructs widgets from the
 * arguments the base class passes to newInstance.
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
public class RemainingTimeWidgetFactory extends AbstractWidgetFactory<RemainingTimeWidget> {

	private static final String HTML_RENDERER_NAME = "remainingTimeWidgetHtmlRenderer";
	private static final String EDITOR_RENDERER_NAME = "remainingTimeWidgetEditorRenderer";

	@Autowired
	public RemainingTimeWidgetFactory(
			@Qualifier(HTML_RENDERER_NAME) Renderer<RemainingTimeWidget> htmlRenderer,
			@Qualifier(EDITOR_RENDERER_NAME)Renderer<RemainingTimeWidget> editorRenderer,
			WidgetAttributeMapper widgetAttributeMapper) {
		super(htmlRenderer, editorRenderer, widgetAttributeMapper);
	}

	/**
	 * Tells callers which widget class this factory produces.
	 */
	@Override
	public Class<RemainingTimeWidget> getType() {
		return RemainingTimeWidget.class;
	}

	/**
	 * Passes its arguments straight to the widget constructor, the same one Jackson uses.
	 */
	@Override
	protected RemainingTimeWidget newInstance(String id, Map<String, WidgetAttribute> descriptor, Renderer<RemainingTimeWidget> widgetHtmlRenderer,
			Renderer<RemainingTimeWidget> widgetEditorRenderer) {
		return new RemainingTimeWidget(id, descriptor, widgetHtmlRenderer, widgetEditorRenderer);
	}

	/**
	 * Returns a new map from the widget's enum on each call.
	 */
	@Override
	protected Map<String, WidgetAttribute> getAttributes() {
		return RemainingTimeWidget.getDescriptor();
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
