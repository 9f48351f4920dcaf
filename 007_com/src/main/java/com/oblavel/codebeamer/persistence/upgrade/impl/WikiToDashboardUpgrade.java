/*
 * Rewrites wiki-markup pages as dashboard content. For each project, its wiki home page and
 * tracker home page are saved as the project's first activated admin. For each user, the user's
 * home page is found or created as that user and saved as the first activated system admin allowed
 * to add global documents. A page is skipped when it is missing, not writable, or when its content
 * already deserializes as a dashboard tree, so a rerun touches only unconverted pages. Each save
 * catches its own exceptions.
 */
package com.oblavel.codebeamer.persistence.upgrade.impl;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.LayoutContainer;
import com.oblavel.codebeamer.dashboard.component.serializer.JsonComponentTreeConverter;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.ProjectDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserPermission;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.util.TransactionAborted;
import com.oblavel.codebeamer.servlet.CBPaths;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Converts existing wiki pages to dashboard.
 */
public class WikiToDashboardUpgrade extends AbstractJavaDataUpgrade {

  private static final Logger logger = Logger.getLogger(WikiToDashboardUpgrade.class);
  /**
   * Marker file in the home directory; its presence alone makes the upgrade count as done.
   */
  private static final String fileName = ".dashbup";
	
  public WikiToDashboardUpgrade(ApplicationContext applicationContext) {
    super(applicationContext);
  }

  @Override
	public void upgrade(final ServletContext servletContext) throws Exception {
		// Under DataUpgradeProcessor this check already returned false; it repeats the file and
		// database lookup.
		if (isExecuted(servletContext)) {
			return;
		}
		
		JsonComponentTreeConverter jsonComponentTreeConverter = (JsonComponentTreeConverter)applicationContext.getBean("jsonComponentTreeConverter");
		WikiPageManager wikiPageManager = WikiPageManager.getInstance();
		
		List<ProjectDto> allProjects = ProjectDaoImpl.getInstance().findAll();

		// Converts the project home page and tracker home page
		for (ProjectDto currentProject : allProjects) {
			// A project with no activated admin is skipped for both of its pages, because every
			// page read and save needs a user.
			UserDto projectAdmin = getProjectAdmin(currentProject.getId());
			if (projectAdmin == null) {
				logger.warn("There isn't project admin in project: " + currentProject.getId() + " - " + currentProject.getName());
				continue;
			}
			
			WikiPageDto wikiHomePage = wikiPageManager.findById(projectAdmin, currentProject.getWikiHomepageId());
			if (wikiHomePage == null) {
				logger.warn("Missing wiki home page in project: " + currentProject.getId());
			}
			// A page is converted only if it exists, is writable, and does not yet parse as a
			// dashboard.
			if (wikiHomePage != null && wikiHomePage.isWritable() && !isConvertedToDashboard(jsonComponentTreeConverter, wikiHomePage)) {
				updateWikiPage(wikiPageManager, projectAdmin, wikiHomePage, servletContext);
			}

			WikiPageDto trackerHomePage = wikiPageManager.findById(projectAdmin, currentProject.getTrackerHomepageId());
			if (trackerHomePage == null) {
				logger.warn("Missing tracker home page in project: " + currentProject.getId());
			}
			if (trackerHomePage != null && trackerHomePage.isWritable() && !isConvertedToDashboard(jsonComponentTreeConverter, trackerHomePage)) {
				updateWikiPage(wikiPageManager, projectAdmin, trackerHomePage, servletContext);
			}
		}
		
		// Without a qualifying system admin, every user home page is left unconverted, and only a
		// warning is logged.
		UserDto sysAdmin = getSystemAdministrator();
		if (sysAdmin != null) {
			List<UserDto> allUser = UserDaoImpl.getInstance().findAll();
			
			// update the home page of every user
			for (UserDto userDto : allUser) {
				MockHttpServletRequest request = createMockHttpServletRequest(servletContext, userDto);
				
				WikiPageDto userWikiPage = null;
				try {
					// The page is found or created as the user themselves. Any failure is logged
					// and leaves the page null, so this user is skipped and the loop moves on.
					userWikiPage = wikiPageManager.findOrCreateUserHomePage(userDto, userDto, request);
				} catch (TransactionAborted e) {
					// An AccessRightsException wrapped in TransactionAborted is expected for users
					// who may not get a home page, so it is logged as a warning, not as an error.
					if (e.getCause() != null && e.getCause() instanceof AccessRightsException) {
						logger.warn("It is not possible to create new user home page for: " + userDto.getName());
					} else {
						logger.error(e.getMessage(), e);
					}
				} catch (Throwable t) {
					logger.error(t.getMessage(), t);
				}

				if (userWikiPage == null) {
					logger.warn("Missing wiki home page for user: " + userDto.getName());
				}

				if (userWikiPage != null && userWikiPage.isWritable() && !isConvertedToDashboard(jsonComponentTreeConverter, userWikiPage)) {
					// The user's page is saved as the system admin, not as the user.
					updateWikiPage(wikiPageManager, sysAdmin, userWikiPage, servletContext);
				}
			}
			
		} else {
			logger.warn("Missing system administrator.");
		}
	}

