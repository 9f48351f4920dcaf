/*
 * Renders a plain integer editor field from one Velocity template. render validates its arguments
 * and lets the shared populator add the common field values. It then adds the current number as
 * text, showing both null and -1 as an empty field.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.editor;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetEditorFieldRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetEditorFieldRenderingContext;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.IntegerAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import org.apache.commons.lang3.Validate;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Renders an integer editor.
 */
@Component
@Qualifier("integerEditorRenderer")
public class IntegerEditorRenderer implements WidgetEditorFieldRenderer<IntegerAttribute> {

	private static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";
	private static final String TEMPLATE = "integer-editor.vm";

	private final TemplateRenderer templateRenderer;
	private final BasicFieldEditorModelPopulator<VelocityContext> modelPopulator;

	/**
	 * Constructor.
	 * 
	 * @param templateRenderer
	 *            TemplateRenderer. Must not be null.
	 * @param modelPopulator
	 *            BasicFieldEditorModelPopulator. Must not be null.
	 */
	@Autowired
	public IntegerEditorRenderer(final TemplateRenderer templateRenderer,
			@Qualifier("velocityBasicFieldEditorModelPopulator") BasicFieldEditorModelPopulator<VelocityContext> modelPopulator) {
		// Validate.notNull throws NullPointerException with the formatted message, so a missing
		// collaborator fails when the bean is created rather than on the first render.
		Validate.notNull(templateRenderer, NULL_MESSAGE_FORMAT, "templateRenderer");
		Validate.notNull(modelPopulator, NULL_MESSAGE_FORMAT, "modelPopulator");

		this.templateRenderer = templateRenderer;
		this.modelPopulator = modelPopulator;
	}

	@Override
	public String render(final WidgetEditorFieldRenderingContext renderingContext, final IntegerAttribute widgetAttribute) {
		// Null arguments are rejected the same way before any rendering work starts.
		Validate.notNull(renderingContext, NULL_MESSAGE_FORMAT, "renderingContext");
		Validate.notNull(widgetAttribute, NULL_MESSAGE_FORMAT, "widgetAttribute");

		VelocityContext velocityContext = new VelocityContext();
		modelPopulator.addBasicAttributes(renderingContext, widgetAttribute, velocityContext);

		// -1 is treated like null, so both give an empty input. Any other number goes through
		// toString, e.g. 0 gives "0" and 25 gives "25".
		velocityContext.put("value", widgetAttribute.getValue() != null && !widgetAttribute.getValue().equals(-1) ? widgetAttribute.getValue().toString() : "");

		return templateRenderer.renderTemplateOnPath(TEMPLATE, velocityContext, new TemplateRenderer.Parameters(renderingContext.getRequest().getLocale(), false));
	}

	/**
	 * Lets callers choose this renderer by type: it returns true only for IntegerAttribute
	 * instances, and false for other attributes and for null, since instanceof is false for null.
	 */
	@Override
	public boolean isCapableOfRenderingAttribute(WidgetAttribute widgetAttribute) {
		return (widgetAttribute instanceof IntegerAttribute);
	}

}
