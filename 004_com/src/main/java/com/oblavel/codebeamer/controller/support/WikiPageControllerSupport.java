package com.oblavel.codebeamer.controller.support;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.event.EventMulticaster;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

/**
 * Support class for Wiki page controllers.
 */
public class WikiPageControllerSupport {
	private static Logger logger = Logger.getLogger(WikiPageControllerSupport.class);

	public static final String VIEWNAME_PARAM = "viewName";
	public static final String DISPLAY_FORMAT_PARAM = "displayFormat";
	public static final String WIKIPAGE_PARAM = "wikiPage";

	/**
	 * Model content: {@link Integer}, the wiki page revision number
	 */
	public static final String DISPLAYED_REVISION = "displayedRevision";

	/**
	 * Model content: {@link UserDto}, the user who created {@link #DISPLAYED_REVISION}
	 */
	public static final String DISPLAYED_REVISION_MODIFIED_BY = "displayedRevisionModifiedBy";

	/**
	 * Model content: the timestamp of {@link #DISPLAYED_REVISION}
	 */
	public static final String DISPLAYED_REVISION_MODIFIED_AT = "displayedRevisionModifiedAt";

	/**
	 * Model content: {@link ArtifactRevision}, the ArtifactRevision loaded based on request parameter
	 */
	public static final String PAGE_REVISION_PARAM = "pageRevision";

	public static final String PAGE_CONTENT_PARAM = "pageContent";
	public static final String PAGE_COMMENT_PARAM = "commitComment";

	public static final String NAVBAR_PARAM = "navBarPage";
	public static final String NAVBAR_REVISION_PARAM = "navBarRevision";
	public static final String NAVBAR_CONTENT_PARAM = "navBarContent";

	public static final String PERMISSION_CAN_EDIT_PAGE = "canEditPage";

	private ArtifactDao artifactDao;
	private UserManager userManager;
	private ArtifactManager artifactManager;
	private WikiPageManager wikiPageManager;
	private LicenseCode licenseCode;

	private EventMulticaster eventMulticaster;

	public WikiPageControllerSupport() {
	}

	public void setArtifactDao(ArtifactDao artifactDao) {
		this.artifactDao = artifactDao;
	}

	public void setUserManager(UserManager userManager) {
		this.userManager = userManager;
	}

	public void setArtifactManager(ArtifactManager artifactManager) {
		this.artifactManager = artifactManager;
	}
	public void setWikiPageManager(WikiPageManager wikiPageManager) {
		this.wikiPageManager = wikiPageManager;
	}
	public void setLicenseCode(LicenseCode licenseCode) {
		this.licenseCode = licenseCode;
	}

	public void setEventMulticaster(EventMulticaster eventMulticaster) {
		this.eventMulticaster = eventMulticaster;
	}

	/**
	 * Returns the caller {@link ProjectDto} based on request attribute and parameter. null if request outside project
	 * context
	 */
	public ProjectDto getProjectByRequest(HttpServletRequest request) {
		ProjectDto project = ControllerUtils.getCurrentProject(request);
		return project;
	}

	/**
	 * Returns the caller page id based on request parameters (doc_id, user_id) or the current project <br/>
	 * Never returns null for project or user pages unless the user has no permission<br/>
	 * MAY return null for all other doc_ids or requests<br/>
	 */
	private Integer getWikiPageIdByRequest(HttpServletRequest request) {
		// Resolution order: doc_id first, then user_id, then the current project's home page.
		UserDto user = (UserDto) request.getUserPrincipal();

		// entry points to non project & user page
		String docIdParam = StringUtils.trimToNull(request.getParameter("doc_id"));
		if (docIdParam != null) {
			// include deleted pages in the lookup, restoring the previous cache options afterwards
			EntityCache cache = EntityCache.getInstance(user);
			// Deleted pages are included in the lookup. The previous options are always restored
			// in finally, even on a bad number, so the cache setting does not leak into later
			// lookups.
			EnumSet<EntityCache.Option> options = cache.setOptions(EntityCache.ARTIFACT_TYPE, EnumSet.of(EntityCache.Option.IgnoreDeletedFlag));
			try {

				WikiPageDto wikiPage = wikiPageManager.findById(user, NumberUtils.createInteger(docIdParam));

				// we found the wiki page, but we can not check rights, we do not have parent project data
				return wikiPage != null ? wikiPage.getId() : null;

			} catch (NumberFormatException ex) { // invalid document id in url
			} finally {
				cache.setOptions(EntityCache.ARTIFACT_TYPE, options);
			}
		}

		// entry points to user Wiki page(s)
		String userIdParam = request.getParameter("user_id");
		if (userIdParam != null) {
			// a personal page, we have user id given
			UserDto otherUser = userManager.findById(user, Integer.valueOf(userIdParam));
			if (otherUser == null) {
				// no such user, permission denied
				return null;
			}

			// return the default users home page file if not yet configured
			WikiPageDto userWikiHomePage = wikiPageManager.findOrCreateUserHomePage(user, otherUser, request);
			return userWikiHomePage != null ? userWikiHomePage.getId() : null;
		}

		// this is a project specific page
		ProjectDto project = getProjectByRequest(request);

		if (project != null) {
			// return the default projects home page file if not yet configured
			WikiPageDto projectWikiHomePage = wikiPageManager.findOrCreateProjectHomePage(user, project, request);
			return projectWikiHomePage != null ? projectWikiHomePage.getId() : null;
		}

		// no page id could be determined from the request
		return null;
	}

