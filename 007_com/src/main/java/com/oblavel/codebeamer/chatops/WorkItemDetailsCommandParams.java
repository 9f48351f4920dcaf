/*
 * Holds the options that control WorkItemDetailsCommandExecutor.collectCommandData beyond the work
 * item id. parseParameters sets the id, the two keyword-driven flags and the locale.
 * ignorePermissions and workItemUrlSegment are not set there, so they stay false and null unless
 * another caller sets them.
 */
package com.oblavel.codebeamer.chatops;

import java.util.Locale;

/**
 * Parameters for the 'workitemdetails' command.
 * 
 */
public class WorkItemDetailsCommandParams extends WorkItemIdAwareCommandParams {

	private boolean actionsDisabled;

	private boolean visible;

	/**
	 * When true, the item is loaded without the user and every field permission check is skipped,
	 * though the add-comment button still checks tracker permission.
	 */
	private boolean ignorePermissions;

	/**
	 * When null, collectCommandData falls back to the user's locale, or to the JVM default when
	 * there is no user.
	 */
	private Locale messageLocale;
	
	/**
	 * The path segment used in the title link; a null or blank value falls back to issue.
	 */
	private String workItemUrlSegment;

	public WorkItemDetailsCommandParams() {
		super();
	}

	public WorkItemDetailsCommandParams(SlashCommandRequestData data) {
		super(data);
	}
	
	public boolean isActionsDisabled() {
		return actionsDisabled;
	}

	public void setActionsDisabled(boolean actionsDisabled) {
		this.actionsDisabled = actionsDisabled;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isIgnorePermissions() {
		return ignorePermissions;
	}

	public void setIgnorePermissions(boolean ignorePermissions) {
		this.ignorePermissions = ignorePermissions;
	}

	public Locale getMessageLocale() {
		return messageLocale;
	}

	public void setMessageLocale(Locale messageLocale) {
		this.messageLocale = messageLocale;
	}

	public String getWorkItemUrlSegment() {
		return workItemUrlSegment;
	}

	public void setWorkItemUrlSegment(String workItemUrlSegment) {
		this.workItemUrlSegment = workItemUrlSegment;
	}
}
