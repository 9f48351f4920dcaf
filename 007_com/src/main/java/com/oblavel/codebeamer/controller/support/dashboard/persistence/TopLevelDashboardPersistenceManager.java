/*
 * Creates dashboards that belong to no project or tracker, and otherwise uses the base class
 * unchanged.
 */
package com.oblavel.codebeamer.controller.support.dashboard.persistence;

import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;

public class TopLevelDashboardPersistenceManager extends AbstractDashboardPersistenceManager {

	public TopLevelDashboardPersistenceManager(final WikiPageManager wikiPageManager, final UserDto user, final ArtifactManager artifactManager) {
		super(wikiPageManager, user, artifactManager);
	}
	
	/**
	 * Passes null as the project, so the page is created at system level.
	 */
	@Override
	protected WikiPageDto createDashboard() {
		// 32: system level dashboard item type, not bound to a project
		return new WikiPageDto(null, 32);
	}	
}
