/*
 * Renders a dashboard editor field that offers a fixed list of choices, using one Velocity
 * template. render fills the context with the shared basic values. It then turns the attribute's
 * choice names into option objects with localized labels, marking as selected the one whose name
 * equals the current enum value.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.editor;

import com.oblavel.codebeamer.controller.support.shared.SelectOptionDto;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetEditorFieldRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetEditorFieldRenderingContext;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.FixedChoiceWidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.Validate;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Renders a fixed choice editor.
 */
@Component
@Qualifier("fixedChoiceEditorRenderer")
public class FixedChoiceEditorRenderer implements WidgetEditorFieldRenderer<FixedChoiceWidgetAttribute> {

	private static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";
	private static final String TEMPLATE = "fixed-choice-editor.vm";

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
	public FixedChoiceEditorRenderer(final TemplateRenderer templateRenderer,
			@Qualifier("velocityBasicFieldEditorModelPopulator") BasicFieldEditorModelPopulator<VelocityContext> modelPopulator) {
		Validate.notNull(templateRenderer, NULL_MESSAGE_FORMAT, "templateRenderer");
		Validate.notNull(modelPopulator, NULL_MESSAGE_FORMAT, "modelPopulator");

		this.templateRenderer = templateRenderer;
		this.modelPopulator = modelPopulator;
	}

	@Override
	public String render(final WidgetEditorFieldRenderingContext renderingContext, final FixedChoiceWidgetAttribute widgetAttribute) {
		Validate.notNull(renderingContext, NULL_MESSAGE_FORMAT, "renderingContext");
		Validate.notNull(widgetAttribute, NULL_MESSAGE_FORMAT, "widgetAttribute");

		VelocityContext velocityContext = new VelocityContext();
		modelPopulator.addBasicAttributes(renderingContext, widgetAttribute, velocityContext);

		// The attribute value is cast to Enum and its name() becomes the selection key, so it must
		// be a non-null enum constant. For example, a value whose name is "WEEK" marks only the
		// option named "WEEK" as selected.
		velocityContext.put("values", getChoiceOptions(renderingContext, widgetAttribute.findNames(), ((Enum) widgetAttribute.getValue()).name()));
		// This renderer always passes hide as false to the template.
		velocityContext.put("hide", Boolean.FALSE);

		return templateRenderer.renderTemplateOnPath(TEMPLATE, velocityContext, new TemplateRenderer.Parameters(renderingContext.getRequest().getLocale(), false));
	}

	@Override
	public boolean isCapableOfRenderingAttribute(WidgetAttribute widgetAttribute) {
		return (widgetAttribute instanceof FixedChoiceWidgetAttribute);
	}

	/**
	 * Builds one option per entry of names, in the same order, using the name as the option value
	 * and the context's localized choice label as its text. An empty names list gives an empty
	 * option list. A selectedName that matches no name leaves every option unselected, and if
	 * names repeats the selected name, each copy is marked selected.
	 */
	private List<SelectOptionDto> getChoiceOptions(final WidgetEditorFieldRenderingContext renderingContext, final List<String> names, final String selectedName) {
		final List<SelectOptionDto> results = new ArrayList<SelectOptionDto>();

		for (final String name : names) {
			boolean isSelected = false;

			if (name.equals(selectedName)) {
				isSelected = true;
			}

			results.add(new SelectOptionDto(name, renderingContext.getLocalizedFieldChoiceLabel(name), isSelected));
		}

		return results;
	}

}
