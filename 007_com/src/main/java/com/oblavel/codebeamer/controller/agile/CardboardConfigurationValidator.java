/*
 * Checks a submitted cardboard configuration form and records errors through Spring's Errors
 * object, without returning a result. Checks run in a fixed order: negative minimums, negative
 * maximums, then per-column minimum above maximum. Each of these stops validation at the first
 * failure. The column-name checks come last and may add several errors.
 */
package com.oblavel.codebeamer.controller.agile;

import com.oblavel.codebeamer.validator.NoHtmlConstraintValidator;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

@Component
public class CardboardConfigurationValidator implements Validator {

	@Override
	public boolean supports(Class<?> clazz) {
		// Only the exact form class matches; a subclass of the form is not supported.
		return CardboardConfigurationForm.class.equals(clazz);
	}

	@Override
	public void validate(Object obj, Errors errors) {
		CardboardConfigurationForm form = (CardboardConfigurationForm) obj;
		
		if (form.getMinimum() != null) {
			// Null entries and a null array are skipped, so an empty limit is allowed; only values
			// below zero fail.
			for (Integer min : form.getMinimum()) {
				if (min != null && min < 0) {
					errors.reject("tracker.view.layout.cardboard.negative.value.message");
					return;
				}
			}
		}
		
		if (form.getMaximum() != null) {
			for (Integer max : form.getMaximum()) {
				if (max != null && max < 0) {
					errors.reject("tracker.view.layout.cardboard.negative.value.message");
					return;
				}
			}
		}
		
		if (form.getMinimum() != null && form.getMaximum() != null) {
			// Minimum and maximum are paired by array position; for example minimum 5 with maximum
			// 3 in the same column fails.
			for (int i = 0; i < form.getMinimum().length; i++) {
				if (form.getMaximum()[i] != null && form.getMinimum()[i] != null && form.getMinimum()[i] > form.getMaximum()[i]) {
					errors.reject("tracker.view.layout.cardboard.minimum.gt.maximum");
					return;
				}
			}
		}
		
		if (form.getNames() != null) {
			NoHtmlConstraintValidator validator = new NoHtmlConstraintValidator();
			// Each name gets both checks and there is no early return, so one blank name can add
			// both errors and every bad name adds its own.
			for (String name : form.getNames()) {
				if (StringUtils.trimToNull(name) == null) {
					errors.reject("tracker.view.layout.cardboard.empty.column.name");
				}
				if (!validator.isValid(name, null)) {
					errors.reject("errors.contains.html");
				}
			}
		}
		
	}

}
