/*
 * Read and write access to one attribute's wiki-markup value.
 */
package com.oblavel.codebeamer.wiki.hook;

public interface IWikiAttribute {

	String getWikiAttributeValue();

	void setWikiAttributeValue(String wiki);
}
