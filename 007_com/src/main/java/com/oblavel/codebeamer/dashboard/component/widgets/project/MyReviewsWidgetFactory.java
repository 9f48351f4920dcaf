/*
 * Creates MyReviewsWidget instances as a Spring component. It hands the qualifier-selected HTML
 * and editor renderers and the attribute mapper to the generic base factory. It then fills in the
 * hooks that base class needs: the widget class, a constructor call, the default attributes and
 * the two renderer names.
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
public class MyReviewsWidgetFactory extends AbstractWidgetFactory<MyReviewsWidget> {

	private static final String HTML_RENDERER_NAME = "myReviewsWidgetHtmlRenderer";
	private static final String EDITOR_RENDERER_NAME = "myReviewsWidgetEditorRenderer";

	@Autowired
	public MyReviewsWidgetFactory(@Qualifier(HTML_RENDERER_NAME) Renderer<MyReviewsWidget> htmlRenderer,
			@Qualifier(EDITOR_RENDERER_NAME) Renderer<MyReviewsWidget> editorRenderer, WidgetAttributeMapper widgetAttributeMapper) {

		super(htmlRenderer, editorRenderer, widgetAttributeMapper);

	}

	@Override
	public Class<MyReviewsWidget> getType() {
		return MyReviewsWidget.class;
	}

	/**
	 * The map passed as descriptor becomes the widget's attributes unchanged.
	 */
	@Override
	protected MyReviewsWidget newInstance(String id, Map<String, WidgetAttribute> descriptor,
			Renderer<MyReviewsWidget> widgetHtmlRenderer, Renderer<MyReviewsWidget> widgetEditorRenderer) {

		return new MyReviewsWidget(id, descriptor, widgetHtmlRenderer, widgetEditorRenderer);

	}

	/**
	 * Supplies the widget's descriptor, so each new widget starts with both review flags at their
	 * true defaults.
	 */
	@Override
	protected Map<String, WidgetAttribute> getAttributes() {
		return MyReviewsWidget.getDescriptor();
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
