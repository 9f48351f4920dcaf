package com.oblavel.codebeamer.controller.support.planner.stats;

import com.oblavel.codebeamer.persistence.util.exception.CodebeamerInputValidationException;

/**
 * Interface that is used to validate all filter values related to group issues
 *
 */
public interface GroupFilterValueValidator<T> {

	/**
	 * Implementations signal a rejected value by throwing the validation exception.
	 */
	public void validate(T groupFilter, String filterValue) throws CodebeamerInputValidationException;

}
