/*
 * Creates MyOpenTrackerItemsWidget instances as a Spring component. It receives the HTML and
 * editor renderers chosen by qualifier, plus an attribute mapper, and passes them to the generic
 * base factory. It then supplies the hooks that base class calls: the widget class, a constructor
 * call, the default attributes and the renderer names.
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
public class MyOpenTrackerItemsWidgetFactory extends AbstractWidgetFactory<MyOpenTrackerItemsWidget> {

	private static final String HTML_RENDERER_NAME = "myOpenTrackerItemsWidgetHtmlRenderer";
	private static final String EDITOR_RENDERER_NAME = "myOpenTrackerItemsWidgetEditorRenderer";

	@Autowired
	public MyOpenTrackerItemsWidgetFactory(
			@Qualifier(HTML_RENDERER_NAME) Renderer<MyOpenTrackerItemsWidget> htmlRenderer,
			@Qualifier(EDITOR_RENDERER_NAME) Renderer<MyOpenTrackerItemsWidget> editorRenderer,
			WidgetAttributeMapper widgetAttributeMapper) {

		super(htmlRenderer, editorRenderer, widgetAttributeMapper);

	}

	@Override
	public Class<MyOpenTrackerItemsWidget> getType() {
		return MyOpenTrackerItemsWidget.class;
	}

	/**
	 * The map given as descriptor becomes the widget's attributes unchanged.
	 */
	@Override
	protected MyOpenTrackerItemsWidget newInstance(String id, Map<String, WidgetAttribute> descriptor,
			Renderer<MyOpenTrackerItemsWidget> widgetHtmlRenderer, Renderer<MyOpenTrackerItemsWidget> widgetEditorRenderer) {

		return new MyOpenTrackerItemsWidget(id, descriptor, widgetHtmlRenderer, widgetEditorRenderer);

	}

	/**
	 * Delegates to the widget's descriptor, which is empty, so widgets created here carry no
	 * default attributes.
	 */
	@Override
	protected Map<String, WidgetAttribute> getAttributes() {
		return MyOpenTrackerItemsWidget.getDescriptor();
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
