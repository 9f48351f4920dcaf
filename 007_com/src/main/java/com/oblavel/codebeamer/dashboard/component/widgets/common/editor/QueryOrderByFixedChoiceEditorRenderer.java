/*
 * Builds a hidden fixed-choice editor for an order-by attribute whose value is an enum constant.
 * render adds the shared field attributes, then turns the attribute's list of names into select
 * options, marking the option whose name matches the current constant. Each option label comes
 * from the rendering context's localization. The template is rendered with the request locale.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.editor;

import com.oblavel.codebeamer.controller.support.shared.SelectOptionDto;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetEditorFieldRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetEditorFieldRenderingContext;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.QueryOrderByFixedChoiceWidgetAttribute;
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
 * Renders {@link QueryOrderByFixedChoiceWidgetAttribute}
 */
@Component
@Qualifier("queryOrderByFixedChoiceEditorRenderer")
public class QueryOrderByFixedChoiceEditorRenderer implements WidgetEditorFieldRenderer<QueryOrderByFixedChoiceWidgetAttribute> {

	/**
	 * Message pattern for the Validate checks; %s receives the name of the null parameter.
	 */
	private static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";

	private static final String TEMPLATE = "fixed-choice-editor.vm";

	private final TemplateRenderer templateRenderer;

	private final BasicFieldEditorModelPopulator<VelocityContext> modelPopulator;

	@Autowired
	public QueryOrderByFixedChoiceEditorRenderer(TemplateRenderer templateRenderer, @Qualifier("velocityBasicFieldEditorModelPopulator") BasicFieldEditorModelPopulator<VelocityContext> modelPopulator) {
		// Both collaborators are checked so a missing bean fails when the renderer is constructed.
		Validate.notNull(templateRenderer, NULL_MESSAGE_FORMAT, "templateRenderer");
		Validate.notNull(modelPopulator, NULL_MESSAGE_FORMAT, "modelPopulator");

		this.templateRenderer = templateRenderer;
		this.modelPopulator = modelPopulator;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String render(WidgetEditorFieldRenderingContext renderingContext, QueryOrderByFixedChoiceWidgetAttribute widgetAttribute) {
		Validate.notNull(renderingContext, NULL_MESSAGE_FORMAT, "renderingContext");
		Validate.notNull(widgetAttribute, NULL_MESSAGE_FORMAT, "widgetAttribute");

		VelocityContext velocityContext = new VelocityContext();

		modelPopulator.addBasicAttributes(renderingContext, widgetAttribute, velocityContext);

		// The attribute's value must be a non-null enum constant: it is cast to Enum and its name
		// is read without a check. That name is then compared with each entry from findNames.
		velocityContext.put("values", getChoiceOptions(renderingContext, widgetAttribute.findNames(), ((Enum) widgetAttribute.getValue()).name()));
		// The template receives hide set to true on every call.
		velocityContext.put("hide", Boolean.TRUE);

		return templateRenderer.renderTemplateOnPath(TEMPLATE, velocityContext, new TemplateRenderer.Parameters(renderingContext.getRequest().getLocale(), false));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isCapableOfRenderingAttribute(WidgetAttribute widgetAttribute) {
		return widgetAttribute instanceof QueryOrderByFixedChoiceWidgetAttribute;
	}

	/**
	 * Creates one option per name, in the order of the list, each with the localized label from
	 * the context. For names [A, B] and selected B, A is unselected and B is selected. A
	 * duplicated matching name is selected each time it appears. If the selected name is not in
	 * the list, no option is selected.
	 */
	private List<SelectOptionDto> getChoiceOptions(WidgetEditorFieldRenderingContext renderingContext, List<String> names, String selectedName) {
		List<SelectOptionDto> results = new ArrayList<SelectOptionDto>();

		for (String name : names) {
			boolean isSelected = false;
			if (name.equals(selectedName)) {
				isSelected = true;
			}

			results.add(new SelectOptionDto(name, renderingContext.getLocalizedFieldChoiceLabel(name), isSelected));
		}

		return results;
	}
	
}
