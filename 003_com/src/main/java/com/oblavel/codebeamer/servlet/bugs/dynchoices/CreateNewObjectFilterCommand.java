package com.oblavel.codebeamer.servlet.bugs.dynchoices;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/**
 * Command bean for the filter wizard
 */
public class CreateNewObjectFilterCommand {
	/**
	 * Current selected path of the filtering wizard
	 */
	private String selectedPath = "";
	
	/**
	 * Previously selected wizard path
	 */
	private String previousPath = "";
	
	/**
	 * A filter may not be available: check if its set!
	 */
	private Object filter = null;
	
	/**
	 * The association-type the filter to be added
	 */
	private Integer assocTypeId = null;

	public String getSelectedPath() {
		return selectedPath;
	}

	public void setSelectedPath(String selectedPath) {
		this.selectedPath = selectedPath;
	}

	public String getPreviousPath() {
		return previousPath;
	}

	public void setPreviousPath(String previousPath) {
		this.previousPath = previousPath;
	}
	
	/**
	 * Throws a NullPointerException if previousPath was set to null; a null selectedPath only
	 * counts as a change.
	 */
	public boolean isPathChanged() {
		return ! previousPath.equals(selectedPath);
	}

	public Object getFilter() {
		return filter;
	}

	public void setFilter(Object filter) {
		this.filter = filter;
	}

	public Integer getAssocTypeId() {
		return assocTypeId;
	}

	public void setAssocTypeId(Integer assocTypeId) {
		this.assocTypeId = assocTypeId;
	}

	/**
	 * Lists every field by reflection, including the filter bean, so the output is only as cheap
	 * as that bean's own toString.
	 */
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}
}
