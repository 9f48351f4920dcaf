package com.oblavel.codebeamer.controller.rest.v2.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * One page of users found by a search: page number (starting at 1), page size, total number of
 * matches and the users of the page.
 */
@Schema(name = "UserSearchResult")
public class UserSearchResultModel {

	@Schema(description = "Number of the page")
	private Integer page;

	@Schema(description = "Size of the page")
	private Integer pageSize;

	@Schema(description = "Total number of users found")
	private Integer total;

	/**
	 * The list property is named users, not items as in the tracker item search result, so clients
	 * read a different JSON key. All fields stay null until set.
	 */
	@Schema(description = "Users of the page")
	private List<UserModel> users;

	public Integer getPage() {
		return page;
	}

	public void setPage(Integer page) {
		this.page = page;
	}

	public Integer getPageSize() {
		return pageSize;
	}

	public void setPageSize(Integer pageSize) {
		this.pageSize = pageSize;
	}

	public Integer getTotal() {
		return total;
	}

	public void setTotal(Integer total) {
		this.total = total;
	}

	public List<UserModel> getUsers() {
		return users;
	}

	public void setUsers(List<UserModel> users) {
		this.users = users;
	}
}
