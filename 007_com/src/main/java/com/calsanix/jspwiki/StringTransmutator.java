package com.calsanix.jspwiki;

/**
 * A hook the markup parser calls with a piece of the markup (a link, a plugin call...);
 * it returns the text to use in its place.
 */
public interface StringTransmutator {
	/**
	 * Mutators run in list order, and each one gets the previous one's result.
	 */
	String mutate(WikiContext context, String source);
}
