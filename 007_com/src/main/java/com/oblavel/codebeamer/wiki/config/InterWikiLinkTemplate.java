/*
 * Holds one interwiki template: a key and its link, popup and body texts, with blank texts stored
 * as null. isReference tells whether a text is exactly the key enclosed in double angle brackets.
 */
package com.oblavel.codebeamer.wiki.config;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;

public class InterWikiLinkTemplate  {
	private String key;
	private String link;
	private String popup;
	private String body;

	public InterWikiLinkTemplate(String key, String link, String popup, String body) {
		this.key = key;
		this.link = StringUtils.trimToNull(link);
		this.popup = StringUtils.trimToNull(popup);
		this.body = StringUtils.trimToNull(body);
	}

	public String getKey() {
		return this.key;
	}

	public String getLink() {
		return this.link;
	}

	public String getPopup() {
		return this.popup;
	}

	public String getBody() {
		return this.body;
	}

	/**
	 * For key "doc", "<<doc>>" matches while "<< doc>>" does not; a null key never matches.
	 */
	public boolean isReference(String text) {
		return (text!=null && text.startsWith("<<") && text.endsWith(">>") && text.substring(2, text.length()-2).equals(this.key));
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}
}
