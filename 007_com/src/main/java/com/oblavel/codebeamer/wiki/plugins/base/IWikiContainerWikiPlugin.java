/*
 * Declares which plugin attributes, and whether the body, hold wiki markup.
 */
package com.oblavel.codebeamer.wiki.plugins.base;

import java.util.Collection;

public interface IWikiContainerWikiPlugin {

	Collection<String> getWikiAttributeNames();

	boolean isBodyContainsWiki();

}
