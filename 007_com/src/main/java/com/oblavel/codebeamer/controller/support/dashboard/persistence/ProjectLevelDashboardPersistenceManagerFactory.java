/*
 * Spring component that keeps the shared WikiPageManager and ArtifactManager and builds a
 * project-level persistence manager for a given user and project. Each call gives a new manager,
 * so user and project never leak between callers.
 */
package com.oblavel.codebeamer.controller.support.dashboard.persistence;

import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ProjectLevelDashboardPersistenceManagerFactory {
	
	private static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";
	
	private final WikiPageManager wikiPageManager;
	private final ArtifactManager artifactManager; 
	
	@Autowired
	public ProjectLevelDashboardPersistenceManagerFactory(final WikiPageManager wikiPageManager, final ArtifactManager artifactManager) {
		Validate.notNull(wikiPageManager, NULL_MESSAGE_FORMAT, "wikiPageManager");
		Validate.notNull(artifactManager, NULL_MESSAGE_FORMAT, "artifactManager");
		
		this.wikiPageManager = wikiPageManager;
		this.artifactManager = artifactManager;
	}

	/**
	 * Checks user and project first, because the manager's own constructor never checks project. A
	 * null project would otherwise only fail later, when a dashboard is created. Instances are not
	 * cached.
	 */
	public ProjectLevelDashboardPersistenceManager createInstance(final UserDto user, final ProjectDto project) {
		Validate.notNull(user, NULL_MESSAGE_FORMAT, "user");
		Validate.notNull(project, NULL_MESSAGE_FORMAT, "project");

		return new ProjectLevelDashboardPersistenceManager(wikiPageManager, user, artifactManager, project);
	}

}
