package com.oblavel.codebeamer.manager.testmanagement;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;

import java.util.List;

/**
 * Common interface for {@link TestRun} and {@link TestSet}..
 */
public interface ITestContainer {
	
	/**
	 * Returns the underlying {@link TrackerItemDto}s. These are either TestCases or TestSets. The underlying objects may differ for {@link VirtualTestSet} and {@link TestSet}
	 * @return
	 */
	List<TrackerItemDto> getTestCasesOrSets();	
	
	/**
	 * Get all the TestCases from this container.
	 * Gets the TestCases from the underlying items. If the TestCase is a Set, then load recursively to make them flat.
	 * Therefore this method always return only returns TestCases, the TestSets later will be flattened and replaced by their TestCases.
	 * TestSet resolving is done in {@link AbstractTestContainer#getContainedItems(boolean)}
	 */
	List<TrackerItemDto> getTestCases();

}
