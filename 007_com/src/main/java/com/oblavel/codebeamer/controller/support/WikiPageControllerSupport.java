package com.oblavel.codebeamer.controller.support;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.event.EventMulticaster;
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
 * Wiki pages controller support methods
 */
public class WikiPageControllerSupport {

    private static Logger logger = Logger.getLogger(WikiPageControllerSupport.class);

    public final static String VIEWNAME_PARAM = "viewName";

    public final static String DISPLAY_FORMAT_PARAM = "displayFormat";

    public final static String WIKIPAGE_PARAM = "wikiPage";

    public final static String DISPLAYED_REVISION = "displayedRevision";

    public final static String DISPLAYED_REVISION_MODIFIED_BY = "displayedRevisionModifiedBy";

    public final static String DISPLAYED_REVISION_MODIFIED_AT = "displayedRevisionModifiedAt";

    public final static String PAGE_REVISION_PARAM = "pageRevision";

    public final static String PAGE_CONTENT_PARAM = "pageContent";

    public final static String PAGE_COMMENT_PARAM = "commitComment";

    public final static String NAVBAR_PARAM = "navBarPage";

    public final static String NAVBAR_REVISION_PARAM = "navBarRevision";

    public final static String NAVBAR_CONTENT_PARAM = "navBarContent";

    public final static String PERMISSION_CAN_EDIT_PAGE = "canEditPage";

    private ArtifactDao artifactDao;
    private UserManager userManager;
    private ArtifactManager artifactManager;
    private WikiPageManager wikiPageManager;
    private EventMulticaster eventMulticaster;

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

    public void setEventMulticaster(EventMulticaster eventMulticaster) {
        this.eventMulticaster = eventMulticaster;
    }

    public ProjectDto getProjectByRequest(HttpServletRequest request) {
        return ControllerUtils.getCurrentProject(request);
    }

    /**
     * Find the WikiPage id based upon request parameters or the current project.
     *
     * @param request
     *            the request for which to find the Wiki page.
     * @return the id of the wiki page.
     */
    private Integer getWikiPageIdByRequest(HttpServletRequest request) {
        // The principal is used as the user for the lookups below. Precedence is doc_id, then
        // user_id, then the current project's home page.
        UserDto user = (UserDto) request.getUserPrincipal();

        String docIdParam = StringUtils.trimToNull(request.getParameter("doc_id"));
        if (docIdParam != null) {
            // When doc_id is available, try to find this wiki page by id.
            EntityCache cache = EntityCache.getInstance(user);
            // Temporarily lets the cache return deleted artifacts so doc_id can resolve a deleted
            // page. The finally block restores the previous options, even on failure.
            EnumSet<EntityCache.Option> options = cache.setOptions(EntityCache.ARTIFACT_TYPE, EnumSet.of(EntityCache.Option.IgnoreDeletedFlag));
            try {
                WikiPageDto wikiPage = wikiPageManager.findById(user, NumberUtils.createInteger(docIdParam));
                return wikiPage != null ? wikiPage.getId() : null;
            } catch (NumberFormatException e) {
                // ignored error
            } finally {
                cache.setOptions(EntityCache.ARTIFACT_TYPE, options);
            }
        }

        String userIdParam = request.getParameter("user_id");
        if (userIdParam != null) {
            // When user_id is available, try to return the home page of this user.

            UserDto other = userManager.findById(user, Integer.valueOf(userIdParam));
            if (other == null) {
                return null;
            }
            final WikiPageDto userWikiHomePage = wikiPageManager.findOrCreateUserHomePage(user, other, request);
            return userWikiHomePage != null ? userWikiHomePage.getId() : null;
        }

        ProjectDto project = this.getProjectByRequest(request);
        if (project != null) {
            // When project is defined, return the home page of this project
            final WikiPageDto projectWikiHomePage = wikiPageManager.findOrCreateProjectHomePage(user, project,
                    request);
            return projectWikiHomePage != null ? projectWikiHomePage.getId() : null;
        }

        return null;
    }

    /**
     * Helper method for adding common wiki page elements to a model
     *
     * @param request
     * @return the model
     * @see #buildWikiPageBaseModelById for parameter details
     */
    public Map<String, Object> buildWikiPageBaseModelByRequest(HttpServletRequest request) {
        return buildWikiPageBaseModelById(request, null, null);
    }

