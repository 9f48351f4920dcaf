/*
 * Renders project-filtered string attributes with their own template, reusing the string editor
 * base class but overriding both render and the capability check. It passes the template renderer
 * and populator to the superclass and also keeps its own references to them. The context is filled
 * the same way as in the other renderers: shared keys first, then the value as a string.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.editor;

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

@Component
@Qualifier("projectFilteredStringEditorRenderer")
public class ProjectFilteredStringEditorRenderer extends StringEditorRenderer {

	private static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";

	private static final String TEMPLATE = "project-filtered-string-editor.vm";

	private final TemplateRenderer templateRenderer;

	private final BasicFieldEditorModelPopulator<VelocityContext> modelPopulator;

	@Autowired
	public ProjectFilteredStringEditorRenderer(final TemplateRenderer templateRenderer,
			@Qualifier("velocityBasicFieldEditorModelPopulator") final BasicFieldEditorModelPopulator<VelocityContext> modelPopulator) {
		super(templateRenderer, modelPopulator);

		this.templateRenderer = templateRenderer;
		this.modelPopulator = modelPopulator;
	}

	/**
	 * The parameter type is the broader StringAttribute, so render itself accepts any string
	 * attribute. The narrower type is enforced only through isCapableOfRenderingAttribute.
	 */
	@Override
	public String render(final WidgetEditorFieldRenderingContext renderingContext, final StringAttribute widgetAttribute) {
		Validate.notNull(renderingContext, NULL_MESSAGE_FORMAT, "renderingContext");
		Validate.notNull(widgetAttribute, NULL_MESSAGE_FORMAT, "widgetAttribute");

		VelocityContext velocityContext = new VelocityContext();

		modelPopulator.addBasicAttributes(renderingContext, widgetAttribute, velocityContext);

		// A null value becomes the empty string. Any other value is passed through its toString.
		velocityContext.put("value", widgetAttribute.getValue() != null ? widgetAttribute.getValue().toString() : "");

		return templateRenderer.renderTemplateOnPath(TEMPLATE, velocityContext, new TemplateRenderer.Parameters(renderingContext.getRequest().getLocale(), false));
	}

	@Override
	public boolean isCapableOfRenderingAttribute(final WidgetAttribute widgetAttribute) {
		// Only ProjectFilteredStringAttribute instances are claimed by this renderer.
		return widgetAttribute instanceof ProjectFilteredStringAttribute;
	}
}
