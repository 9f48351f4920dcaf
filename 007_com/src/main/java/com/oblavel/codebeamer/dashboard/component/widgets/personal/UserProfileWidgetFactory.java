/*
 * Spring component that creates UserProfileWidget instances. It receives the HTML and editor
 * renderers by qualifier, plus an attribute mapper, and passes them to the base factory. It then
 * supplies the widget class, a constructor call, the default descriptor from
 * UserProfileWidget.getDescriptor and the two renderer bean names.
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
 * {@link Factory} for UserProfileWidget.
 */
@Component
public class UserProfileWidgetFactory extends AbstractWidgetFactory<UserProfileWidget> {

	/**
	 * Must match the constructor's qualifier strings so that the names the factory reports agree
	 * with the renderers it was given.
	 */
	private static final String HTML_RENDERER_NAME = "userProfileWidgetHtmlRenderer";
	private static final String EDITOR_RENDERER_NAME = "userProfileWidgetEditorRenderer";

	@Autowired
	public UserProfileWidgetFactory(@Qualifier("userProfileWidgetHtmlRenderer") Renderer<UserProfileWidget> htmlRenderer,
									@Qualifier("userProfileWidgetEditorRenderer") Renderer<UserProfileWidget> editorRenderer,
									WidgetAttributeMapper widgetAttributeMapper) {
		// The base factory keeps these renderers and later passes them to newInstance.
		super(htmlRenderer, editorRenderer, widgetAttributeMapper);
	}

	@Override
	public Class<UserProfileWidget> getType() {
		return UserProfileWidget.class;
	}

	@Override
	protected UserProfileWidget newInstance(final String id,
											final Map<String, WidgetAttribute> descriptor,
											final Renderer<UserProfileWidget> widgetHtmlRenderer,
											final Renderer<UserProfileWidget> widgetEditorRenderer) {

		// Uses the descriptor map directly as the new widget's attributes map.
		return new UserProfileWidget(id, descriptor, widgetHtmlRenderer, widgetEditorRenderer);
	}

	@Override
	protected Map<String, WidgetAttribute> getAttributes() {
		// Delegates to UserProfileWidget.getDescriptor for the default attribute map.
		return UserProfileWidget.getDescriptor();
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
