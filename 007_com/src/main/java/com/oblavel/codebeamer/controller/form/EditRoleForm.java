package com.oblavel.codebeamer.controller.form;

/**
 * Name and description of a role as edited on the role page.
 */
public class EditRoleForm {

	private String name;
	private String description;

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
}
