package com.oblavel.codebeamer.manager.testmanagement.parameters;

import com.google.common.base.Predicate;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Iterator;

/**
 * Implementors of this are hybrid of {@code ITestParametersResolver} and {@code IParameterResolver}.
 * 
 */
public interface ICompositeParametersResolver<T> {
	/**
	 * See {@code OwnTestParametersResolver.resolveTestParameters} for the documentation of the parameters.
	 */
    TestParameters<T> resolveTestParameters(UserDto user, Predicate<String> nameFilter,
           Iterator<IParameterResolver<T>> resolvers, Predicate<TestParameters> resultFilter);
}
