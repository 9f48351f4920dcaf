package com.oblavel.codebeamer.controller.form;

/**
 * Parameters of the list of a user's tracker items: whose items (user_id), in which project or
 * working set, which fields are shown (comma separated field ids), which items (show flags and
 * filter), and the view used.
 */
public class UserIssuesCommand {

	/**
	 * The bean property names come from the accessors (user_id, proj_id, workingset_id), so
	 * renaming an accessor renames the property.
	 */
	private Integer user_id;
	private Integer proj_id;
	private Integer workingset_id;
	/**
	 * Comma separated field ids as one string; nothing here splits or checks it.
	 */
	private String fields;
	private String show;
	/**
	 * A primitive int, so it is 0 when never set, unlike the Integer fields, which stay null.
	 */
	private int filter;
	// only items the user is directly assigned to / owns
	private boolean directly;
	// configuration items instead of work items
	private boolean cmdb;
	private Integer viewId;

	public Integer getUser_id() {
		return user_id;
	}

	public void setUser_id(Integer user_id) {
		this.user_id = user_id;
	}

	public Integer getProj_id() {
		return proj_id;
	}

	public void setProj_id(Integer proj_id) {
		this.proj_id = proj_id;
	}

	public Integer getWorkingset_id() {
		return workingset_id;
	}

	public void setWorkingset_id(Integer workingset_id) {
		this.workingset_id = workingset_id;
	}

	public String getFields() {
		return fields;
	}

	public void setFields(String fields) {
		this.fields = fields;
	}

	public String getShow() {
		return show;
	}

	public void setShow(String show) {
		this.show = show;
	}

	public int getFilter() {
		return filter;
	}

	public void setFilter(int filter) {
		this.filter = filter;
	}

	public boolean isDirectly() {
		return directly;
	}

	public void setDirectly(boolean directly) {
		this.directly = directly;
	}

	public boolean isCmdb() {
		return cmdb;
	}

	public void setCmdb(boolean cmdb) {
		this.cmdb = cmdb;
	}

	public Integer getViewId() {
		return viewId;
	}

	public void setViewId(Integer viewId) {
		this.viewId = viewId;
	}
}
