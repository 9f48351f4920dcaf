package com.oblavel.codebeamer.manager.testmanagement.parameters;

import com.oblavel.codebeamer.persistence.dto.UserDto;

/**
 * An {@code IParameterResolver} is a single scope parameter resolver
 * 
 */
public interface IParameterResolver<T> {
	/**
	 * Resolves parameters from a single scope and may return null when nothing is found.
	 */
	TestParameters<T> resolveTestParameters(UserDto user);
}
