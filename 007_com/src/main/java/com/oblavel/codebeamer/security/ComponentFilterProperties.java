package com.oblavel.codebeamer.security;

/**
 * Container of a component's filter configuration read from <code>urlSecurityFilter.xml</code>:
 * the URLs of the component and the page shown instead when the license does not cover it.
 */
public class ComponentFilterProperties {

	/**
	 * the id of the component, as the license names it
	 */
	private String id;

	/**
	 * the Ant path pattern of the component's URLs
	 */
	private String urlPattern;

	/**
	 * the view shown instead of the component
	 */
	private String viewName;

	/**
	 * the content of the page shown instead of the component
	 */
	private String body;

	/**
	 * All properties are null until the configuration reader sets them.
	 */
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUrlPattern() {
		return urlPattern;
	}

	public void setUrlPattern(String urlPattern) {
		this.urlPattern = urlPattern;
	}

	public String getViewName() {
		return viewName;
	}

	public void setViewName(String viewName) {
		this.viewName = viewName;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}
}
