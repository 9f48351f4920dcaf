/*
 * Keeps dashboards as wiki pages through WikiPageManager for one user, who is fixed at
 * construction and passed to every lookup, create and update. The layout string is the page's wiki
 * content. Subclasses supply only the blank page from createDashboard(). The public
 * createDashboard fills in that page and saves it with the initial layout. Failures from create
 * and update come back to callers as unchecked IllegalArgumentException, with the original
 * exception as the cause.
 */
package com.oblavel.codebeamer.controller.support.dashboard.persistence;

import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;

import java.io.IOException;

import org.apache.commons.lang3.Validate;
import org.apache.log4j.Logger;

public abstract class AbstractDashboardPersistenceManager implements DashboardPersistenceManager {
	
	private static final Logger logger = Logger.getLogger(AbstractDashboardPersistenceManager.class);

	/**
	 * The %s is filled with the argument name given to Validate, so a null user gives "The value
	 * user must not be null."
	 */
	private static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";
	/**
	 * Key under which updateDashboard(Integer, String) also stores the layout as an attribute on
	 * the page.
	 */
	private static final String ATTRIBUTE_NAME = "layout";

	protected final WikiPageManager wikiPageManager;
	protected final UserDto user;
	protected final ArtifactManager artifactManager;


	/**
	 * A null manager or user fails here with NullPointerException from Validate.notNull, so no
	 * method has to check these fields again.
	 */
	public AbstractDashboardPersistenceManager(final WikiPageManager wikiPageManager, final UserDto user, final ArtifactManager artifactManager) {
		Validate.notNull(wikiPageManager, NULL_MESSAGE_FORMAT, "wikiPageManager");
		Validate.notNull(user, NULL_MESSAGE_FORMAT, "user");
		Validate.notNull(artifactManager, NULL_MESSAGE_FORMAT, "artifactManager");
		
		this.wikiPageManager = wikiPageManager;
		this.user = user;
		this.artifactManager = artifactManager;
	}
  
	@Override
	public WikiPageDto getDashboard(Integer dashboardId) {
		// No null check here: if findById finds nothing, this returns null, which
		// isDashboardReadable treats as not readable.
		return wikiPageManager.findById(user, dashboardId);
	}

	@Override
	public String getDashboardLayout(final Integer dashboardId) {
		Validate.notNull(dashboardId, NULL_MESSAGE_FORMAT, "dashboardId");
		
		String result = null;
		
		final WikiPageDto dashboard = wikiPageManager.findById(user, dashboardId);
		// A dashboard that is missing or not visible to the user fails here with
		// NullPointerException, before getWikiContent is called.
		Validate.notNull(dashboard, NULL_MESSAGE_FORMAT, "dashboard");
		// An IOException while loading the content is logged and rethrown as
		// IllegalArgumentException, so callers never deal with a checked exception.
		try {
			result = wikiPageManager.getWikiContent(dashboard);
		} catch (IOException e) {
			logger.warn("Couldn't load file content for dashboard: <" + dashboard + ">");
			throw new IllegalArgumentException("Dashboard does not have any layout.");
		}
		
		return result;
	}

	@Override
	public Integer createDashboard(final String initialLayout, final String name, final String description, final ArtifactDto parent) {
		// notBlank rejects null, empty and whitespace-only layouts, even though the shared message
		// only says "must not be null".
		Validate.notBlank(initialLayout, NULL_MESSAGE_FORMAT, "initialLayout");
		
		// The subclass chooses the item type, the project and any parent. The setParent call below
		// runs afterwards and replaces a parent set by the subclass, including with null.
		final WikiPageDto dashboard = this.createDashboard();
		dashboard.setName(name);
		dashboard.setDescription(description);
		dashboard.setDescriptionFormat("W"); //Wiki
		dashboard.setParent(parent);
		
		try {
			this.wikiPageManager.create(user, dashboard, initialLayout, null);
		}
		catch (IllegalArgumentException e) {
			throw new IllegalArgumentException(e);
		} catch (ArtifactNameConflictException e) {
			throw new IllegalArgumentException(e);
		} catch (AccessRightsException e) {
			throw new IllegalArgumentException(e);
		} catch (ChangeVetoedException e) {
			throw new IllegalArgumentException(e);
		}
		
		// Returns the id found on the same dto object after create, so it depends on create
		// setting that id.
		return dashboard.getId();
	}
	
	@Override
	public void updateDashboard(final Integer dashboardId, final String layout) {
		Validate.notNull(user, NULL_MESSAGE_FORMAT, "user");
		Validate.notNull(dashboardId, NULL_MESSAGE_FORMAT, "dashboardId");
		Validate.notBlank(layout, NULL_MESSAGE_FORMAT, "json");
		
		WikiPageDto dashboard = wikiPageManager.findById(user, dashboardId);
		// The attribute is set on a clone, not on the instance findById returned. A dashboard not
		// found for this user fails here with NullPointerException.
		dashboard = (WikiPageDto)dashboard.clone();

		// The layout is stored twice: as this attribute and as the content passed to update.
		dashboard.setAttribute(ATTRIBUTE_NAME, layout);
		
		update(dashboard, layout);
	}
	
	@Override
	 public void updateDashboard(WikiPageDto dashboard, String layout) {
	    update(dashboard, layout);
	}
	
	/**
	 * Stores the dashboard with the given layout as its content
	 */
	private void update(WikiPageDto dashboard, String layout) {
		try {
	    	// Wraps failures the same way createDashboard does, so both update overloads throw
	    	// only IllegalArgumentException.
	    	wikiPageManager.update(user, dashboard, layout, null);
		}
		catch (IllegalArgumentException e) {
			throw new IllegalArgumentException(e);
		} catch (ArtifactNameConflictException e) {
			throw new IllegalArgumentException(e);
		} catch (AccessRightsException e) {
			throw new IllegalArgumentException(e);
		} catch (ChangeVetoedException e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	@Override
	public boolean isDashboardEditable(Integer dashboardId) {
		// The editability decision is left entirely to WikiPageManager, for the stored user.
		return wikiPageManager.isDashboardEditable(user, dashboardId);
	}

	@Override
	public boolean isDashboardReadable(Integer dashboardId) {
		// Readable means findById returns a page for this user. Nothing else is checked.
		return wikiPageManager.findById(user, dashboardId) != null;
	}
	
	/**
	 * Must return a new, unsaved page. It is called once for each createDashboard call, and that
	 * call then sets the name, description and parent on it.
	 */
	protected abstract WikiPageDto createDashboard();
}
