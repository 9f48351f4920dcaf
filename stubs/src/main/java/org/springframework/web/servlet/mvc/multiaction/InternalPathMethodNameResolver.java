/*
 * Stand-in for org.springframework.web.servlet.mvc.multiaction.InternalPathMethodNameResolver of
 * Spring Framework 3.2 (removed in Spring 5), MultiActionController's default resolver: the method
 * name is the last segment of the request's path without its extension, e.g.
 * "/proj/wiki/deleteWikiPage.spr" -> "deleteWikiPage".
 */
package org.springframework.web.servlet.mvc.multiaction;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.util.UrlPathHelper;

/**
 * No settable prefix or suffix, unlike Spring 3.2.
 */
public class InternalPathMethodNameResolver implements MethodNameResolver {

	private final UrlPathHelper urlPathHelper = new UrlPathHelper();

	@Override
	public String getHandlerMethodName(HttpServletRequest request) {
		String path = this.urlPathHelper.getLookupPathForRequest(request);
		String name = path.substring(path.lastIndexOf('/') + 1);
		int semicolon = name.indexOf(';');
		if (semicolon != -1) {
			name = name.substring(0, semicolon);
		}
		int dot = name.lastIndexOf('.');
		if (dot != -1) {
			name = name.substring(0, dot);
		}
		return name.isEmpty() ? null : name;
	}
}
