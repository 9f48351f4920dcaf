/*
 * Renders a multi-choice attribute with the fixed-choice template and turns multiple selection on.
 * After the injected populator adds the shared keys, render converts the attribute's full list of
 * allowed values into option objects. Each option carries a localized label and a selected flag
 * taken from the attribute's current value list. The template receives these options under
 * "values".
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.editor;

import com.oblavel.codebeamer.controller.support.shared.SelectOptionDto;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetEditorFieldRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetEditorFieldRenderingContext;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.MultiChoiceWidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.Validate;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("multiChoiceEditorRenderer")
public class MultiChoiceEditorRenderer implements WidgetEditorFieldRenderer<MultiChoiceWidgetAttribute> {

	private static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";

	private static final String TEMPLATE = "fixed-choice-editor.vm";

	private final TemplateRenderer templateRenderer;

	private final BasicFieldEditorModelPopulator<VelocityContext> modelPopulator;

	@Autowired
	public MultiChoiceEditorRenderer(final TemplateRenderer templateRenderer,
			@Qualifier("velocityBasicFieldEditorModelPopulator") final BasicFieldEditorModelPopulator<VelocityContext> modelPopulator) {
		Validate.notNull(templateRenderer, NULL_MESSAGE_FORMAT, "templateRenderer");
		Validate.notNull(modelPopulator, NULL_MESSAGE_FORMAT, "modelPopulator");

		this.templateRenderer = templateRenderer;
		this.modelPopulator = modelPopulator;
	}

	@Override
	public String render(final WidgetEditorFieldRenderingContext renderingContext, final MultiChoiceWidgetAttribute widgetAttribute) {
		Validate.notNull(renderingContext, NULL_MESSAGE_FORMAT, "renderingContext");
		Validate.notNull(widgetAttribute, NULL_MESSAGE_FORMAT, "widgetAttribute");

		VelocityContext velocityContext = new VelocityContext();

		modelPopulator.addBasicAttributes(renderingContext, widgetAttribute, velocityContext);

		// The attribute value is cast unchecked to a list of strings. getChoiceOptions calls
		// contains on it, so the value must be a non-null list.
		velocityContext.put("values", getChoiceOptions(renderingContext,
				widgetAttribute.findAllValues(),
				(List<String>) widgetAttribute.getValue()));

		// The flag is fixed to true for this attribute type.
		velocityContext.put("isMultipleChoiceAllowed", Boolean.TRUE);

		return templateRenderer.renderTemplateOnPath(TEMPLATE, velocityContext, new TemplateRenderer.Parameters(renderingContext.getRequest().getLocale(), false));
	}

	@Override
	public boolean isCapableOfRenderingAttribute(final WidgetAttribute widgetAttribute) {
		return widgetAttribute instanceof MultiChoiceWidgetAttribute;
	}

	/**
	 * Returns the list of choice options that need to be listed in the Editor, with the selected values marked.
	 */
	private List<SelectOptionDto> getChoiceOptions(final WidgetEditorFieldRenderingContext renderingContext,
			final List<String> allValues, final List<String> selectedValues) {
		// Options keep the order of allValues. Example: allValues [a, b, c] with selected [b]
		// gives a unselected, b selected, c unselected. A selected name that is absent from
		// allValues produces no option.
		List<SelectOptionDto> results = new ArrayList<>();

		for (String name : allValues) {
			boolean isSelected = false;

			if (selectedValues.contains(name)) {
				isSelected = true;
			}

			// The stored value is the raw choice name, and the displayed label is localized per
			// name by the rendering context.
			results.add(new SelectOptionDto(name, renderingContext.getLocalizedFieldChoiceLabel(name), isSelected));
		}

		return results;
	}

}
