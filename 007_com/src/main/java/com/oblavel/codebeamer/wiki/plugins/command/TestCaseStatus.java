/*
 * Lists test case status filters by display name, and lookup maps a name back to its constant.
 */
package com.oblavel.codebeamer.wiki.plugins.command;

import org.apache.commons.lang3.StringUtils;

public enum TestCaseStatus {
	ALL("all"),
	ACCEPTED_ONLY("accepted"),
	IN_PROGRESS_ONLY("in progress");

	private final String name;

	TestCaseStatus(final String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Compares names ignoring case, so "Accepted" gives ACCEPTED_ONLY. Null, blank or unmatched
	 * input returns null.
	 */
	public static TestCaseStatus lookup(final String value) {
		TestCaseStatus result = null;
		if (StringUtils.isNotBlank(value)) {
			for (TestCaseStatus item: values()) {
				if (item.getName().equalsIgnoreCase(value)) {
					result = item;
					break;
				}
			}
		}

		return result;
	}
}
