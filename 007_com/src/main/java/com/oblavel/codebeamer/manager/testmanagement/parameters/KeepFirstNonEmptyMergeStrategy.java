package com.oblavel.codebeamer.manager.testmanagement.parameters;

/** Simple-merge strategy: Keep the first table and only if that is empty then use the second. */
public class KeepFirstNonEmptyMergeStrategy<T> implements ITestParameterMergeStrategy<T> {

	@Override
	public TestParameters<T> mergeTestParameters(TestParameters<T> original, TestParameters<T> joined) {
		// An empty original yields the joined table as it is, even when that is null or empty as
		// well.
		return (original == null || original.isEmpty()) ? joined : original;
	}
}