	/**
	 * Returns true if the file {cbHomeDir/.dashbup} exists or the upgrade was executed before.
	 */
	@Override
	public boolean isExecuted(final ServletContext servletContext) {
		// True when the marker file exists or the database already records the statement.
		boolean ret = new File(CBPaths.getInstance().getCBHomeDir(), fileName).exists() || super.isExecuted(servletContext);
		if (ret) {
			// On a true result from either source, the statement is written to the database, so
			// the record remains even after the marker file is removed. A false result writes
			// nothing.
			super.setExecuted(servletContext);
		}
		
		return ret;
	}
	
	@Override
	public String getStatementId() {
		return "8.0.0-wiki-to-dashboard";
	}
	
	/**
	 * Creates mock http servlet request, sets browser locale
	 * @param userDto Locale information will be used from this user
	 */
	private MockHttpServletRequest createMockHttpServletRequest(final ServletContext servletContext, final UserDto userDto) {
		// A plain mock request with no principal, unlike the one built in the branch upgrade.
		MockHttpServletRequest request = new MockHttpServletRequest(servletContext);
		if (userDto.getLocale() != null) {
			request.addPreferredLocale(userDto.getLocale());
		}
		
		return request;
	}

	/**
	 * Returns the first activated system administrator who may add global documents.
	 */
	private UserDto getSystemAdministrator() {
		UserDto result = null;
		
		List<UserDto> systemAdmins = UserManager.getInstance().findSysAdmins();
		for (UserDto systemAdmin : systemAdmins) {
			// Takes the first user in the returned order who is both activated and holds the
			// global-document permission. If none qualifies, null is returned.
			if (systemAdmin.isActivated() && EntityCache.getInstance(systemAdmin).hasPermission(UserPermission.document_add_global)) {
				result = systemAdmin;
				break;
			}
		}
		
		return result;
	}
	
	private void updateWikiPage(WikiPageManager wikiPageManager, UserDto projectAdmin, WikiPageDto wikiPage, ServletContext servletContext) {
		try {
			// A read-only instance is cloned, and the copy is what gets saved.
			if (wikiPage instanceof ReadOnlyDto) {
				wikiPage = (WikiPageDto)wikiPage.clone();
			}
			ArtifactManager artifactManager = ArtifactManager.getInstance();

			// A lock held by another user is released first, so the forced save below is not
			// refused.
			if (artifactManager.isLockedByAnotherUser(projectAdmin, wikiPage.getId())) {
				artifactManager.unlock(projectAdmin, wikiPage.getId(), true);
			}
			
			String markup = convertContent(wikiPage);
			MockHttpServletRequest request = createMockHttpServletRequest(servletContext, projectAdmin);
			request.setAttribute("SKIP_APPROVAL_WORKFLOW_CHECK", Boolean.TRUE);
			wikiPageManager.update(projectAdmin, wikiPage, markup, request, false);
		} catch (Exception e) {
			// The catch covers any failure in clone, unlock, conversion or save. Only this page is
			// abandoned, and the caller carries on with the next one.
			if (wikiPage != null) {
				logger.warn("It is not possible to convert the following wiki page: " + wikiPage.getId());
			}
			logger.warn(e.getMessage(), e);
		}
	}

	/**
	 * Returns true if the content of the page can already be read as a dashboard (JSON format).
	 */
	private boolean isConvertedToDashboard(JsonComponentTreeConverter jsonComponentTreeConverter, WikiPageDto wikiPageDto) throws IOException {
		boolean result = false;
		
		String markup = WikiPageManager.getInstance().getWikiContent(wikiPageDto);
		try {
			LayoutContainer deserializeObject = jsonComponentTreeConverter.deserialize(markup);
			// Any non-null tree counts as converted. Any throwable, such as plain wiki markup that
			// fails to parse, counts as not converted.
			result = deserializeObject != null;
		} catch (Throwable t) {
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Converts wiki content to dashboard
	 */
	private String convertContent(final WikiPageDto wikiPageDto) throws IOException {
		String markup = WikiPageManager.getInstance().getWikiContent(wikiPageDto);
		// The page id and name are passed along with the markup to build the dashboard content.
		return WikiPageManager.getInstance().createDashboardContentFromWikiPageMarkup(wikiPageDto.getId(), markup, wikiPageDto.getName());
	}
	
	/**
	 * Returns first active project admin
	 */
	private UserDto getProjectAdmin(final Integer projectId) {
		UserDto ret = null;
		// Picks the first activated admin in list order; returns null when the list is empty or
		// has no activated admin.
		List<UserDto> projectAdmins = UserManager.getInstance().findProjectAdminsByProjectId(projectId);
		for (UserDto projectAdmin : projectAdmins) {
			if (projectAdmin.isActivated()) {
				ret = projectAdmin;
				break;
			}
		}
		
		return ret;
	}
}
