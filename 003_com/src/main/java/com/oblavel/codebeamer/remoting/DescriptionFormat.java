package com.oblavel.codebeamer.remoting;

/**
 * The plain-text format is the empty string, not null.
 */
public interface DescriptionFormat {
	
	String PLAIN_TEXT = "";
	
	String HTML = "H";
	
	String WIKI = "W";

}
