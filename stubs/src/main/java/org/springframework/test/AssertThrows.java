/*
 * Stand-in for org.springframework.test.AssertThrows of Spring Framework 2.5 (removed in Spring 4):
 * runTest() runs test() and fails unless it throws an exception of the expected class (or a
 * subclass of it).
 */
package org.springframework.test;

import junit.framework.AssertionFailedError;

public abstract class AssertThrows {

	private final Class<? extends Throwable> expectedException;

	public AssertThrows(Class<? extends Throwable> expectedException) {
		this.expectedException = expectedException;
	}

	/** The code that is expected to throw. */
	public abstract void test() throws Exception;

	public void runTest() {
		try {
			test();
		} catch (Exception actual) {
			if (!expectedException.isInstance(actual)) {
				AssertionFailedError error = new AssertionFailedError("Expected [" + expectedException.getName()
						+ "] to be thrown, but [" + actual.getClass().getName() + "] was thrown");
				error.initCause(actual);
				throw error;
			}
			return;
		}
		throw new AssertionFailedError("Expected exception: " + expectedException.getName());
	}
}
