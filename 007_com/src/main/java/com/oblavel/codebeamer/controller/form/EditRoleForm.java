package com.oblavel.codebeamer.controller.form;

import java.util.List;

/**
 * Name and description of a role as edited on the role page; the role page of a group also has the role and group
 * ids, the details, the template role and the checked permissions.
 */
public class EditRoleForm {

	private String name;
	private String description;
	private String details;
	/**
	 * role_id and group_id stay null on the plain role page, which has only name and description.
	 */
	private Integer role_id;
	private Integer group_id;
	/**
	 * Null when no template role is chosen.
	 */
	private Integer templateRoleId;
	/**
	 * Ids of the checked permissions; null until set, as this class gives no empty default.
	 */
	private List<Integer> permission;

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

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public Integer getRole_id() {
		return role_id;
	}

	public void setRole_id(Integer role_id) {
		this.role_id = role_id;
	}

	public Integer getGroup_id() {
		return group_id;
	}

	public void setGroup_id(Integer group_id) {
		this.group_id = group_id;
	}

	public Integer getTemplateRoleId() {
		return templateRoleId;
	}

	public void setTemplateRoleId(Integer templateRoleId) {
		this.templateRoleId = templateRoleId;
	}

	public List<Integer> getPermission() {
		return permission;
	}

	public void setPermission(List<Integer> permission) {
		this.permission = permission;
	}
}