    /**
     * Helper method for adding common wiki page elements to a model
     *
     * @param request
     * @param wikiPageId
     * @param revision
     * @return the model<br>
     *         wiki page, its revision, display format, and permissions on it
     */
    public Map<String, Object> buildWikiPageBaseModelById(HttpServletRequest request, Integer wikiPageId, Integer revision) {
        UserDto user = ControllerUtils.getCurrentUser(request);

        Map<String, Object> model = new HashMap<String, Object>();
        if (wikiPageId == null) {
            wikiPageId = getWikiPageIdByRequest(request);
        }

        if (revision == null) {
            revision = getWikiPageRevision(request);
        }

        ArtifactRevision<WikiPageDto> pageRevision = wikiPageManager.findRevision(user, wikiPageId, revision);
        model.put(PAGE_REVISION_PARAM, pageRevision);
        WikiPageDto wikiPage = ((pageRevision != null) ? pageRevision.getDto() : null);
        if (wikiPage != null) {
            // A null revision version means the head revision, so the page's own version is shown.
            Integer displayedRevision = (pageRevision.getVersion() != null) ? pageRevision.getVersion() : wikiPage.getVersion();
            // Display format defaults to "H" when the parameter is absent or empty.
            String displayFormat = StringUtils.defaultIfEmpty(request.getParameter(DISPLAY_FORMAT_PARAM), "H");

            model.put(WIKIPAGE_PARAM, wikiPage);
            model.put(DISPLAYED_REVISION, displayedRevision);
            model.put(DISPLAYED_REVISION_MODIFIED_AT, wikiPage.getLastModifiedAt());
            model.put(DISPLAYED_REVISION_MODIFIED_BY, (wikiPage.getLastModifiedBy() != null) ? wikiPage.getLastModifiedBy() : wikiPage.getOwner());
            model.put(DISPLAY_FORMAT_PARAM, displayFormat);

            // For an older revision with no baseline yet, the first baseline that contains it is
            // attached.
            if (pageRevision.getBaseline() == null && IdentifiableDto.compareInteger(pageRevision.getVersion(), wikiPage.getVersion()) < 0) {
                List<ArtifactDto> baselines = artifactDao.findBaselinesContainingArtifactRevision(user, pageRevision);
                if (baselines != null && baselines.size() > 0) {
                    pageRevision.setBaseline(artifactDao.getBaseline(baselines.get(0).getId()));
                }
            }

            boolean canEdit = artifactManager.isArtifactVersionEditable(user, pageRevision);
            // Tracker pages tied to a generic reference are never editable here.
            if (wikiPage.isTrackerPage() && wikiPage.getGenericReferenceId() != null) {
                canEdit = false;
            }
            model.put(PERMISSION_CAN_EDIT_PAGE, canEdit);

            final UserDto lockedBy = artifactManager.getLocker(user, pageRevision.getId());
            if (lockedBy != null) {
                model.put("PAGE_LOCKER", lockedBy);
            }
        }
        return model;
    }

    /**
     * Extract the wiki page revision number from the request arguments
     *
     * @param request
     * @return the revision number or <code>null</code> if none is present
     */
    public Integer getWikiPageRevision(HttpServletRequest request) {
        return wikiPageManager.getWikiPageRevision(request);
    }

    /**
     * Return the content of a Wiki page revision, without storing the download in the history.
     *
     * @param request
     *            the latest request
     * @param page
     *            the wiki page for which the content should be returned.  Can be a revision or simply a wiki page
     * @return the content of the requested revision or an empty string if the request fails.
     */
    public String getWikiPageContent(HttpServletRequest request, VersionReferenceDto<? extends WikiPageDto> page) {
        return getWikiPageContent(request, page, false);
    }

    /**
     * Return the content of a Wiki page revision.
     *
     * @param request
     *            the latest request
     * @param page
     *            the wiki page for which the content should be returned.  Can be a revision or simply a wiki page
     * @param storeHistory
     *            whether the download should be stored in the history
     * @return the content of the requested revision or an empty string if the request fails.
     */
    public String getWikiPageContent(HttpServletRequest request, VersionReferenceDto<? extends WikiPageDto> page, final boolean storeHistory) {
        String content = null;
        try {
            // The second argument is true when history is not stored, which also makes the
            // download silent. Any failure is logged and the method yields "".
            content = eventMulticaster.execute(new Callable<String>() {
                public String call() throws Exception {
                    ActionData actionData = new ActionData<>(request);
                    // do not store this fetch action into history
                    if (!storeHistory) {
                        actionData.setData(WikiPageManager.SILENT_DOWNLOAD);
                    }

                    return wikiPageManager.download(ControllerUtils.getCurrentUser(request), page, actionData);
                }
            }, !storeHistory);
        } catch (Exception ex) {
            logger.warn("Can not get Wiki page content: page=" + page + ", storeHistory=" + storeHistory, ex);
        }
        return StringUtils.defaultString(content);
    }

    /**
     * The storeHistory argument is not passed on; false is always used.
     */
    public String getWikiPageContent(HttpServletRequest request, WikiPageDto page, Integer revision, boolean storeHistory) {
        return getWikiPageContent(request, new VersionReferenceDto<WikiPageDto>(page, revision), false);
    }
}
