/*
 * Renders the editor field for a messages attribute through the messages-editor Velocity template.
 * render builds a fresh Velocity context and lets the injected Velocity populator add the shared
 * field keys. It then adds the attribute value as a string and renders the template with the
 * request's locale. isCapableOfRenderingAttribute claims only messages attributes, so a caller
 * choosing among field renderers picks this one for that type alone.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.editor;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetEditorFieldRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetEditorFieldRenderingContext;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.MessagesAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import org.apache.commons.lang3.Validate;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean under its own qualifier, so it can be injected by name alongside the
 * other field renderers.
 */
@Component
@Qualifier("messagesEditorRenderer")
public class MessagesEditorRenderer implements WidgetEditorFieldRenderer<MessagesAttribute> {

	private static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";

	private static final String TEMPLATE = "messages-editor.vm";

	private final TemplateRenderer templateRenderer;

	private final BasicFieldEditorModelPopulator<VelocityContext> modelPopulator;

	/**
	 * Both collaborators are checked when the bean is created, so a missing dependency fails there
	 * rather than on the first render.
	 */
	@Autowired
	public MessagesEditorRenderer(final TemplateRenderer templateRenderer,
			@Qualifier("velocityBasicFieldEditorModelPopulator") final BasicFieldEditorModelPopulator<VelocityContext> modelPopulator) {
		Validate.notNull(templateRenderer, NULL_MESSAGE_FORMAT, "templateRenderer");
		Validate.notNull(modelPopulator, NULL_MESSAGE_FORMAT, "modelPopulator");

		this.templateRenderer = templateRenderer;
		this.modelPopulator = modelPopulator;
	}

	@Override
	public String render(final WidgetEditorFieldRenderingContext renderingContext, final MessagesAttribute widgetAttribute) {
		Validate.notNull(renderingContext, NULL_MESSAGE_FORMAT, "renderingContext");
		Validate.notNull(widgetAttribute, NULL_MESSAGE_FORMAT, "widgetAttribute");

		VelocityContext velocityContext = new VelocityContext();

		// The shared keys go in before the field-specific value is added.
		modelPopulator.addBasicAttributes(renderingContext, widgetAttribute, velocityContext);

		// A null value becomes the empty string, so the template always receives a string. Any
		// other value is passed through its toString.
		velocityContext.put("value", widgetAttribute.getValue() != null ? widgetAttribute.getValue().toString() : "");

		// The template is rendered with the locale of the current request.
		return templateRenderer.renderTemplateOnPath(TEMPLATE, velocityContext, new TemplateRenderer.Parameters(renderingContext.getRequest().getLocale(), false));
	}

	@Override
	public boolean isCapableOfRenderingAttribute(final WidgetAttribute widgetAttribute) {
		return widgetAttribute instanceof MessagesAttribute;
	}
}
