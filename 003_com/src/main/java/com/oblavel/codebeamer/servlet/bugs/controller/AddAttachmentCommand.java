/*
 * Carries the form data for attaching a file to a tracker item: the upload fields it inherits,
 * plus item and tracker ids, a description and its markup format, a hotfix flag, an
 * HTML-in-summary flag and comment visibility settings. The visibility sub-form is created with
 * the bean and has only a getter, so bound parameters fill it in place rather than replacing it.
 */
package com.oblavel.codebeamer.servlet.bugs.controller;

import com.oblavel.codebeamer.struts.UploadFileForm;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

public class AddAttachmentCommand extends UploadFileForm {
	
	private String description = null;
	private Integer task_id = null;
	private Integer tracker_id = null;
	private boolean summaryCanContainHtml = false;
	
	// wiki description format
	private String format = "W";
	private boolean hotfix;
	
	private CommentVisibilityForm visibilityForm = new CommentVisibilityForm();

	public boolean isSummaryCanContainHtml() {
		return summaryCanContainHtml;
	}
	public void setSummaryCanContainHtml(boolean summaryCanContainHtml) {
		this.summaryCanContainHtml = summaryCanContainHtml;
	}
	public String getDescription() {
		return description;
	}
	/**
	 * The stored description has leading and trailing whitespace removed, so the argument must not
	 * be null.
	 */
	public void setDescription( String description ) {
		this.description = description.trim();
	}
	public Integer getTask_id() {
		return task_id;
	}
	public void setTask_id( Integer id ) {
		this.task_id = id;
	}
	public Integer getTracker_id() {
		return tracker_id;
	}
	public void setTracker_id( Integer id ) {
		this.tracker_id = id;
	}
	public boolean isHotfix() {
		return hotfix;
	}
	public void setHotfix(boolean hotfix) {
		this.hotfix = hotfix;
	}
	public CommentVisibilityForm getVisibilityForm() {
		return visibilityForm;
	}
	
	public String getFormat() {
		return format;
	}
	
	public void setFormat(String format) {
		this.format = format;
	}
	
	/**
	 * Reflection lists every field, including those inherited from the upload form.
	 */
	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}

}
