/*
 * Describes one Git ref update from a push, as old and new revision plus the ref name, and derives
 * branch or tag names from the ref through AbstractGitScmProvider.
 */
package com.oblavel.codebeamer.scm;

import com.oblavel.codebeamer.scm.provider.git.AbstractGitScmProvider;

public class GitPushProperty extends PushProperty {

	/** The SHA number when the branch does not exists */
	static final String ZERO_SHA1 = "0000000000000000000000000000000000000000";

	public String ref;

	public GitPushProperty() {
	}

	public GitPushProperty(String oldRevision, String newRevision, String ref) {
		this.oldRevision = oldRevision;
		this.newRevision = newRevision;
		this.ref = ref;
	}

	@Override
	public boolean isNewBranch() {
		return ZERO_SHA1.equals(oldRevision) && getBranch() != null;
	}

	/**
	 * Does not look at oldRevision, so any pushed ref naming a tag counts here.
	 */
	@Override
	public boolean isNewTag() {
		return getTag() != null;
	}

	@Override
	public String getBranch() {
		return AbstractGitScmProvider.getBranchName(ref);
	}

	@Override
	public String getTag() {
		return AbstractGitScmProvider.getTagName(ref);
	}

}
