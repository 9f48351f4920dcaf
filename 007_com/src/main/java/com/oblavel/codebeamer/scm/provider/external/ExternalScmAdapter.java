/*
 * Marks the external SCM adapter as distributed, and passes authorization straight to the
 * distributed base class without changing it.
 */
package com.oblavel.codebeamer.scm.provider.external;

import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.scm.chain.AbstractDistributedScmAdapter;

/**
 * The default implementation of the decentralised SCM adapter.
 */
public class ExternalScmAdapter extends AbstractDistributedScmAdapter {

	/** Return true. */
	@Override
	protected boolean isDistributed() {
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public String authorize(ScmRepositoryDto repository, UserDto user) {
		return super.authorize(repository, user);
	}

}
