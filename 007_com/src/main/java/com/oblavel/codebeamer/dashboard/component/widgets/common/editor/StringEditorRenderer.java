/*
 * Renders the dashboard editor field for plain string widget attributes. It fills a fresh Velocity
 * context with the shared basic field attributes plus the current value, then renders
 * string-editor.vm in the request's locale.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.editor;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetEditorFieldRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetEditorFieldRenderingContext;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.ProjectFilteredStringAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.StringAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import org.apache.commons.lang3.Validate;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * The renderer for string attributes.
 */
@Component
@Qualifier("stringEditorRenderer")
public class StringEditorRenderer implements WidgetEditorFieldRenderer<StringAttribute> {

	private static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";
	private static final String TEMPLATE = "string-editor.vm";

	private final TemplateRenderer templateRenderer;
	private final BasicFieldEditorModelPopulator<VelocityContext> modelPopulator;

	@Autowired
	public StringEditorRenderer(final TemplateRenderer templateRenderer,
			@Qualifier("velocityBasicFieldEditorModelPopulator") final BasicFieldEditorModelPopulator<VelocityContext> modelPopulator) {
		// Both collaborators are required, and a null one fails at construction rather than at the
		// first render.
		Validate.notNull(templateRenderer, NULL_MESSAGE_FORMAT, "templateRenderer");
		Validate.notNull(modelPopulator, NULL_MESSAGE_FORMAT, "modelPopulator");

		this.templateRenderer = templateRenderer;
		this.modelPopulator = modelPopulator;
	}

	/**
	 * @see com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetEditorFieldRenderer#render
	 */
	@Override
	public String render(final WidgetEditorFieldRenderingContext renderingContext, final StringAttribute widgetAttribute) {
		Validate.notNull(renderingContext, NULL_MESSAGE_FORMAT, "renderingContext");
		Validate.notNull(widgetAttribute, NULL_MESSAGE_FORMAT, "widgetAttribute");

		// A new context is made for each call, so nothing from one render carries into the next.
		final VelocityContext velocityContext = new VelocityContext();
		this.modelPopulator.addBasicAttributes(renderingContext, widgetAttribute, velocityContext);
		// The template always receives a string. A null value becomes an empty string and any
		// other value goes through its toString.
		velocityContext.put("value", widgetAttribute.getValue() != null ? widgetAttribute.getValue().toString() : "");

		// The locale comes from the request in the rendering context, so the context must carry a
		// request.
		return this.templateRenderer.renderTemplateOnPath(TEMPLATE, velocityContext, new TemplateRenderer.Parameters(
				renderingContext.getRequest().getLocale(), false));
	}

	/**
	 * @see com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetEditorFieldRenderer#isCapableOfRenderingAttribute
	 */
	@Override
	public boolean isCapableOfRenderingAttribute(final WidgetAttribute widgetAttribute) {
		// A ProjectFilteredStringAttribute is refused even when it is also a StringAttribute; any
		// other StringAttribute is accepted.
		return (widgetAttribute instanceof StringAttribute) && !( widgetAttribute instanceof ProjectFilteredStringAttribute);
	}
}
