/*
 * Wicket model that lazily builds the wiki structure tree for a starting page id and caches it
 * until detach drops it, so the next request rebuilds it. Building injects the Spring beans, loads
 * the root page for the current user, wraps it in a WikiPageNode and hands both to a new
 * WikiStructureTreeModel that shares this locator's Config object.
 */
package com.oblavel.codebeamer.wicket.pages.wikistructurebrowser.model;

import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.wicket.CBWicketApplication;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.apache.wicket.Component;
import org.apache.wicket.model.ComponentDetachableModel;
import org.apache.wicket.spring.injection.annot.SpringBean;

public class WikiStructureModelLocator extends ComponentDetachableModel {
	private final static Logger logger = Logger.getLogger(WikiStructureModelLocator.class);

	@SpringBean
	private WikiPageManager wikiPageManager;
	private Integer startingWikiId;
	private WikiStructureTreeModel treeModel = null;
	private WikiStructureTreeModel.Config config = new WikiStructureTreeModel.Config();


	/**
	 * Must be set before the first getObject call; a change takes effect only after the next
	 * detach clears the cached tree.
	 */
	public void setStartingWikiId(Integer startingWikiId) {
		this.startingWikiId = startingWikiId;
	}

	@Override
	public void detach() {
		if (logger.isDebugEnabled()) {
			logger.debug("Detaching model:" + this);
		}
		super.detach();
		treeModel = null;
	}

	protected Object getObject(Component component) {
		return getWikiStructureTreeModel();
	}

	private WikiStructureTreeModel getWikiStructureTreeModel() {
		if (treeModel != null) {
			return treeModel;
		}
		CBWicketApplication app = CBWicketApplication.get();
		app.inject(this);

		UserDto user = app.getUser();

		WikiPageDto rootWikiPage = wikiPageManager.findById(user, startingWikiId);
		// On a missing page the cache stays null, so every later call repeats the lookup and adds
		// the message again.
		if (rootWikiPage == null) {
			app.addGlobalMessage(2, "Wiki page with id {0} not found!", startingWikiId);

			return null;
		}
		// The root gets a null tree model here; the WikiStructureTreeModel constructor fills it
		// in.
		treeModel = new WikiStructureTreeModel(new WikiPageNode(null, rootWikiPage, null, false, false, config), user, config);

		if (logger.isDebugEnabled()) {
			logger.debug("Attaching model:" + this);
		}

		app.inject(treeModel);
		return treeModel;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}

	public WikiStructureTreeModel.Config getConfig() {
		return config;
	}

	public void setConfig(WikiStructureTreeModel.Config config) {
		this.config = config;
	}
}
