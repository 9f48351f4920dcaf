/*
 * Command for editing a linked repository. It adds connection settings (URL, user, password,
 * source package, tag) and a commit-needs-role flag to the base properties. readFromRepository
 * copies these from a non-null entity. saveToRepository always writes the role flag back, but
 * writes the connection settings only when the command's own repository can be managed.
 */
package com.oblavel.codebeamer.controller.scm;

import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;

/**
 * Available properties when editing a linked/non-managed repository
 *
 */
public class ExternalRepositoryPropertiesCommand extends RepositoryPropertiesCommand {

	private String repositoryUrl;
	private String user;
	private String password;
	private String sourcePackage;
	private boolean commitNeedsRole;

	@Override
	public void readFromRepository( final ScmRepositoryDto source ) {
		// The base properties are copied first; a null source is passed to the base class before
		// the null check here.
		super.readFromRepository(source);
		if (source!=null) {
			setUser(source.getUser());
			setPassword(source.getPassword());
			setSourcePackage(source.getSourcePackage());
			setRepositoryUrl(getRepositoryUrlFromRepository(source));
			setCommitNeedsRole(source.isCommitNeedsRole());
			setTag(source.getTag());
		}
	}

	@Override
	public void saveToRepository(final ScmRepositoryDto target) {
		// The base fields are written first, then the fields of this subclass.
		super.saveToRepository(target);
		if (target!=null) {
			// The manage check below reads the command's repository field, not target, so
			// setRepository must run before this call, as the POST handler does.
			target.setCommitNeedsRole(isCommitNeedsRole());

			/* connection settings are only written back for manageable repositories */
			if (repository.isPossibleToManage()) {
				target.setRepositoryURL(repositoryUrl);
				target.setTag(getTag());
				target.setSourcePackage(getSourcePackage());
				target.setPassword(getPassword());
				target.setUser(getUser());
			}
		}
	}

	@Override
	public String getRepositoryUrl() {
		return repositoryUrl;
	}

	@Override
	public void setRepositoryUrl(String repositoryUrl) {
		this.repositoryUrl = repositoryUrl;
	}

	@Override
	public void setUser(String user) {
		this.user = user;
	}

	@Override
	public String getUser() {
		return user;
	}

	@Override
	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public String getPassword() {
		return password;
	}

	public void setSourcePackage(String sourcePackage) {
		this.sourcePackage = sourcePackage;
	}

	public String getSourcePackage() {
		return sourcePackage;
	}

	@Override
	public void setCommitNeedsRole(boolean commitNeedsRole) {
		this.commitNeedsRole = commitNeedsRole;
	}

	@Override
	public boolean isCommitNeedsRole() {
		return this.commitNeedsRole;
	}

}
