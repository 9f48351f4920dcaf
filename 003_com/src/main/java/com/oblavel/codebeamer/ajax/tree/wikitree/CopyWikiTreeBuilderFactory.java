/*
 * Registers the wiki tree under the type "CopyWikiTree" and builds the same builder as its parent
 * class with linked pages turned off, so expanding a page lists only its child pages and
 * attachments.
 */
package com.oblavel.codebeamer.ajax.tree.wikitree;

import com.oblavel.codebeamer.ajax.tree.ITreeBuilder;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import javax.servlet.http.HttpServletRequest;

public class CopyWikiTreeBuilderFactory extends WikiTreeBuilderFactory {

    @Override
    public String getType() {
        return "CopyWikiTree";
    }
    
    @Override
    public ITreeBuilder createTreeBuilder( HttpServletRequest request, UserDto user, Integer projId ) {
        // The cast holds because the parent's createTreeBuilder always constructs a
        // WikiTreeBuilder.
        WikiTreeBuilder wikiTreeBuilder = (WikiTreeBuilder)super.createTreeBuilder(request, user, projId);
        wikiTreeBuilder.setShowLinkedPages(false);
        return wikiTreeBuilder;
    }
}
