package com.oblavel.codebeamer.wiki.plugins.googlemaps;

/**
 * An interface that can create JavaScript representation of an object.
 */
public interface JavascriptObject {
	/**
	 * Returns the JavaScript source for this object as a string.
	 */
	String createJavaScript();
}
