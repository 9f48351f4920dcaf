package com.oblavel.codebeamer.manager.testmanagement.parameters;

import com.oblavel.codebeamer.manager.testmanagement.TestCase;
import com.oblavel.codebeamer.manager.testmanagement.TestRun;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.List;

/**
 * Implementors of this interface is responsible to resolve the description-text
 * of a CB item to Test Parameters.
 * 
 */
public interface ITestParametersResolver<T> {

	/**
	 * A null testCaseParentsToRoot can be given, in which case the parents are looked up instead.
	 */
	TestParameters<T> resolveTestParametersForTestCase(UserDto user, TestRun testRun, TestCase testCase, List<TrackerItemDto> testCaseParentsToRoot);
}
