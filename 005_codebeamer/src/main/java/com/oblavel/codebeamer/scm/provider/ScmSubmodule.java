package com.oblavel.codebeamer.scm.provider;

import com.oblavel.codebeamer.scm.ScmSymbol;

import org.apache.commons.lang.StringUtils;

/**
 * A submodule of a repository, as declared on a branch or tag of its super repository.
 */
public class ScmSubmodule {
	private String name;
	private String path;
	private String url;
	private String revision;
	private boolean local;
	private ScmSymbol superRepositoryBranchOrTag;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * @return the name of the repository the url points to: its last path element without a ".git"
	 *         suffix, e.g. "lib" for "http://host/git/lib.git"; null without url
	 */
	public String getRepositoryName() {
		String repositoryUrl = StringUtils.stripEnd(StringUtils.trimToNull(url), "/");
		if (StringUtils.isEmpty(repositoryUrl)) {
			return null;
		}
		// Cutting after the last '/' or ':' also covers the "git@host:lib.git" form, which has no
		// slash before the name.
		String repositoryName = repositoryUrl.substring(Math.max(repositoryUrl.lastIndexOf('/'), repositoryUrl.lastIndexOf(':')) + 1);
		// A url ending in "/.git" leaves nothing after the suffix is removed, and then null is
		// returned.
		return StringUtils.trimToNull(StringUtils.removeEnd(repositoryName, ".git"));
	}

	/**
	 * @return the commit of the submodule the super repository refers to
	 */
	public String getRevision() {
		return revision;
	}

	public void setRevision(String revision) {
		this.revision = revision;
	}

	/**
	 * @return whether the submodule's repository is managed next to the super repository
	 */
	public boolean isLocal() {
		return local;
	}

	public void setLocal(boolean local) {
		this.local = local;
	}

	public ScmSymbol getSuperRepositoryBranchOrTag() {
		return superRepositoryBranchOrTag;
	}

	public void setSuperRepositoryBranchOrTag(ScmSymbol superRepositoryBranchOrTag) {
		this.superRepositoryBranchOrTag = superRepositoryBranchOrTag;
	}

	@Override
	public String toString() {
		// Unset fields print as "null".
		return name + " [" + path + " -> " + url + "@" + revision + "]";
	}
}
