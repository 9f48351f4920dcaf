package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;
import com.oblavel.codebeamer.scm.ScmSymbol;

/**
 * A submodule of a repository: the repository (sub) that is included in another repository (super) at a path, at a revision of a branch or tag of the super repository.
 */
public class ScmSubmoduleDto implements BaseDto, Cloneable {

	private String name;
	private String url;
	private ScmRepositoryDto superRepository;
	private ScmSymbol superRepositoryBranchOrTag;
	private ScmRepositoryDto subRepository;
	private String path;
	private String revision;

	/**
	 * All fields start null until set.
	 */
	public ScmSubmoduleDto() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public ScmRepositoryDto getSuperRepository() {
		return superRepository;
	}

	public void setSuperRepository(ScmRepositoryDto superRepository) {
		this.superRepository = superRepository;
	}

	public ScmSymbol getSuperRepositoryBranchOrTag() {
		return superRepositoryBranchOrTag;
	}

	public void setSuperRepositoryBranchOrTag(ScmSymbol superRepositoryBranchOrTag) {
		this.superRepositoryBranchOrTag = superRepositoryBranchOrTag;
	}

	public ScmRepositoryDto getSubRepository() {
		return subRepository;
	}

	public void setSubRepository(ScmRepositoryDto subRepository) {
		this.subRepository = subRepository;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getRevision() {
		return revision;
	}

	public void setRevision(String revision) {
		this.revision = revision;
	}

	@Override
	public ScmSubmoduleDto clone() {
		try {
			// The clone is shallow: the copy shares the repository and branch-or-tag objects with
			// this one. Strings are immutable, so sharing them is harmless.
			return (ScmSubmoduleDto) super.clone();
		} catch (CloneNotSupportedException ex) {
			// This cannot happen, because the class implements Cloneable. It is rethrown unchecked
			// so clone() declares no checked exception.
			throw new IllegalStateException(ex);
		}
	}
}
