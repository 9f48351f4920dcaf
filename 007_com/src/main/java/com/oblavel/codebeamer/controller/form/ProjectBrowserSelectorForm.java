package com.oblavel.codebeamer.controller.form;

/**
 * Filter of the project browser: search pattern, category, whether all projects (not only the
 * user's) or only public ones are shown, and the working set selector chosen.
 */
public class ProjectBrowserSelectorForm {

	/**
	 * Used as given; this class does not trim or escape it.
	 */
	private String searchPattern;
	private String category;
	/**
	 * Both flags are primitives and default to false, so by default only the user's projects are
	 * shown, public or not.
	 */
	private boolean displayAllProjects;
	private boolean onlyPublic;
	/**
	 * The chosen working set selector, or null when none was chosen.
	 */
	private String activatedSelector;

	public String getSearchPattern() {
		return searchPattern;
	}

	public void setSearchPattern(String searchPattern) {
		this.searchPattern = searchPattern;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public boolean isDisplayAllProjects() {
		return displayAllProjects;
	}

	public void setDisplayAllProjects(boolean displayAllProjects) {
		this.displayAllProjects = displayAllProjects;
	}

	public boolean isOnlyPublic() {
		return onlyPublic;
	}

	public void setOnlyPublic(boolean onlyPublic) {
		this.onlyPublic = onlyPublic;
	}

	public String getActivatedSelector() {
		return activatedSelector;
	}

	public void setActivatedSelector(String activatedSelector) {
		this.activatedSelector = activatedSelector;
	}
}
