package com.calsanix.jspwiki;

/**
 * Helpers for the page names the wiki engine works with.
 */
public class CodeBeamerUtils {

	/**
	 * Decorates a page name with the user and project it is looked up for, in the form
	 * the providers read back ("userId=1;projectId=2;Name"); without project the project part is left out.
	 */
	public static String decoratePageName(Integer userId, Integer projectId, String pageName) {
		// Example: user 5, project 7 and page "Home" give "userId=5;projectId=7;Home". A null user
		// still writes "userId=null;".
		return "userId=" + userId + ";" + (projectId != null ? "projectId=" + projectId + ";" : "") + pageName;
	}
}
