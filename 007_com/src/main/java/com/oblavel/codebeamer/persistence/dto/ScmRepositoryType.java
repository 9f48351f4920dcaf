package com.oblavel.codebeamer.persistence.dto;

/**
 * The kinds of source code repository; the names are the stored type names.
 */
public enum ScmRepositoryType {
	cvs,
	svn,
	hg,
	git,
	perforce,
	synergy,
	external;

	/**
	 * @return the type with the given name, or null for a null or unknown name
	 */
	public static ScmRepositoryType safeValueOf(String name) {
		if (name != null) {
			for (ScmRepositoryType type : values()) {
				// The match is exact and case-sensitive, so "Git" gives null, not the exception
				// valueOf would throw.
				if (type.name().equals(name)) {
					return type;
				}
			}
		}
		return null;
	}
}
