/*
 * Holds a ChartEditorRenderingMode choice and converts submitted text to one of its constants by
 * exact name match.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.ChartEditorRenderingMode;

/**
 * {@link WidgetAttribute} implementation of {@link ChartEditorRenderingMode} attribute in
 * the configuration form of a Wysiwyg Charter Editor widget instance
 */
public class ChartEditorRenderingModeAttribute extends WidgetAttribute<ChartEditorRenderingMode> {

	public ChartEditorRenderingModeAttribute(@JsonProperty("value") ChartEditorRenderingMode value,
			@JsonProperty("required") boolean required, @JsonProperty("validationRequired") boolean validationRequired) {
		super(value, required, validationRequired);
	}

	@Override
	public WidgetAttribute<ChartEditorRenderingMode> convert(String newValue) {
		Class<ChartEditorRenderingMode> clazz = ChartEditorRenderingMode.class;
		// The first declared constant is the default for null input and for any text that matches
		// no constant name exactly, since the comparison is case-sensitive and the text is not
		// trimmed.
		ChartEditorRenderingMode result = clazz.getEnumConstants()[0];
		if (newValue != null) {
			// The loop does not stop after a match, but enum names are unique, so at most one
			// constant can match.
			for (ChartEditorRenderingMode option : clazz.getEnumConstants()) {
				if (option.name().equals(newValue)) {
					result = option;
				}
			}
		}

		return new ChartEditorRenderingModeAttribute(result, required, validationRequired);
	}
}
