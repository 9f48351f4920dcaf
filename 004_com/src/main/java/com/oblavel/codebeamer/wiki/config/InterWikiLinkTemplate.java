package com.oblavel.codebeamer.wiki.config;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/**
 * Template to generate a link in the form [namespace:reference] using the
 * provided information
 */
public class InterWikiLinkTemplate{
	
	/** the technical key of this template, the [namespace:ref] namespace part*/
	private String key;

	/** templatable link URL, contains the reference part of the [namespace:reference] */
	private String link;
	
	/** hover: text block generator */
	private String popup;

	/** link: text block generator */
	private String body;
	
	public InterWikiLinkTemplate(String key, String link, String popup, String body) {
		this.key = key;
		// Blank link, popup and body values are stored as null, so callers test for null, not for
		// empty text.
		this.link = StringUtils.trimToNull(link);
		this.popup = StringUtils.trimToNull(popup);
		this.body = StringUtils.trimToNull(body);
	}
	
	public String getKey() {
		return key;
	}

	public String getLink() {
		return link;
	}
	
	public String getPopup() {
		return popup;
	}

	public String getBody() {
		return body;
	}

	@Override
	public String toString() {
		// Lists every field by reflection, so fields added later show up without changes here.
		return ReflectionToStringBuilder.toString(this);
	}

}
