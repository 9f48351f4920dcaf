/*
 * Spring component that creates MyIssueSummaryWidget instances. It receives the HTML and editor
 * renderers by qualifier, plus an attribute mapper, and passes all three to the base factory. It
 * then supplies the hooks the base class calls: the widget class, a constructor call, the default
 * attribute descriptor and the two renderer bean names.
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
 * {@link Factory} for My Issue Summary {@link Widget}.
 */
@Component
public class MyIssueSummaryWidgetFactory extends AbstractWidgetFactory<MyIssueSummaryWidget> {

	/**
	 * Must match the qualifier strings on the constructor and the JacksonInject names in the
	 * widget constructor, because the same bean is looked up by this name in each of those places.
	 */
	private static final String HTML_RENDERER_NAME = "myIssueSummaryWidgetHtmlRenderer";
	private static final String EDITOR_RENDERER_NAME = "myIssueSummaryWidgetEditorRenderer";

	@Autowired
	public MyIssueSummaryWidgetFactory(
			@Qualifier("myIssueSummaryWidgetHtmlRenderer") final Renderer<MyIssueSummaryWidget> htmlRenderer,
			@Qualifier("myIssueSummaryWidgetEditorRenderer") final Renderer<MyIssueSummaryWidget> editorRenderer,
			final WidgetAttributeMapper widgetAttributeMapper) {
		// The base factory keeps these renderers and later passes them to newInstance.
		super(htmlRenderer, editorRenderer, widgetAttributeMapper);
	}

	@Override
	public Class<MyIssueSummaryWidget> getType() {
		return MyIssueSummaryWidget.class;
	}

	@Override
	protected MyIssueSummaryWidget newInstance(final String id,
			final Map<String, WidgetAttribute> descriptor,
			final Renderer<MyIssueSummaryWidget> widgetHtmlRenderer,
			final Renderer<MyIssueSummaryWidget> widgetEditorRenderer) {

		// Uses the descriptor map directly as the new widget's attributes map.
		return new MyIssueSummaryWidget(id, descriptor, widgetHtmlRenderer, widgetEditorRenderer);
	}

	@Override
	protected Map<String, WidgetAttribute> getAttributes() {
		// Returns a fresh map on each call, so changes to one widget's map do not alter the enum
		// defaults map.
		return MyIssueSummaryWidget.getDescriptor();
	}

	@Override
	protected String getHtmlRendererName() {
		// Returns the HTML renderer bean name that the factory reports to its base class.
		return HTML_RENDERER_NAME;
	}

    @Override 
    protected String getEditorRendererName() { 
    	return EDITOR_RENDERER_NAME;
    }

}
