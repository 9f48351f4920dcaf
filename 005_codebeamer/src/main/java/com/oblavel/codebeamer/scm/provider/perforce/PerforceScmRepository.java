/*
 * Wraps a Perforce provider repository and carries the character encoding that
 * PerforceSCMController copies from the repository settings.
 */
package com.oblavel.codebeamer.scm.provider.perforce;

import com.oblavel.codebeamer.scm.provider.ScmRepository;

public class PerforceScmRepository extends ScmRepository<PerforceScmProviderRepository> {

	private String encoding;

	public PerforceScmRepository(PerforceScmProviderRepository providerRepository) {
		super(providerRepository);
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
}
