/*
 * Keys for the extra attributes a RenderingContext carries, each with a string form returned by
 * getName(). Contexts store and look up values by the constants themselves.
 */
package com.oblavel.codebeamer.dashboard.component.common;

/**
 * Keys of the custom attributes stored in a {@link RenderingContext}.
 * 
 */
public enum RenderingContextAttribute {

	INCREMENTAL_RENDER_ATTRIBUTE("incrementalRender"),
	
	FORBIDDEN_FIELDS("forbiddenFields"),

	CACHED_CONTENT_ALLOWED("cachedContentAllowed"),

	/**
	 * getWikiContext uses this value only if it is a CodeBeamerWikiContext and otherwise builds a
	 * new one.
	 */
	WIKI_CONTEXT("wikiContext"),
	
	NO_MANDATORY_INDICATOR("noMandatoryIndicator"),
	
	SKIP_DEFAULT_PROJECT_ID("skipDefaultProjectId"),

	GROUPED_RENDERING_MODE("groupedRenderingMode"),
	
	PREVIEW("preview"),

	SKIP_ATTRIBUTE_COMPATIBILITY_TEST("skipAttributeCompatibilityTest"),

	NEW_WIDGET("newWidget");

	private String name;
	
	private RenderingContextAttribute(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}

}
