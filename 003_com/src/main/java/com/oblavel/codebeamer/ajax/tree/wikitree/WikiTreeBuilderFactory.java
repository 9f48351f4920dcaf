/*
 * Creates a new WikiTreeBuilder for each call, registered under the type "WikiStructure". It
 * passes each builder the requesting user and the three collaborators injected through the setters
 * below. The setters must run before createTreeBuilder. Otherwise a builder gets null
 * collaborators and fails once it looks up pages, references or attachments. Subclasses can take
 * the configured builder from super.createTreeBuilder and adjust its display flags.
 */
package com.oblavel.codebeamer.ajax.tree.wikitree;

import com.oblavel.codebeamer.ajax.tree.AbstractTreeBuilderFactory;
import com.oblavel.codebeamer.ajax.tree.ITreeBuilder;
import com.oblavel.codebeamer.ajax.tree.ITreeBuilderFactory;
import com.oblavel.codebeamer.manager.EntityReferenceManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.persistence.dao.WikiPageCommentDao;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import javax.servlet.http.HttpServletRequest;

public class WikiTreeBuilderFactory extends AbstractTreeBuilderFactory implements ITreeBuilderFactory {

    /**
     * These references are handed to every builder at creation time, so a later setter call
     * changes only builders created afterwards.
     */
    protected EntityReferenceManager entityReferenceManager;
    protected WikiPageCommentDao wikiPageCommentDao;
    protected WikiPageManager wikiPageManager;

    public String getType() {
        return "WikiStructure";
    }

    public ITreeBuilder createTreeBuilder( HttpServletRequest request, UserDto user, Integer projId ) {
        // A fresh builder per call keeps each user's view separate. Attachments and linked pages
        // stay at their default of shown.
        WikiTreeBuilder builder = new WikiTreeBuilder(user);
        builder.setEntityReferenceManager(entityReferenceManager);
        builder.setWikiPageCommentDao(wikiPageCommentDao);
        builder.setWikiPageManager(wikiPageManager);
        return builder;
    }

    public void setEntityReferenceManager(EntityReferenceManager entityReferenceManager) {
        this.entityReferenceManager = entityReferenceManager;
    }

    public void setWikiPageCommentDao(WikiPageCommentDao wikiPageCommentDao) {
        this.wikiPageCommentDao = wikiPageCommentDao;
    }

    public void setWikiPageManager(WikiPageManager wikiPageManager) {
        this.wikiPageManager = wikiPageManager;
    }
}
