package com.oblavel.codebeamer.controller.form;

import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.ArrayList;
import java.util.List;

/**
 * Form to create or edit a working set (a named selection of projects).
 */
public class WorkingSetForm {

	private Integer workingSetId;
	private String name;
	private String description;
	private String descriptionFormat;
	// filter text for the available projects
	private String filter;
	// ids of the selected projects
	private List<Integer> selectedItemId = new ArrayList<Integer>();
	/**
	 * Only held here; nothing in this form reads it.
	 */
	private UserDto user;

	public Integer getWorkingSetId() {
		return workingSetId;
	}

	public void setWorkingSetId(Integer workingSetId) {
		this.workingSetId = workingSetId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescriptionFormat() {
		return descriptionFormat;
	}

	public void setDescriptionFormat(String descriptionFormat) {
		this.descriptionFormat = descriptionFormat;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	/**
	 * Starts as an empty list, so it is not null unless setSelectedItemId was given null. The list
	 * itself is returned, not a copy.
	 */
	public List<Integer> getSelectedItemId() {
		return selectedItemId;
	}

	/**
	 * Replaces the list as given; a null argument makes getSelectedItemId return null.
	 */
	public void setSelectedItemId(List<Integer> selectedItemId) {
		this.selectedItemId = selectedItemId;
	}

	public UserDto getUser() {
		return user;
	}

	public void setUser(UserDto user) {
		this.user = user;
	}
}
