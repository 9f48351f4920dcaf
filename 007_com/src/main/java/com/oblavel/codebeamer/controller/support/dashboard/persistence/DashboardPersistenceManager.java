package com.oblavel.codebeamer.controller.support.dashboard.persistence;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;

/**
 * 
 * Interface for dashboard layout operations
 *
 */
public interface DashboardPersistenceManager {
	
	/**
	 * Returns a {@link WikiPageDto} by dashboard id
	 */
	WikiPageDto getDashboard(Integer dashboardId);
	
	/**
	 * Returns the layout of a dashboard as JSON
	 */
	String getDashboardLayout(Integer dashboardId);

	/**
	 * Creates a dashboard wiki page
	 */
	Integer createDashboard(String initialLayout, String name, String description, ArtifactDto parent);
  
	/**
	 * Updates a dashboard with the given layout
	 */
	void updateDashboard(Integer dashboardId, String layout);
	
	/**
	 * Stores the given page object as it is, with the layout as its content.
	 */
	void updateDashboard(WikiPageDto dashboard, String layout);
	
	/**
	 * The decision is left to WikiPageManager for the bound user.
	 */
	boolean isDashboardEditable(Integer dashboardId);
	
	/**
	 * True when the bound user's lookup of the id returns a page.
	 */
	boolean isDashboardReadable(Integer dashboardId);
}
