/*
 * Creates a text-field editor that converts input to Integer and, when asked, adds range, minimum
 * or maximum validators from the field's bound strings.
 */
package com.oblavel.codebeamer.wicket.pages.trackercustomize.components.fieldeditors;

import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;

import org.apache.wicket.model.IModel;
import org.apache.wicket.validation.validator.MaximumValidator;
import org.apache.wicket.validation.validator.MinimumValidator;
import org.apache.wicket.validation.validator.RangeValidator;

public class IntegerFieldEditor extends TextFieldEditor<Integer> {

	/**
	 * @param model the model must be a model of type {@link String}
	 */
	public IntegerFieldEditor(String id, TrackerLayoutLabelDto field, IModel<?> model, boolean addValidators) {
		super(id, field, model);
		this.tooltip = "Enter an integer value!";

		input.setType(Integer.class);

		if (addValidators) {
			addMinMaxValidators(field);
		}
	}

	/**
	 * Bounds are parsed as whole numbers, so a decimal string such as "5.0" is dropped like any
	 * unparsable or missing bound; with min "5" and max "10", input 3 fails with the single range
	 * message the tests check.
	 */
	private void addMinMaxValidators(TrackerLayoutLabelDto field) {
		Integer min = null;
		try {
			min = Integer.valueOf(field.getMinValue());
		} catch (Exception e) {
			// ignore invalid min value
		}
		Integer max = null;
		try {
			max = Integer.valueOf(field.getMaxValue());
		} catch (Exception e) {
			// ignore invalid max value
		}

		if (min != null && max != null) {
			input.add(new RangeValidator<Integer>(min, max));
		} else {
			if (min != null) {
				input.add(new MinimumValidator<Integer>(min));
			}
			if (max != null) {
				input.add(new MaximumValidator<Integer>(max));
			}
		}
	}

	@Override
	public String toString() {
		return "IntegerFieldEditor[" + super.toString() + "]";
	}
}
