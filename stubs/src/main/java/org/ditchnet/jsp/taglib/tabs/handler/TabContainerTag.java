/*
 * Stand-in for org.ditchnet.jsp.taglib.tabs.handler.TabContainerTag (the tab container tag of a
 * JSP tabs taglib that no registry serves). Only what controller/scm/ScmRepositoryManagerController
 * calls: the tab selection that the tab container remembers for the browser. The page remembers
 * it in a cookie named after the tab container's id, whose value is the selected tab's id.
 */
package org.ditchnet.jsp.taglib.tabs.handler;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.springframework.web.util.WebUtils;

public class TabContainerTag {

	/** The id of the tab last selected in the tab container with the given id, or null. */
	public static String getSelectedTabId(HttpServletRequest request, String tabContainerId) {
		Cookie cookie = WebUtils.getCookie(request, tabContainerId);
		return (cookie != null ? cookie.getValue() : null);
	}
}
