/*
 * Stand-in for org.springframework.web.servlet.mvc.multiaction.MethodNameResolver of Spring
 * Framework 3.2 (removed in Spring 5): picks the MultiActionController method for a request.
 */
package org.springframework.web.servlet.mvc.multiaction;

import javax.servlet.http.HttpServletRequest;

/**
 * Spring 3.2's resolvers throw rather than return null.
 */
public interface MethodNameResolver {

	/** The name of the handler method for the request, or null if there is none. */
	String getHandlerMethodName(HttpServletRequest request);
}
