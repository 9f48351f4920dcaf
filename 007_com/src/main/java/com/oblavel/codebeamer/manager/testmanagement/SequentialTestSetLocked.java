/*
 * Checked exception that carries the test-case lock which blocked a sequential test set.
 */
package com.oblavel.codebeamer.manager.testmanagement;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerException;

import org.springframework.context.ApplicationContext;

/**
 * Should be thrown when {@link TestSet#isSequential()} is true, but the TestSet is locked.
 *
 */
public class SequentialTestSetLocked extends CodebeamerException {

	private TestRunConcurrencyManager.TestCaseLock lock;

	public SequentialTestSetLocked(TestRunConcurrencyManager.TestCaseLock lock, UserDto user, ApplicationContext ctx) {
		super();
		this.lock = lock;
		// The lock is initialised with the user and context inside the constructor, before the
		// exception can be thrown, so handlers get a usable lock; a null lock fails here.
		lock.init(user, ctx);
	}

	public TestRunConcurrencyManager.TestCaseLock getLock() {
		return lock;
	}

}
