package com.oblavel.codebeamer.manager.testmanagement.parameters;

import com.google.common.base.Predicate;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Iterator;

/**
 * Dynamically resolves the parameter values referenced as {@code ##@@'ParameterName'@@##} and normalize
 * parameter names (trim spaces). Replaces the missing test parameter cells with normalized empty string.
 */
public interface IParametersResolver<T> {

	/**
	 * @param user User the items have checked for readability
	 * @param normalizedDatasetNameFilter Filter the test parameter names needed in the template worksheet
	 * @param variableScopes parent iterator: eg test case and test step
	 * @param evaluateExpressions evaluate expressions and filter the final values
	 */
	TestParameters<T> resolveTestParameters(UserDto user, Predicate<String> normalizedDatasetNameFilter, IParameterResolutionScopes variableScopes, Predicate<TestParameters> evaluateExpressions);

	/** Iterator to find the scope of variables/containers where Datasets/parameters may be resolved. */
	public static interface IParameterResolutionScopes {

		/**
		 * Inheritance semantics: iterator looking for variables in multiple parent levels.
		 * eg in case of multiple steps: from the most inner scope outside: Step -> TestCase -> TestSuite -> Product -> Project
		 */
		Iterator<TrackerItemDto> getScopes(UserDto user);
	}
}
