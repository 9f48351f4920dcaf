/*
 * Holds the CTI search form state: phone and filter inputs, the users found, and doSearch, whose
 * mere presence switches searching from phone to filter. reset clears only doSearch, leaving the
 * inputs and the found users in place.
 */
package com.oblavel.codebeamer.cti.controllers;

import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

public class CTIControllerCommand {

	private String phone;
	private String filter;

	private List users;

	private String doSearch;

	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getFilter() {
		return filter;
	}
	public void setFilter(String filter) {
		this.filter = filter;
	}
	public List getUsers() {
		return users;
	}
	public void setUsers(List users) {
		this.users = users;
	}
	public void setDoSearch(String doSearch) {
		this.doSearch = doSearch;
	}
	public boolean isSearchByPhone() {
		// Any non-null doSearch, even an empty string, means filter search.
		return doSearch==null;
	}
	public boolean isSearchByFilter() {
		return !isSearchByPhone();
	}
	public void reset() {
		doSearch = null;
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}
}
