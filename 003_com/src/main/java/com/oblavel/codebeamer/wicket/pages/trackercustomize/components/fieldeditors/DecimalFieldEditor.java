/*
 * Creates a text-field editor that converts input to Double and, when asked, bounds it with Wicket
 * validators built from the field's minimum and maximum strings.
 */
package com.oblavel.codebeamer.wicket.pages.trackercustomize.components.fieldeditors;

import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;

import org.apache.wicket.model.IModel;
import org.apache.wicket.validation.validator.MaximumValidator;
import org.apache.wicket.validation.validator.MinimumValidator;
import org.apache.wicket.validation.validator.RangeValidator;

public class DecimalFieldEditor extends TextFieldEditor<Double> {

	/**
	 * @param model the model must be a model of type {@link String}
	 */
	public DecimalFieldEditor(String id, TrackerLayoutLabelDto field, IModel<?> model, boolean addValidators) {
		super(id, field, model);

		input.setType(Double.class);
		this.tooltip = "Enter a decimal value!";

		if (addValidators) {
			addMinMaxValidators(field);
		}
	}

	/**
	 * Each bound that fails to parse, including a missing one, is dropped rather than failing
	 * construction; for example min "5.0" and max "10.5" yield a 5.0 to 10.5 range, while min
	 * "abc" and max "10" yield only a maximum of 10.0.
	 */
	private void addMinMaxValidators(TrackerLayoutLabelDto field) {
		Double min = null;
		try {
			min = Double.valueOf(field.getMinValue());
		} catch (Exception e) {
			// ignore invalid min value
		}
		Double max = null;
		try {
			max = Double.valueOf(field.getMaxValue());
		} catch (Exception e) {
			// ignore invalid max value
		}

		if (min != null && max != null) {
			input.add(new RangeValidator<Double>(min, max));
		} else {
			if (min != null) {
				input.add(new MinimumValidator<Double>(min));
			}
			if (max != null) {
				input.add(new MaximumValidator<Double>(max));
			}
		}
	}

	@Override
	public String toString() {
		return "DecimalFieldEditor[" + super.toString() + "]";
	}
}
