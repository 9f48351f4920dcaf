package com.oblavel.codebeamer.controller.scm;

import java.util.List;

/**
 * Common settings of the repository browser pages: the repository, the branch or tag browsed,
 * the branches and tags to choose from, and paging (page numbers start at 1).
 */
public class BrowseRepositoryForm {

	private Integer repositoryId;
	private String branchOrTag;
	private List<String> branches;
	private List<String> tags;
	/**
	 * Defaults to the first page of 25 entries. With pages starting at 1, page 3 covers entries 51
	 * to 75.
	 */
	private int pageNumber = 1;
	private int pageSize = 25;

	public Integer getRepositoryId() {
		return repositoryId;
	}

	public void setRepositoryId(Integer repositoryId) {
		this.repositoryId = repositoryId;
	}

	public String getBranchOrTag() {
		return branchOrTag;
	}

	public void setBranchOrTag(String branchOrTag) {
		this.branchOrTag = branchOrTag;
	}

	public List<String> getBranches() {
		return branches;
	}

	public void setBranches(List<String> branches) {
		this.branches = branches;
	}

	public List<String> getTags() {
		return tags;
	}

	public void setTags(List<String> tags) {
		this.tags = tags;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	/**
	 * Any int is accepted, including 0 or negative values.
	 */
	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
}
