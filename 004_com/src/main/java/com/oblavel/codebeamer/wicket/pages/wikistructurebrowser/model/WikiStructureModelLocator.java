/*
 * Wicket model that lazily builds a WikiStructureTreeModel rooted at the page revision given to
 * setStartingWikiId, and caches it until detach. The first getObject injects Spring beans, looks
 * up that revision for the current user and wraps it in a root WikiPageNode that shares this
 * locator's config. Detach drops the tree so the next request rebuilds it. setStartingWikiId and
 * setConfig take effect only on the next build, since a cached tree keeps its old root and config.
 */
package com.oblavel.codebeamer.wicket.pages.wikistructurebrowser.model;

import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.wicket.CBWicketApplication;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.apache.wicket.Component;
import org.apache.wicket.model.ComponentDetachableModel;
import org.apache.wicket.spring.injection.annot.SpringBean;

/**
 * The model that has a detach method, which detaches the {@link WikiStructureTreeModel} object
 * activated in getObject().
 */
public class WikiStructureModelLocator extends ComponentDetachableModel {

	private static final Logger logger = Logger.getLogger(WikiStructureModelLocator.class);

	/**
	 * Filled by app.inject during a build, not at construction, so it is null until the first
	 * getObject.
	 */
	@SpringBean
	private WikiPageManager wikiPageManager;

	private VersionReferenceDto<WikiPageDto> startingWikiId;

	/**
	 * Cached tree for the current cycle; null after detach or after a failed lookup.
	 */
	private WikiStructureTreeModel treeModel = null;

	private WikiStructureTreeModel.Config config = new WikiStructureTreeModel.Config();

	public WikiStructureModelLocator() {
	}

	public void setStartingWikiId(VersionReferenceDto<WikiPageDto> startingWikiId) {
		this.startingWikiId = startingWikiId;
	}
	@Override
	public void detach() {
		if (logger.isDebugEnabled())  {
			logger.debug("Detaching model:" + this);
		}
		super.detach();
		// Clearing the cache forces the next getObject to build a new tree from the manager.
		this.treeModel = null;
	}

	@Override
	protected Object getObject(Component component) {
		return getWikiStructureTreeModel();
	}

	private WikiStructureTreeModel getWikiStructureTreeModel() {
		if (treeModel != null){
			return treeModel;
		}

		CBWicketApplication app = CBWicketApplication.get();
		// Must run before wikiPageManager is used below; it repeats on every rebuild.
		app.inject(this);
		UserDto user = app.getUser();

		// A null starting id skips the lookup and takes the error path below.
		ArtifactRevision<WikiPageDto> rootWikiPage = startingWikiId != null
			? wikiPageManager.findRevision(user, startingWikiId.getId(), startingWikiId.getVersion())
			:null;

		if(rootWikiPage == null){
			// Reports a global error and returns null while leaving treeModel null, so the next
			// call tries the lookup again.
			app.getGlobalMessages().error("wiki.WikiBrowserTreeTable.error.wiki.page.not.found", startingWikiId);
			return null;
		}

		// The root node gets a null parent, so its path is "" and getName shows no link-reason
		// labels; it is marked neither child nor linked.
		treeModel = new WikiStructureTreeModel(
				new WikiPageNode(null, rootWikiPage, null, false, false, config), user, config);

		if (logger.isDebugEnabled()) {
			logger.debug("Attaching model:" + this);
		}

		// Injects the new tree model's own Spring fields before it is handed out.
		app.inject(treeModel);
		return treeModel;
	}

	@Override
	public String toString() {
		// Reflection lists every field, including the cached tree, for the attach and detach debug
		// logs.
		return ReflectionToStringBuilder.toString(this);
	}

	public WikiStructureTreeModel.Config getConfig() {
		return config;
	}

	public void setConfig(WikiStructureTreeModel.Config config) {
		this.config = config;
	}
}
