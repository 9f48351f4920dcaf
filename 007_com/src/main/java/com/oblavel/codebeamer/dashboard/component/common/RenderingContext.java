package com.oblavel.codebeamer.dashboard.component.common;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.Validate;

/**
 * A wrapper class that aggregates all the required objects that are needed to render a dashboard component.
 * 
 *
 */
public class RenderingContext {

	/** The format to use for generating the exception message when any of the methods' a {@code null} argument is passed to */
	protected static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";
	
	/**
	 * The constructor rejects null for every field, so the getters never return null.
	 */
	private final UserDto user;
	
	private final HttpServletRequest request;
	
	private final WikiPageDto dashboard;
	
	private final LocalizedTextRetriever localizedTextRetriever;
	
	/**
	 * Held by reference, not copied, so changes made through getAttributes() are seen by this
	 * context.
	 */
	private final Map<RenderingContextAttribute, Object> attributes;

	public RenderingContext(
			final UserDto user,
			final HttpServletRequest request,
			final WikiPageDto dashboard,
			final LocalizedTextRetriever localizedTextRetriever,
			final Map<RenderingContextAttribute, Object> attributes) {
		Validate.notNull(user, NULL_MESSAGE_FORMAT, "user");
		Validate.notNull(request, NULL_MESSAGE_FORMAT, "request");
		Validate.notNull(dashboard, NULL_MESSAGE_FORMAT, "dashboard");
		Validate.notNull(localizedTextRetriever, NULL_MESSAGE_FORMAT, "localizedTextRetriever");
		Validate.notNull(attributes, NULL_MESSAGE_FORMAT, "attributes");
		
		this.user = user;
		this.request = request;
		this.dashboard = dashboard;
		this.localizedTextRetriever = localizedTextRetriever;
		this.attributes = attributes;
	}

	public UserDto getUser() {
		return user;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public WikiPageDto getDashboard() {
		return dashboard;
	}

	public LocalizedTextRetriever getLocalizedTextRetriever() {
		return localizedTextRetriever;
	}

	public Object getAttribute(RenderingContextAttribute name) {
		
		return attributes.get(name);
	}
	
	/**	
	 * 	Get the map of attributes
	 * 
	 * 	@return the map of attributes
	 */
	public Map<RenderingContextAttribute, Object> getAttributes() {
		return attributes;
	}

	/**
	 * Get wiki context.
	 * Create the wiki context from other fields when RenderingContextAttribute#WIKI_CONTEXT is not defined.
	 * 
	 * @return wiki context
	 */
	public CodeBeamerWikiContext getWikiContext() {
		
		CodeBeamerWikiContext context;
		
		// A WIKI_CONTEXT value of any other type is ignored and a new context is built instead of
		// failing on the cast.
		if (attributes.containsKey(RenderingContextAttribute.WIKI_CONTEXT) && attributes.get(RenderingContextAttribute.WIKI_CONTEXT) instanceof CodeBeamerWikiContext) {
			
			context = (CodeBeamerWikiContext) attributes.get(RenderingContextAttribute.WIKI_CONTEXT);
			
		} else {

			// Built fresh on every call, so callers of this path do not share one instance.
			context = new CodeBeamerWikiContext(request, dashboard.getProject(), dashboard, user);
		}
		
		return context;
	}

	@Override
	public String toString() {
		return "RenderingContext [user=" + user + ", request=" + request + ", dashboard=" + dashboard
				+ ", localizedTextRetriever=" + localizedTextRetriever + "]";
	}
	
}
