/*
 * Spring-managed factory that builds ResourcingExtractionWidget instances for
 * AbstractWidgetFactory. The two renderers are selected by qualifier and passed up with the
 * attribute mapper. The base class calls getAttributes for default values and newInstance to
 * construct widgets, and learns the renderer bean names from the two name hooks.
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

/**
 * Factory for resourcing widget components.
 */
@Component
public class ResourcingExtractionWidgetFactory extends AbstractWidgetFactory<ResourcingExtractionWidget> {

	private static final String HTML_RENDERER_NAME = "resourcingExtractionWidgetHtmlRenderer";
	private static final String EDITOR_RENDERER_NAME = "resourcingExtractionWidgetEditorRenderer";

	@Autowired
	public ResourcingExtractionWidgetFactory(@Qualifier("resourcingExtractionWidgetHtmlRenderer") Renderer<ResourcingExtractionWidget> htmlRenderer,
											 @Qualifier("resourcingExtractionWidgetEditorRenderer") Renderer<ResourcingExtractionWidget> editorRenderer,
											 WidgetAttributeMapper widgetAttributeMapper) {
		super(htmlRenderer, editorRenderer, widgetAttributeMapper);
	}

	@Override
	public Class<ResourcingExtractionWidget> getType() {
		return ResourcingExtractionWidget.class;
	}

	@Override
	protected ResourcingExtractionWidget newInstance(String id,
													 Map<String, WidgetAttribute> descriptor,
			Renderer<ResourcingExtractionWidget> widgetHtmlRenderer,
			Renderer<ResourcingExtractionWidget> widgetEditorRenderer) {
		// Goes through the widget constructor, so the groupIds conversion also applies to maps
		// passed in here.
		return new ResourcingExtractionWidget(id, descriptor, widgetHtmlRenderer, widgetEditorRenderer);
	}

	@Override
	protected Map<String, WidgetAttribute> getAttributes() {
		// Each call returns a new map built by the widget's getDescriptor, ordered as that method
		// inserts its entries.
		return ResourcingExtractionWidget.getDescriptor();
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
