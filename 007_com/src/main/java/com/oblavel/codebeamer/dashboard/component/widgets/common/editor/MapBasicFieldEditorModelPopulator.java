/*
 * Fills a plain map model with the keys shared by widget editor field templates: a random selector
 * id, the field name, a label, a mandatory flag and a posting flag. The label drops its postfix
 * when the attribute is a boolean attribute. The mandatory flag is suppressed for field names
 * listed in the rendering context's no-mandatory-indicator set.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.editor;

import com.oblavel.codebeamer.dashboard.component.common.RenderingContextAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetEditorFieldRenderingContext;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.BooleanAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Populates the model with basic attributes that needs to be present in widget editors
 */
@Component
@Qualifier("mapBasicFieldEditorModelPopulator")
public class MapBasicFieldEditorModelPopulator implements BasicFieldEditorModelPopulator<Map<String, Object>> {

	private static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";

	@Override
	public void addBasicAttributes(final WidgetEditorFieldRenderingContext renderingContext,
			final WidgetAttribute widgetAttribute, final Map<String, Object> model) {
		Validate.notNull(renderingContext, NULL_MESSAGE_FORMAT, "renderingContext");
		Validate.notNull(widgetAttribute, NULL_MESSAGE_FORMAT, "widgetAttribute");
		Validate.notNull(model, NULL_MESSAGE_FORMAT, "model");

		boolean discardLabelPostfix = widgetAttribute instanceof BooleanAttribute;

		// The context attribute is cast unchecked to a set of field names. When it is absent, an
		// empty set is used so the contains check below never runs on null.
		Set<String> noMandatoryIndicatorFields = (Set<String>) renderingContext.getAttribute(RenderingContextAttribute.NO_MANDATORY_INDICATOR);

		if (noMandatoryIndicatorFields == null) {
			noMandatoryIndicatorFields = new HashSet<>(0);
		}

		// A new random UUID is made on every call, so two renders of the same field get different
		// ids.
		model.put("selectorId", UUID.randomUUID().toString());
		model.put("fieldName", renderingContext.getFieldName());
		model.put("fieldLabel", discardLabelPostfix
				? renderingContext.getLocalizedFieldLabelWithoutPostfix()
				: renderingContext.getLocalizedFieldLabel());
		// Example: a required attribute whose field name is in the set gives false, and a required
		// attribute whose name is not in the set gives true.
		model.put("isMandatory", widgetAttribute.isRequired() && !noMandatoryIndicatorFields.contains(renderingContext.getFieldName()));
		// The flag is inverted: it is true unless the context prevents posting the parameter.
		model.put("postParamater", !renderingContext.isPreventPostingParameter());
	}

}
