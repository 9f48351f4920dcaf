/*
 * Sets the inherited forcedEntityType to "FTC" whenever this plugin is constructed.
 */
package com.oblavel.codebeamer.wiki.plugins;

public class BestForumPostsPlugin extends BestContentPlugin {

	public BestForumPostsPlugin() {
		forcedEntityType = "FTC";
	}
}
