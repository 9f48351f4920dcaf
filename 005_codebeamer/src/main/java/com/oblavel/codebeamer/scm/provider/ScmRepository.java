/*
 * Pairs a provider repository with a local path; equality and hashing both go through toString,
 * which joins the lowercased provider name and the provider repository's own string with a colon.
 */
package com.oblavel.codebeamer.scm.provider;

/**
 * Extensible SCM repository for the SCM providers.
 *
 * @param <T> The type of the {@link ScmProviderRepository} part.
 */
public class ScmRepository<T extends ScmProviderRepository> {
	private T providerRepository;
	private String localPath;

	public ScmRepository(T providerRepository) {
		this.providerRepository = providerRepository;
		if (providerRepository != null) {
			// The local path starts as the provider repository's string form and stays null when
			// none is given.
			this.localPath = providerRepository.toString();
		}
	}

	public String getProvider() {
		return providerRepository.getProvider().toLowerCase();
	}

	public T getProviderRepository() {
		return providerRepository;
	}

	@Override
	public boolean equals(Object object) {
		// Compares string forms only, so a null argument is checked against "".
		return this.toString().equals(object == null ? "" : object.toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public String toString() {
		return getProvider() + ":" + providerRepository.toString();
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public String getLocalPath() {
		return localPath;
	}
}
