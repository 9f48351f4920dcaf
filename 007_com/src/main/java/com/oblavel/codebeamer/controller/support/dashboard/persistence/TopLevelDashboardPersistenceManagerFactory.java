/*
 * Spring component that keeps the shared managers and builds a new top-level persistence manager
 * for the user given on each call.
 */
package com.oblavel.codebeamer.controller.support.dashboard.persistence;

import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TopLevelDashboardPersistenceManagerFactory {
	
	private static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";
	
	private final WikiPageManager wikiPageManager;
	private final ArtifactManager artifactManager; 
	
	@Autowired
	public TopLevelDashboardPersistenceManagerFactory(final WikiPageManager wikiPageManager, final ArtifactManager artifactManager) {
		Validate.notNull(wikiPageManager, NULL_MESSAGE_FORMAT, "wikiPageManager");
		Validate.notNull(artifactManager, NULL_MESSAGE_FORMAT, "artifactManager");
		
		this.wikiPageManager = wikiPageManager;
		this.artifactManager = artifactManager;
	}

	/**
	 * Only the user needs checking here. The base constructor would also reject a null user, but
	 * the check here fails before any object is built.
	 */
	public TopLevelDashboardPersistenceManager createInstance(final UserDto user) {
		Validate.notNull(user, NULL_MESSAGE_FORMAT, "user");

		return new TopLevelDashboardPersistenceManager(wikiPageManager, user, artifactManager);
	}

}
