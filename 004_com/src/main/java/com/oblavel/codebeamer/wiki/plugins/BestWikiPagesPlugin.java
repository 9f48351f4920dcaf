/*
 * Sets the inherited forcedEntityType to "WIKIPAGE" whenever this plugin is constructed.
 */
package com.oblavel.codebeamer.wiki.plugins;

public class BestWikiPagesPlugin extends BestContentPlugin {

	public BestWikiPagesPlugin() {
		forcedEntityType = "WIKIPAGE";
	}
}
