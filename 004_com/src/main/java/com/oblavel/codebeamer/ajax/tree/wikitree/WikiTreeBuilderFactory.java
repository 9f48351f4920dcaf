/*
 * Creates one WikiTreeBuilder per request for the tree type "WikiStructure". The builder gets the
 * current user from the request, along with the entity reference manager, wiki page manager and
 * artifact DAO held by this factory. Those three are injected through the setters, and
 * createTreeBuilder hands over whatever they hold at call time, null if never set. Subclasses such
 * as CopyWikiTreeBuilderFactory call this method and then adjust the builder's flags.
 */
package com.oblavel.codebeamer.ajax.tree.wikitree;

import com.oblavel.codebeamer.ajax.tree.AbstractTreeBuilderFactory;
import com.oblavel.codebeamer.ajax.tree.ITreeBuilderFactory;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.EntityReferenceManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import javax.servlet.http.HttpServletRequest;

/**
 * factory for instantiating wiki tree builders
 */
public class WikiTreeBuilderFactory extends AbstractTreeBuilderFactory<WikiTreeBuilder> implements ITreeBuilderFactory<WikiTreeBuilder> {

	protected EntityReferenceManager entityReferenceManager;
	protected ArtifactDao artifactDao;
	protected WikiPageManager wikiPageManager;

	@Override
	public String getType() {
		return "WikiStructure";
	}

	@Override
	public WikiTreeBuilder createTreeBuilder(HttpServletRequest request) {
		// The user is bound once per builder and used for all of its lookups.
		UserDto user = ControllerUtils.getCurrentUser(request);
		WikiTreeBuilder builder = new WikiTreeBuilder(user);
		builder.setEntityReferenceManager(this.entityReferenceManager);
		builder.setWikiPageManager(this.wikiPageManager);
		builder.setArtifactDao(this.artifactDao);

		return builder;
	}

	/**
	 * @param entityReferenceManager
	 *          the entityReferenceManager to set
	 */
	public void setEntityReferenceManager(EntityReferenceManager entityReferenceManager) {
		this.entityReferenceManager = entityReferenceManager;
	}

	/**
	 * @param wikiPageManager
	 *          the wikiPageManager to set
	 */
	public void setWikiPageManager(WikiPageManager wikiPageManager) {
		this.wikiPageManager = wikiPageManager;
	}

	/**
	 * @param artifactDao
	 *          the artifactDao to set
	 */
	public void setArtifactDao(ArtifactDao artifactDao) {
		this.artifactDao = artifactDao;
	}
}
