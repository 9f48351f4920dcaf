/*
 * Asserts that each of the five prepopulated lookups inherited from the base test class returns a
 * non-null object.
 */
package com.oblavel.codebeamer.manager.test;

public class DummyManagerTests extends AbstractManagerTests {

	public void testPopulatedData() {
		assertNotNull(findPopulatedProject());
		assertNotNull(findPopulatedTracker());
		assertNotNull(findPopulatedTrackerItem());
		assertNotNull(findPopulatedUser());
		assertNotNull(findPopulatedProjectWikiPage());
	}
	
}
