/*
 * Builds a new WikiTreeBuilder for each request, tied to the user that ControllerUtils resolves
 * from that request, and hands it the entity reference manager, wiki page manager and artifact DAO
 * held in this factory's own fields.
 */
package com.oblavel.codebeamer.ajax.tree.wikitree;

import com.oblavel.codebeamer.ajax.tree.AbstractTreeBuilderFactory;
import com.oblavel.codebeamer.ajax.tree.ITreeBuilderFactory;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.EntityReferenceManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import javax.servlet.http.HttpServletRequest;

/**
 * Creates wiki tree builder instances for the current user.
 */
public class WikiTreeBuilderFactory extends AbstractTreeBuilderFactory<WikiTreeBuilder> implements ITreeBuilderFactory<WikiTreeBuilder> {
	@Override
	public String getType() {
		// Fixed type key under which this factory identifies the wiki structure tree.
		return "WikiStructure";
	}

	@Override
	public WikiTreeBuilder createTreeBuilder(HttpServletRequest request) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		WikiTreeBuilder builder = new WikiTreeBuilder(user);
		// The collaborators are copied from this factory's fields as they stand, so the three
		// setters below must have been called before the first request, or the builder gets null
		// references.
		builder.setEntityReferenceManager(entityReferenceManager);
		builder.setWikiPageManager(wikiPageManager);
		builder.setArtifactDao(artifactDao);
		return builder;
	}

	// container references
	protected EntityReferenceManager entityReferenceManager;
	protected ArtifactDaoImpl artifactDao;
	protected WikiPageManager wikiPageManager;

	public void setEntityReferenceManager(EntityReferenceManager entityReferenceManager) {
		this.entityReferenceManager = entityReferenceManager;
	}

	public void setWikiPageManager(WikiPageManager wikiPageManager) {
		this.wikiPageManager = wikiPageManager;
	}

	public void setArtifactDao(ArtifactDaoImpl artifactDao) {
		this.artifactDao = artifactDao;
	}
}
