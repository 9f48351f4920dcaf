package com.oblavel.codebeamer.manager.test;

import com.oblavel.codebeamer.test.AbstractPrepopulatedDataTests;

/**
 * All manager tests should extend this.
 */
public abstract class AbstractManagerTests extends AbstractPrepopulatedDataTests {

	// intentionally left empty
	
}
