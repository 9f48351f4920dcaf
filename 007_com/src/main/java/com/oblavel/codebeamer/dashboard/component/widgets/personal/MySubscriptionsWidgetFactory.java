/*
 * Spring component that creates MySubscriptionsWidget instances. It receives the HTML and editor
 * renderers by qualifier, plus an attribute mapper, and hands them to the base factory. It then
 * answers the base class's hooks with the widget class, a constructor call, the empty default
 * descriptor and the two renderer bean names.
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
 * {@link Factory} for MySubscriptions {@link Widget}.
 */
@Component
public class MySubscriptionsWidgetFactory extends AbstractWidgetFactory<MySubscriptionsWidget> {

    /**
     * Must match the qualifier strings on the constructor and the JacksonInject names in the
     * widget constructor; a mismatch in any one of these places leaves that renderer unresolved.
     */
    private static final String HTML_RENDERER_NAME = "mySubscriptionsWidgetHtmlRenderer";
    private static final String EDITOR_RENDERER_NAME = "mySubscriptionsWidgetEditorRenderer";

    @Autowired
    public MySubscriptionsWidgetFactory(@Qualifier("mySubscriptionsWidgetHtmlRenderer") Renderer<MySubscriptionsWidget> htmlRenderer,
                                        @Qualifier("mySubscriptionsWidgetEditorRenderer") Renderer<MySubscriptionsWidget> editorRenderer,
                                        WidgetAttributeMapper widgetAttributeMapper) {
        // The base factory keeps these renderers and later passes them to newInstance.
        super(htmlRenderer, editorRenderer, widgetAttributeMapper);
    }

	@Override
	public Class<MySubscriptionsWidget> getType() {
		return MySubscriptionsWidget.class;
	}

    @Override
    protected MySubscriptionsWidget newInstance(final String id,
                                                final Map<String, WidgetAttribute> descriptor,
                                                final Renderer<MySubscriptionsWidget> widgetHtmlRenderer,
                                                final Renderer<MySubscriptionsWidget> widgetEditorRenderer) {

		// Uses the descriptor map directly as the new widget's attributes map.
		return new MySubscriptionsWidget(id, descriptor, widgetHtmlRenderer, widgetEditorRenderer);
	}

	@Override
	protected Map<String, WidgetAttribute> getAttributes() {
		// Always empty, because MySubscriptionsWidget.Attribute declares no constants.
		return MySubscriptionsWidget.getDescriptor();
	}

	@Override
	protected String getHtmlRendererName() {
		return HTML_RENDERER_NAME;
	}

    @Override 
    protected String getEditorRendererName() { 
    	// Returns the editor renderer bean name that the factory reports to its base class.
    	return EDITOR_RENDERER_NAME;
    }

}
