package com.oblavel.codebeamer.wiki.hook;

import java.util.List;

/**
 * An attribute container interface to implement in order to provide information (attribute names and values) about the wiki-markup
 * it contains in some of its attributes.
 *
 */
public interface IWikiAttributeContainer {
	/**
	 * Lists the attributes of this container that hold wiki markup.
	 */
	List<IWikiAttribute> getWikiAttributes();
}
