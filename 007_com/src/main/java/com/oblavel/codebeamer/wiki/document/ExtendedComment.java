package com.oblavel.codebeamer.wiki.document;

import java.io.Serializable;

/**
 * A comment attached to an element of an extended wiki document.
 */
public class ExtendedComment implements Serializable {

	/**
	 * Set only in the constructor; there is no setter.
	 */
	private String text;

	public ExtendedComment(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
