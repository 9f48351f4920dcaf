/*
 * Checks getUserProjectIdList for a user from the prepopulated data and the "build_view"
 * permission. A null filter, an empty filter, one known project ID, or that ID plus an unknown one
 * must each give a non-empty list. Only the unknown ID alone must give an empty list.
 * searchManager must be set through setSearchManager before the test runs.
 */
package com.oblavel.codebeamer.manager.search;

import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.test.AbstractPrepopulatedDataTests;

import java.util.List;

/**
 * Performs search tests on prepopulated data
 *
 */
public class SearchManagerTests extends AbstractPrepopulatedDataTests
{

	private SearchManager searchManager;

	/**
	 * Tests retrieving a list of project IDs based on various input strings
	 */
	public void testUserProjecIdList() {

		UserDto aUser = findPopulatedUser();
		String aProjectId = findPopulatedProject().getId().toString();


		PermissionDto perm = Acl.findPermission("build_view");

		List<Integer> result = searchManager.getUserProjectIdList(aUser, perm, null);

		assertFalse(result.isEmpty());

		result = searchManager.getUserProjectIdList(aUser, perm, "");
		assertFalse(result.isEmpty());

		result = searchManager.getUserProjectIdList(aUser, perm, aProjectId);
		assertFalse(result.isEmpty());

		// Builds a comma-separated filter of the real project ID followed by Integer.MAX_VALUE, an
		// ID the prepopulated data is expected not to contain.
		String aListAlsoWithInvalidProject = aProjectId + ',' + Integer.MAX_VALUE;
		result = searchManager.getUserProjectIdList(aUser, perm, aListAlsoWithInvalidProject);
		assertFalse(result.isEmpty());

		result = searchManager.getUserProjectIdList(aUser, perm, Integer.toString(Integer.MAX_VALUE));
		// With only the unknown ID, nothing may match, which shows the filter is applied rather
		// than ignored.
		assertEquals(0, result.size());

	}

	/**
	 * @param aSearchManager the aSearchManager to set
	 */
	public void setSearchManager(SearchManager aSearchManager) {
		this.searchManager = aSearchManager;
	}

}
