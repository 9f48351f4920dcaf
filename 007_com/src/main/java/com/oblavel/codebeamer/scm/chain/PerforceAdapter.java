package com.oblavel.codebeamer.scm.chain;

/**
 * Scm Adapter for Perforce
 */
public class PerforceAdapter extends AbstractScmAdapter {

	@Override
	protected boolean isDistributed() {
		// Perforce is treated as a centralized system.
		return false;
	}

}
