package com.oblavel.codebeamer.test;

import com.oblavel.codebeamer.persistence.test.AbstractPersistenceTests;

/**
 * Base class for tests that run against the test environment: the application context of
 * {@link AbstractCodeBeamerTests} and the Dao and manager services of
 * {@link AbstractPersistenceTests}, injected into the test.
 */
public abstract class AbstractEnvironmentAwareTests extends AbstractPersistenceTests {
}
