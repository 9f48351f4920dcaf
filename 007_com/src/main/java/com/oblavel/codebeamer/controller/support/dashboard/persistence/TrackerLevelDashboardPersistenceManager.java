/*
 * Creates dashboards under one tracker, in that tracker's project. Reads and updates are inherited
 * from the base class unchanged.
 */
package com.oblavel.codebeamer.controller.support.dashboard.persistence;

import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;

public class TrackerLevelDashboardPersistenceManager extends AbstractDashboardPersistenceManager {

	/**
	 * Not null-checked here. A null tracker fails only at getProject() when a dashboard is
	 * created, so the factory checks it.
	 */
	private final TrackerDto tracker;
	
	public TrackerLevelDashboardPersistenceManager(final WikiPageManager wikiPageManager, final UserDto user, final ArtifactManager artifactManager, final TrackerDto tracker) {
		super(wikiPageManager, user, artifactManager);
		
		this.tracker = tracker;
	}

	@Override
	protected WikiPageDto createDashboard() {
		// 30: tracker dashboard item type
		final WikiPageDto result = new WikiPageDto(tracker.getProject(), 30);
		// The base createDashboard then calls setParent with its own argument, which replaces this
		// tracker parent, even when that argument is null.
		result.setParent(tracker);
		
		return result;
	}
	
}
