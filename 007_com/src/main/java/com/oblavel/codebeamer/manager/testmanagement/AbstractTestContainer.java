package com.oblavel.codebeamer.manager.testmanagement;

import com.google.common.base.Predicate;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.ApplicationContext;

/**
 * Common codes used by TestRun and TestSet.
 *
 */
public abstract class AbstractTestContainer implements ITestContainer {

	protected UserDto user;

	protected ApplicationContext ctx;

	/**
	 * Initialized lazily.
	 */
	private TestSetExpander testSetExpander = null;

	/**
	 * Only subclasses should call this. 
	 * @param user
	 * @param ctx
	 */
	public AbstractTestContainer(UserDto user, ApplicationContext ctx) {
		super();
		this.user = user;
		this.ctx = ctx;

	}
	
	/**
	 * Returns a list of the underlying {@link TrackerItemDto}s. These are either TestCases or TestSets. The underlying objects may differ for {@link VirtualTestSet} and {@link TestSet}
	 * @return
	 */
	@Override
	public abstract List<TrackerItemDto> getTestCasesOrSets();

	/**
	 * Get all the TestCases from this container.
	 * Gets the TestCases from the underlying items. If the TestCase is a Set, then load recursively to make them flat.
	 * Therefore this method always return only returns TestCases, the TestSets later will be flattened and replaced by their TestCases- 
	 */
	@Override
	public List<TrackerItemDto> getTestCases() {
		return getContainedItems(true);	
	}

	/**
	 * Returns the contained items.
	 * When expandTestSets is true, then the result contains only {@link TestCase}s (direct or indirect from a set), otherwise 
	 * it could contain {@link TestSet}s too.
	 * 
	 * @return
	 */
	protected final List<TrackerItemDto> getContainedItems(boolean expandTestSets) {
		
		// The returned list comes straight from getTestCasesOrSets(), so with expandTestSets false
		// the caller gets that same list, which may hold TestSets as well as TestCases.
		final List<TrackerItemDto> referredTestCasesOrTestSets = getTestCasesOrSets();
		if (!expandTestSets) {
			return referredTestCasesOrTestSets;
		}

		// false means nested sets are expanded all the way down, not just the top level, so the
		// result holds only TestCases.
		final List<TrackerItemDto> referredTestCases = expandTestSets(referredTestCasesOrTestSets, false);

		return referredTestCases;
	}

	/**
	 * Built on first use from the user and ctx given at construction. It is not synchronized, so
	 * two threads calling this at once may each create their own expander.
	 */
	protected TestSetExpander getTestSetExpander() {
		if (testSetExpander == null) {
			testSetExpander = new TestSetExpander(user, ctx);
		}
		return testSetExpander;
	}
	
	/*
	 * Convenience method.
	 * @see com.oblavel.codebeamer.manager.testmanagement.TestSetExpander#expandTestSets(java.util.List, boolean)
	 */
	public final List<TrackerItemDto> expandTestSets(List<TrackerItemDto> issues, boolean expandOnlyTop) {
		return getTestSetExpander().expandTestSets(issues, expandOnlyTop);
	}
	
	
	public RunnableAndInactiveTestCases getInactiveTestCases(boolean runOnlyAcceptedTestCases) {
		return getInactiveTestCases(this, runOnlyAcceptedTestCases);
	}
	
	/**
	 * Result holder for getInactiveTestCases. Each test case lands in exactly one of the two
	 * lists, so getNoOfTestCases() equals the size of the flattened test case list.
	 */
	public static class RunnableAndInactiveTestCases {
		public List<TrackerItemDto> runnable = new ArrayList<TrackerItemDto>();
		public List<TrackerItemDto> inactive = new ArrayList<TrackerItemDto>();
		
		public int getNoOfRunnableTestCases() {
			return runnable.size();
		}
		
		public int getNoOfInactiveTestCases() {
			return inactive.size();
		}
		public int getNoOfTestCases() {
			return getNoOfRunnableTestCases() + getNoOfInactiveTestCases();
		}
		@Override
		public String toString() {
			return "RunnableAndInactiveTestCases[runnable=#" + getNoOfRunnableTestCases() + ", inactive=#" + getNoOfInactiveTestCases() + "]";
		}
		
	}
	
	/**
	 * Splits the test cases of the container ({@link ITestContainer#getTestCases()}) into runnable and inactive ones.
	 * 
	 * @param testContainer
	 * @param runOnlyAcceptedTestCases
	 * @return
	 */
	public static RunnableAndInactiveTestCases getInactiveTestCases(ITestContainer testContainer, boolean runOnlyAcceptedTestCases) {
		// The second argument is always true here. Only runOnlyAcceptedTestCases comes from the
		// caller.
		Predicate<TrackerItemDto> runnablePredicate = TestRun.getRunnablePredicate(runOnlyAcceptedTestCases, true);
		
		List<TrackerItemDto> testCases = testContainer.getTestCases();
		RunnableAndInactiveTestCases result = new RunnableAndInactiveTestCases();

		// Input order is kept in both lists. A test case that appears twice in the container is
		// counted twice.
		for (TrackerItemDto item : testCases) {
			boolean runnable = runnablePredicate.apply(item);
			
			if (runnable) {
				result.runnable.add(item);
			} else {
				result.inactive.add(item);
			}
		}

		return result;
	}


}
