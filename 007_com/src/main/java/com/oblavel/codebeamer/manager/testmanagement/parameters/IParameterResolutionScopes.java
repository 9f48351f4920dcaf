package com.oblavel.codebeamer.manager.testmanagement.parameters;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Iterator;

/**
 * This interface describes the scopes where test parameters resolution can take
 * place. It can be iterated.
 * 
 */
public interface IParameterResolutionScopes {
	/**
	 * Returns the scopes in the order they should be searched for parameters.
	 */
	Iterator<TrackerItemDto> getScopes(UserDto user);
}
