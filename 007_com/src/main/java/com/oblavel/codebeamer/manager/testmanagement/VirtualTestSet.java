/*
 * A test set that is not backed by a tracker item (the parent gets null) and simply holds a list
 * of test cases given by the caller. It always reports itself as non-sequential, with zero average
 * runtime and no possible configurations or releases.
 */
package com.oblavel.codebeamer.manager.testmanagement;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.springframework.context.ApplicationContext;

/**
 * A virtual test set represents a virtual container for testcases.
 *
 */
public class VirtualTestSet extends AbstractTestSet
{
	private List<TrackerItemDto> testCases = new ArrayList<TrackerItemDto>();

	public VirtualTestSet(final TrackerItemDto testCase, final UserDto user, ApplicationContext ctx)
	{
		this(Arrays.asList(testCase), user, ctx);
	}

	public VirtualTestSet(final List<TrackerItemDto> testCases, final UserDto user, ApplicationContext ctx)
	{
		super(null, user, ctx);
		// Copies the given cases into this set's own list, so later changes to the caller's list
		// do not show here.
		this.testCases.addAll(testCases);
	}

	@Override
	public Boolean isSequential()
	{
		return Boolean.FALSE;
	}

	@Override
	public long getAverageRuntime()
	{
		return 0L;
	}

	@Override
	public List<TrackerItemDto> getPossibleTestConfigurations()
	{
		return Collections.emptyList();
	}

	@Override
	public List<TrackerItemDto> getPossibleReleases()
	{
		return Collections.emptyList();
	}

	@Override
	public List<TrackerItemDto> getTestCasesOrSets()
	{
		// Returns the same live list as getTestCases, so a change made through either is seen by
		// both.
		return testCases;
	}

	@Override
	public List<TrackerItemDto> getTestCases()
	{
		return testCases;
	}

	@Override
	public void setTestCases(List<TrackerItemDto> testCases)
	{
		// Stores the caller's list directly, unlike the constructor, which copies.
		this.testCases = testCases;
	}
}