	/**
	 * Returns a model for rendering the page specified by request parameters. <br/>
	 * Returns read only or edit model based on page supported format, permissions and rights <br/>
	 * Returns the revision given in the request, or the current revision of the page
	 */
	public Map<String, Object> buildWikiPageBaseModelByRequest(HttpServletRequest request) {
		// Both id and revision are taken from the request.
		return buildWikiPageBaseModelById(request, null, null);
	}

	/**
	 * Returns a model for rendering the given page and revision; missing values are taken from the request. <br/>
	 * Returns read only or edit model based on page supported format, permissions and rights <br/>
	 */
	public Map<String, Object> buildWikiPageBaseModelById(HttpServletRequest request, Integer wikiPageId, Integer revision) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		Map<String, Object> model = new HashMap<>();

		// try to get from request
		if (wikiPageId == null) {
			wikiPageId = getWikiPageIdByRequest(request);
		}

		// try to get from request
		if (revision == null) {
			revision = getWikiPageRevision(request);
		}

		// 1. Load the requested Wiki page and optionally revision.

		ArtifactRevision<WikiPageDto> pageRevision = wikiPageManager.findRevision(user, wikiPageId, revision);
		model.put(PAGE_REVISION_PARAM, pageRevision);

		WikiPageDto wikiPage = pageRevision != null ? pageRevision.getDto() : null;
		if (wikiPage != null) {
			// Without an explicit revision version, the page's current version is the one
			// displayed.
			Integer displayedRevision = pageRevision.getVersion() != null ? pageRevision.getVersion() : wikiPage.getVersion();
			// The display format defaults to "H" when the parameter is missing or empty.
			String displayFormat = StringUtils.defaultIfEmpty(request.getParameter(DISPLAY_FORMAT_PARAM), "H");

			// The owner stands in for pages that have never been modified.
			UserDto lastModifiedBy = wikiPage.getLastModifiedBy() != null ? wikiPage.getLastModifiedBy() : wikiPage.getOwner();

			model.put(WIKIPAGE_PARAM, wikiPage);
			model.put(DISPLAYED_REVISION, displayedRevision);
			model.put(DISPLAYED_REVISION_MODIFIED_AT, wikiPage.getLastModifiedAt());
			model.put(DISPLAYED_REVISION_MODIFIED_BY, lastModifiedBy);
			model.put(DISPLAY_FORMAT_PARAM, displayFormat);

			// Load milestone if requested revision belongs to it.
			if (pageRevision.getBaseline() == null && IdentifiableDto.compareInteger(pageRevision.getVersion(), wikiPage.getVersion()) < 0) {
				List<ArtifactDto> baselines = artifactDao.findBaselinesContainingArtifactRevision(user, pageRevision);
				if (baselines != null && baselines.size() > 0) {
					pageRevision.setBaseline(artifactDao.getBaseline(baselines.get(0).getId()));
				}
			}

			// calculate dynamic permissions
			boolean canEdit = artifactManager.isArtifactVersionEditable(user, pageRevision);

			// This overrides the manager's decision. Tracker pages bound to a generic reference
			// are always read-only.
			if (wikiPage.isTrackerPage() && wikiPage.getGenericReferenceId() != null) {
				// tracker pages with a generic reference are not editable
				canEdit = false;
			}

			model.put(PERMISSION_CAN_EDIT_PAGE, canEdit);

			// populate current locker if any
			UserDto lockedBy = artifactManager.getLocker(user, pageRevision.getId());
			if (lockedBy != null) {
				model.put("PAGE_LOCKER", lockedBy);
			}
		}

