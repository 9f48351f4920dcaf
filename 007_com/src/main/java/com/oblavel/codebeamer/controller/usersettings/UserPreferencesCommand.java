/*
 * Form-backing bean for the user preferences page. On GET the controller fills it from stored
 * settings. On POST, Spring binds the submitted request parameters into it and the controller
 * reads it back. Boolean fields are false unless set, and releaseView stays null when nothing
 * assigns it.
 */
package com.oblavel.codebeamer.controller.usersettings;

public class UserPreferencesCommand {
	/**
	 * True when new windows should open in a new browser tab. The controller maps this to and from
	 * the "_blank" window target.
	 */
	private boolean browserTabOpeningSupported;
	private boolean alwaysDisplayContextMenuIcons;
	private boolean doubleClickEditOnDocView;
	private boolean doubleClickEditOnWikiSection;
	private boolean openPlannerProductBacklog;
	/**
	 * Free text on the form. On save the controller passes it through ReleaseViewType.lookup, and
	 * a blank or unknown value is stored as RELEASE_DASHBOARD.
	 */
	private String releaseView;
	private boolean expandDefaultViewsSection;

	public boolean isBrowserTabOpeningSupported() {
		return browserTabOpeningSupported;
	}

	public void setBrowserTabOpeningSupported(boolean browserTabOpeningSupported) {
		this.browserTabOpeningSupported = browserTabOpeningSupported;
	}

	public boolean isAlwaysDisplayContextMenuIcons() {
		return alwaysDisplayContextMenuIcons;
	}

	public void setAlwaysDisplayContextMenuIcons(boolean alwaysDisplayContextMenuIcons) {
		this.alwaysDisplayContextMenuIcons = alwaysDisplayContextMenuIcons;
	}

	public boolean isOpenPlannerProductBacklog() {
		return openPlannerProductBacklog;
	}

	public void setOpenPlannerProductBacklog(boolean openPlannerProductBacklog) {
		this.openPlannerProductBacklog = openPlannerProductBacklog;
	}

	public boolean isDoubleClickEditOnDocView() {
		return doubleClickEditOnDocView;
	}

	public void setDoubleClickEditOnDocView(boolean doubleClickEditOnDocView) {
		this.doubleClickEditOnDocView = doubleClickEditOnDocView;
	}

	public boolean isDoubleClickEditOnWikiSection() {
		return doubleClickEditOnWikiSection;
	}

	public void setDoubleClickEditOnWikiSection(boolean doubleClickEditOnWikiSection) {
		this.doubleClickEditOnWikiSection = doubleClickEditOnWikiSection;
	}

	public boolean isExpandDefaultViewsSection() {
		return expandDefaultViewsSection;
	}

	public void setExpandDefaultViewsSection(boolean expandDefaultViewsSection) {
		this.expandDefaultViewsSection = expandDefaultViewsSection;
	}

	public String getReleaseView() {
		return releaseView;
	}

	public void setReleaseView(String releaseView) {
		this.releaseView = releaseView;
	}
	
}
