package com.oblavel.codebeamer.manager.testmanagement.parameters;

/**
 * Combines the parameter tables found at different scopes into one table.
 */
public interface ITestParameterMergeStrategy<T> {

	/**
	 * Strategy to merge two list of parameters (Exceltables as lists of rows in columns).
	 *
	 * @param left
	 *            Preferred testparameter table. If {@code left} is {@code null} or empty-> keep {@code right}
	 * @param right
	 *            other testparameter table
	 * @return new instance with the table values according to the merging strategy
	 */
	TestParameters<T> mergeTestParameters(TestParameters<T> left, TestParameters<T> right);
}
