package com.oblavel.codebeamer.controller.scm;

/**
 * Settings of the repository file browser: the path browsed.
 */
public class BrowseFilesForm extends BrowseRepositoryForm {

	/**
	 * Null until bound; the path is kept as given.
	 */
	private String path;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
