package com.oblavel.codebeamer.controller.admin;

import java.util.Set;

/**
 * The languages (locale names) offered to the users.
 */
public class AvailableLanguagesCommand {

	/**
	 * Null until set; this class creates no empty default set.
	 */
	private Set<String> languages;

	public Set<String> getLanguages() {
		return languages;
	}

	public void setLanguages(Set<String> languages) {
		this.languages = languages;
	}
}
