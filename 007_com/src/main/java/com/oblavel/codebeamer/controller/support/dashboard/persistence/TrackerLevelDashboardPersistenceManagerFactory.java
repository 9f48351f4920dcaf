/*
 * Spring component that keeps the shared managers and builds a new tracker-level persistence
 * manager for each user and tracker pair.
 */
package com.oblavel.codebeamer.controller.support.dashboard.persistence;

import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TrackerLevelDashboardPersistenceManagerFactory {
	
	private static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";
	
	private final WikiPageManager wikiPageManager;
	private final ArtifactManager artifactManager; 
	
	@Autowired
	public TrackerLevelDashboardPersistenceManagerFactory(final WikiPageManager wikiPageManager, final ArtifactManager artifactManager) {
		Validate.notNull(wikiPageManager, NULL_MESSAGE_FORMAT, "wikiPageManager");
		Validate.notNull(artifactManager, NULL_MESSAGE_FORMAT, "artifactManager");
		
		this.wikiPageManager = wikiPageManager;
		this.artifactManager = artifactManager;
	}

	/**
	 * Checks both arguments before construction, since the manager never checks tracker itself. A
	 * new instance is returned on each call.
	 */
	public TrackerLevelDashboardPersistenceManager createInstance(final UserDto user, final TrackerDto tracker) {
		Validate.notNull(user, NULL_MESSAGE_FORMAT, "user");
		Validate.notNull(tracker, NULL_MESSAGE_FORMAT, "tracker");
		
		return new TrackerLevelDashboardPersistenceManager(wikiPageManager, user, artifactManager, tracker);
	}

}