		return model;
	}

	/**
	 * A missing, non-numeric, zero or negative "revision" parameter yields null, which means the
	 * current revision.
	 */
	public Integer getWikiPageRevision(HttpServletRequest request) {
		Integer revision = null;
		if (request != null) {
			try {
				revision = NumberUtils.createInteger(StringUtils.trimToNull(request.getParameter("revision")));
				if (revision != null && revision <= 0) {
					revision = null;
				}
			} catch (NumberFormatException ex) {
			}
		}
		return revision;
	}

	public String getWikiPageContent(HttpServletRequest request, VersionReferenceDto<? extends WikiPageDto> page) {
		return getWikiPageContent(request, page, false);
	}

	/**
	 * Downloads the page content; unless storeHistory is set, the download is silent.
	 */
	public String getWikiPageContent(final HttpServletRequest request, final VersionReferenceDto<? extends WikiPageDto> page, final boolean storeHistory) {
		String content = null;
		try {
			// The second argument follows the silent flag, so a history-storing download is
			// executed differently by the multicaster.
			content = eventMulticaster.execute(new Callable<String>() {
				public String call() throws Exception {
					ActionData actionData = new ActionData(request);
					if (!storeHistory) {
						actionData.setData(WikiPageManager.SILENT_DOWNLOAD);
					}
					return wikiPageManager.download(ControllerUtils.getCurrentUser(request), page, actionData);
				}
			}, !storeHistory);

		} catch (Exception ex) {
			// Failures are logged and swallowed, so callers get an empty string instead of an
			// exception.
			logger.warn("Can not get Wiki page content: page=" + page + ", storeHistory=" + storeHistory, ex);
		}

		// The result is never null. Both a failure and missing content give "".
		return StringUtils.defaultString(content);
	}

	public String getWikiPageContent(HttpServletRequest request, WikiPageDto page, Integer revision, boolean storeHistory) {
		// The passed storeHistory is not forwarded. This overload always downloads silently.
		return getWikiPageContent(request, new VersionReferenceDto<WikiPageDto>(page, revision), false);
	}

	/**
	 * Returns the number of allowed Wiki pages
	 */
	private Number getWikiPagesAllowed(boolean isPersonal) {
		// The limit is keyed by personal versus project pages. A null from the license means no
		// limit.
		return isPersonal ? licenseCode.getNumber("maxNumberOfPersonalWikiPagesPerUser") :
				licenseCode.getNumber("maxNumberOfWikiPagesPerProject");
	}

	/**
	 * Returns the number of existing Wiki pages
	 */
	private int getWikiPagesExisting(UserDto user, Integer projectId) {
		// A null project id counts the user's personal pages. Otherwise the project's pages are
		// counted.
		return projectId == null ? wikiPageManager.findPersonalPageByUser(user).size() : wikiPageManager.findByProject(user, projectId).size();
	}

	/**
	 * Returns true when creating another page would exceed the license limit. It warns through
	 * globalMessages only if that is non-null. Reaching the limit exactly already counts as too
	 * many: with 10 allowed and 10 existing, the result is true.
	 */
	public boolean checkTooManyWikiPagesForLicense(UserDto user, WikiPageDto wikiPage, GlobalMessages globalMessages) {
		// 1. check the license limits
		final Number wikiPagesAllowed = getWikiPagesAllowed(wikiPage.isUserPage());

		if (wikiPagesAllowed != null) {
			final int wikiPagesExisting = getWikiPagesExisting(user, wikiPage != null && wikiPage.isUserPage() ? null : wikiPage.getProject().getId());

			if (wikiPagesExisting >= wikiPagesAllowed.intValue()) {
				// already more or equal number of wiki pages than allowed by the license
				if (globalMessages != null) {
					globalMessages.warn("error.too.many.wiki.pages", wikiPage.isUserPage() ? "personal" : "project", wikiPagesAllowed,
							wikiPage.isUserPage() ? "for this user" : "in this project");
				}
				return true;
			}
		}

		return false;
	}

}
