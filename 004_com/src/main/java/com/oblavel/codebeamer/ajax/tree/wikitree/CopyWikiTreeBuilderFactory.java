/*
 * Supplies wiki tree builders for the tree type "CopyWikiTree": each one is made by the parent
 * factory, then has linked pages turned off, so only child pages and attachments are listed.
 */
package com.oblavel.codebeamer.ajax.tree.wikitree;

import javax.servlet.http.HttpServletRequest;

public class CopyWikiTreeBuilderFactory extends WikiTreeBuilderFactory {

	@Override
	public String getType() {
		return "CopyWikiTree";
	}

	@Override
	public WikiTreeBuilder createTreeBuilder(HttpServletRequest request) {
		WikiTreeBuilder wikiTreeBuilder = super.createTreeBuilder(request);

		wikiTreeBuilder.setShowLinkedPages(false);
		return wikiTreeBuilder;
	}
}
