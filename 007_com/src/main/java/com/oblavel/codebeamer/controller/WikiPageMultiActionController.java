/*
 * Handles wiki page requests: showing a page, showing its properties, restoring an old revision,
 * deleting, locking and unlocking. Most handlers start from a model built by
 * wikiPageControllerSupport, read the page from its "pageRevision" or "wikiPage" entry, add more
 * entries and return either a JSP view or a redirect. displayWikiPage is the main display path,
 * and displayWikiPageRevision validates the version parameter before handing off to it.
 * populateSecurityModel adds the history and approval flags for both the display and properties
 * views. Page and navigation bar content is rendered between a push and a pop of the baseline page
 * context.
 */
package com.oblavel.codebeamer.controller;

import com.calsanix.jspwiki.providers.ProviderUtils;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.ModelAndViewBotRequestHandler;
import com.oblavel.codebeamer.controller.support.UserAgent;
import com.oblavel.codebeamer.controller.support.WikiPageControllerSupport;
import com.oblavel.codebeamer.controller.support.dashboard.DashboardControllerSupport;
import com.oblavel.codebeamer.controller.support.dashboard.persistence.DashboardPersistenceManager;
import com.oblavel.codebeamer.controller.support.setting.WikiTreeSettings;
import com.oblavel.codebeamer.controller.validators.parameter.VersionParameterValidator;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactApprovalManager;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.EntityLabelManager;
import com.oblavel.codebeamer.manager.EntityReferenceManager;
import com.oblavel.codebeamer.manager.SubscriptionManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.navigation.History;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalWorkflowDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionedReferableDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.Directory;
import com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

public class WikiPageMultiActionController extends MultiActionController {
	/**
	 * Shown as "errorMessages" by displayWikiPage when the base model holds no page DTO.
	 */
	public static final String WIKI_PAGE_VIEW_DENIED = "You are not authorized to view this wiki page.";

	/**
	 * Returned by restore, delete and lock/unlock when the base model has no page.
	 */
	public static final String PERMISSION_DENIED_VIEW = "/admin/permissionDenied.jsp";

	/**
	 * Starts as OPERATION_RESULT_ERROR in restoreWikiPageRevision and becomes
	 * OPERATION_RESULT_SUCCESS only after the restore succeeds.
	 */
	public static final String KEY_OPERATION_RESULT = "operationResult";

	public static final String OPERATION_RESULT_ERROR = "error";
	public static final String OPERATION_RESULT_SUCCESS = "success";

	private static Logger logger = Logger.getLogger(WikiPageMultiActionController.class);

	private ArtifactManager artifactManager;
	private ArtifactApprovalManager artifactApprovalManager;
	private EntityLabelManager entityLabelManager;
	private EntityReferenceManager entityReferenceManager;
	private SubscriptionManager subscriptionManager;
	private WikiMarkupProcessor wikiMarkupProcessor;
	private WikiPageManager wikiPageManager;

	private WikiPageControllerSupport wikiPageControllerSupport;
	private VersionParameterValidator versionParameterValidator;

	@Autowired
	private ArtifactController artifactController;
	@Autowired
	private WikiTreeSettings wikiTreeSettings;
	@Autowired
	private DashboardControllerSupport dashboardControllerSupport;
	@Autowired
	private TrackerManager trackerManager;
	@Autowired
	private ModelAndViewBotRequestHandler modelAndViewBotRequestHandler;

	public void setArtifactManager(ArtifactManager artifactManager) {
		this.artifactManager = artifactManager;
	}

	public void setArtifactApprovalManager(ArtifactApprovalManager artifactApprovalManager) {
		this.artifactApprovalManager = artifactApprovalManager;
	}

	public void setEntityLabelManager(EntityLabelManager entityLabelManager) {
		this.entityLabelManager = entityLabelManager;
	}

	public void setEntityReferenceManager(EntityReferenceManager entityReferenceManager) {
		this.entityReferenceManager = entityReferenceManager;
	}

	public void setSubscriptionManager(SubscriptionManager subscriptionManager) {
		this.subscriptionManager = subscriptionManager;
	}

	public void setWikiMarkupProcessor(WikiMarkupProcessor wikiMarkupProcessor) {
		this.wikiMarkupProcessor = wikiMarkupProcessor;
	}

	public void setWikiPageManager(WikiPageManager wikiPageManager) {
		this.wikiPageManager = wikiPageManager;
	}

	public void setWikiPageControllerSupport(WikiPageControllerSupport wikiPageControllerSupport) {
		this.wikiPageControllerSupport = wikiPageControllerSupport;
	}

	public void setVersionParameterValidator(VersionParameterValidator versionParameterValidator) {
		this.versionParameterValidator = versionParameterValidator;
	}

	/**
	 * Takes raw markup from the "pageContent" request attribute and the view name from the
	 * "viewName" request attribute, so an earlier step must set both. It renders the markup to
	 * HTML without a project or page context and returns it under the same key.
	 */
	public ModelAndView displayWikiContent(HttpServletRequest request, HttpServletResponse response) {
		final UserDto user = (UserDto) request.getUserPrincipal();
		String content = (String) request.getAttribute("pageContent");
		String viewName = (String) request.getAttribute("viewName");
		// The null is cast to ProjectDto so that the project-based transformToHtml overload is
		// chosen.
		content = wikiMarkupProcessor.transformToHtml(request, content, "W", false, (ProjectDto) null, user);
		Map model = new HashMap();
		model.put("pageContent", content);
		return new ModelAndView(viewName, model);
	}

	/**
	 * Builds the full page display model for the given id, including rendered content, optional
	 * navigation bar, children, comments, labels, subscription and security flags. Every outcome
	 * uses displayPage.jsp except the bot denial and the dashboard-revision redirect.
	 */
	public ModelAndView displayWikiPage(HttpServletRequest request, Integer wikiPageId) {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		Map<String, Object> model = wikiPageControllerSupport.buildWikiPageBaseModelById(request, wikiPageId, null);
		// A null revision, or a revision without a DTO, takes the else branch at the bottom and
		// shows WIKI_PAGE_VIEW_DENIED instead of content.
		@SuppressWarnings("unchecked") ArtifactRevision<WikiPageDto> pageRevision = (ArtifactRevision<WikiPageDto>) model.get("pageRevision");
		final WikiPageDto wikiPage = pageRevision != null ? pageRevision.getDto() : null;
		if (wikiPage != null) {
			if (wikiPage.isDashboard()) {
				// For dashboards the bot handler may return a denial view. A null result means the
				// request goes on normally.
				ModelAndView result = modelAndViewBotRequestHandler.denyRequest(request);
				if (result != null) {
					return result;
				}
			}
			// A dashboard may only be shown at its head. For example, with head revision 5, a
			// request for version 3 outside a baseline redirects to /wiki/{id}. Requests inside a
			// baseline, or with no explicit version, are not redirected.
			if (wikiPage.isDashboard() && pageRevision.getBaseline() == null && pageRevision.getVersion() != null
					&& !wikiPage.getHeadRevision().equals(pageRevision.getVersion())) {
				// user isn't allowed to access dashboard revisions
				return new ModelAndView("redirect:/wiki/" + wikiPage.getId());
			}

			// A deleted page still renders displayPage.jsp, but with only the error message added.
			// No content, children or flags are put in the model.
			if (wikiPage.isDeleted()) {
				model.put("errorMessages", "This wiki page has been deleted.");
			} else {
				final Directory baseline = pageRevision.getBaseline();
				// Ordinary pages are recorded in history under type 52, with the baseline root id
				// and project id. Navigation bar and tracker pages record their project instead,
				// and only when they have one.
				if (((!wikiPage.isProjectNavigationBarPage()) && (!wikiPage.isTrackerPage()))) {
					History.add(user, 52, wikiPage.getId(), baseline != null ? baseline.getRoot().getId() : null, wikiPage.getProject() != null ? wikiPage.getProject().getId() : null);
				} else {
					if (wikiPage.getProject() != null) {
						History.add(user, EntityCache.PROJECT_TYPE, wikiPage.getProject().getId(), null, wikiPage.getProject().getId());
					}
				}

				// The cast unboxes the value, so the base model must hold a Boolean under
				// "canEditPage".
				final boolean isRevisionEditable = (Boolean) model.get("canEditPage");

				// The pop sits in finally so the baseline context is removed even if content
				// loading or rendering throws. Both the page and the navigation bar are resolved
				// under this baseline.
				ProviderUtils.pushPageContext(baseline);
				try {
					String content = wikiPageControllerSupport.getWikiPageContent(request, pageRevision, true);
					// Only non-dashboard pages whose display format is "H" are turned into HTML
					// here. Other pages keep the content as getWikiPageContent returned it.
					if (!wikiPage.isDashboard() && "H".equals(model.get("displayFormat"))) {
						content = wikiMarkupProcessor.transformToHtml(request, content, "W", false, isRevisionEditable, wikiPage, user);
					}

					model.put("pageContent", content);

					// process navigation bar settings
					if (wikiPage.isProjectPage() && wikiPage.getGenericReferenceId() != null && wikiPage.getProject().isWikiNavigationBarVisible()) {
						final ArtifactRevision<WikiPageDto> navigationBarRevision = wikiPageManager.findRevision(user, wikiPage.getGenericReferenceId(), baseline != null ? baseline.getRoot().getId() : null);
						if (navigationBarRevision != null && navigationBarRevision.getDto() != null) {
							WikiPageDto navigationPage = navigationBarRevision.getDto();
							String navBarContent = wikiPageControllerSupport.getWikiPageContent(request, navigationBarRevision, false);
							navBarContent = wikiMarkupProcessor.transformToHtml(request, navBarContent, "W", false, navigationPage, user);
							model.put("navBarPage", navigationPage);
							model.put("navBarRevision", navigationBarRevision);
							model.put("navBarContent", navBarContent);
						}
					}
				} finally {
					ProviderUtils.popPageContext(baseline);
				}

				// Children come from the baseline when there is one, otherwise from the current
				// tree; see getPageChildren.
				model.put("pageChildren", getPageChildren(user, pageRevision));
				model.put("docComments", artifactManager.getArtifactAttachmentGroups(user, pageRevision));

				model.put("entityLabels", entityLabelManager.findEntityLabelsByEntityAndUser(user, EntityCache.ARTIFACT_TYPE, wikiPage.getId()));
				model.put("entitySubscription", subscriptionManager.findSubscriptionByUserAndEntity(user, EntityCache.ARTIFACT_TYPE, wikiPage));
				model.put("groupTypeId", EntityCache.ARTIFACT_TYPE);

				model.put("canEdit", isRevisionEditable);
				model.put("sectionNumberingEnabled", wikiTreeSettings.isOutlinersEnabled(user));
				final UserAgent agent = UserAgent.get(request);
				// A zero ie value is excluded, so the flag is true only for a nonzero version up
				// to 7.0. For example, 6.0 gives true and 8.0 gives false.
				model.put("ie7", agent.ie != 0.0 && agent.ie <= 7.0);

				this.populateSecurityModel(user, wikiPage, model);

				if (wikiPage.isDashboard()) {
					// An "editable" value already in the base model is kept. Only when the key is
					// missing is it computed from a dashboard persistence manager.
					if (!model.containsKey("editable")) {
						final DashboardPersistenceManager dashboardPersistenceManager = dashboardControllerSupport.createDashboardPersistenceManager(request, null, null);
						model.put("editable", dashboardPersistenceManager.isDashboardEditable(wikiPage.getId()));
					}
					model.put("dashboard", wikiPage);
					model.put("projectId", wikiPage.getProject() != null ? wikiPage.getProject().getId() : null);
				}

				// Tracker pages also get "canCreateTracker", computed for the page's project.
				if (wikiPage.isTrackerPage()) {
					boolean canCreateTracker = trackerManager.canCreateNewTracker(user, wikiPage.getProject(), false);
					model.put("canCreateTracker", canCreateTracker);
				}
			}
		} else {
			model.put("errorMessages", WIKI_PAGE_VIEW_DENIED);
		}

		return new ModelAndView("/wikispace/displayPage.jsp", model);
	}

	/**
	 * Builds the properties view: attributes, incoming and outgoing links, approval data, lock,
	 * paged revision history, baselines, and security and permission flags. If no page is found,
	 * pageInfo.jsp is returned with only the base model.
	 */
	public ModelAndView displayWikiPageProperties(HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> model = wikiPageControllerSupport.buildWikiPageBaseModelByRequest(request);
		@SuppressWarnings("unchecked") ArtifactRevision<WikiPageDto> pageRevision = (ArtifactRevision<WikiPageDto>) model.get("pageRevision");
		final WikiPageDto wikiPage = pageRevision != null ? pageRevision.getDto() : null;

		if (wikiPage != null) {
			// Unlike displayWikiPage, this check ignores the baseline: any explicit non-head
			// dashboard version warns and redirects to the properties of the same page id.
			if (wikiPage.isDashboard() && pageRevision.getVersion() != null && !wikiPage.getHeadRevision().equals(pageRevision.getVersion())) {
				// user isn't allowed to access dashboard revisions
				GlobalMessages.getInstance(request).warn("dashboard.version.not.supported.error");
				return new ModelAndView("redirect:/proj/wiki/displayWikiPageProperties.spr?doc_id=" + wikiPage.getId(), model);
			}

			model.put("isDashboard", wikiPage.isDashboard());
			model.put("documentRevision", wikiPage);

			final UserDto user = ControllerUtils.getCurrentUser(request);
			final ProjectDto project = ControllerUtils.getCurrentProject(request);

			final Directory baseline = pageRevision.getBaseline();
			List<ArtifactApprovalWorkflowDto> approvalWorkflows = null;
			// Approval workflows are looked up only for pages outside a baseline with a current
			// project. Otherwise "approvalWorkflows" is put as null.
			if (baseline == null && project != null) {
				approvalWorkflows = artifactApprovalManager.findArtifactApprovalWorkflows(user, project.getId());
			}

			model.put("pageChildren", getPageChildren(user, pageRevision));
			model.put("docComments", artifactManager.getArtifactAttachmentGroups(user, pageRevision));

			model.put("attributes", new TrackerSimpleLayoutDecorator(request).getAttributes(wikiPage).entrySet());
			model.put("pageIncomingLinks", entityReferenceManager.findAndResolveByTarget(user, pageRevision, null));
			model.put("pageOutgoingLinks", entityReferenceManager.findAndResolveBySource(user, pageRevision, null));
			model.put("approvalWorkflows", approvalWorkflows);
			model.put("approvalHistory", artifactApprovalManager.findApprovalHistoryByArtifact(user, wikiPage.getId()));
			model.put("pageLock", artifactManager.getLock(user, wikiPage.getId()));
			model.put("pageSize", Config.getItemsPerPage());
			// The paging state is taken from the request, filled with the revision history up to
			// the page's version, and stored back so later page requests keep their position.
			PaginatedDtoList<WikiPageDto> historyPage = ControllerUtils.getCurrentPage(request);
			historyPage = wikiPageManager.getRevisionHistory(user, wikiPage.getId(), wikiPage.getVersion(), historyPage);
			ControllerUtils.setCurrentPage(request, historyPage);
			model.put("pageHistory", historyPage);
			model.put("baselines", artifactManager.findArtifactBaselines(request, user, wikiPage));

			this.populateSecurityModel(user, wikiPage, model);
			// Permission and notification entries are added only for pages that belong to a
			// project.
			if (wikiPage.getProject() != null) {
				this.populatePermissionModel(user, request, wikiPage, model);
			}

			// Passed through so the view can point back to the page given by forward_doc_id.
			String forwardDocId = request.getParameter("forward_doc_id");
			if (forwardDocId != null) {
				model.put("forwardDocId", forwardDocId);
			}
		}
		return new ModelAndView("/wikispace/pageInfo.jsp", model);
	}

	/**
	 * Validates the version parameter and then parses doc_id. A missing or non-numeric doc_id
	 * becomes 0 and is passed to displayWikiPage as is.
	 */
	public ModelAndView displayWikiPageRevision(HttpServletRequest request, HttpServletResponse response) {
		versionParameterValidator.validate(request, response);
		final Integer wikiPageId = new Integer(NumberUtils.toInt(request.getParameter("doc_id")));
		return displayWikiPage(request, wikiPageId);
	}

	/**
	 * Restores the content of an old revision of the page as its latest content.
	 */
	public ModelAndView restoreWikiPageRevision(HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> model = wikiPageControllerSupport.buildWikiPageBaseModelByRequest(request);
		@SuppressWarnings("unchecked") final ArtifactRevision<WikiPageDto> pageRevision = (ArtifactRevision<WikiPageDto>) model.get("pageRevision");
		final WikiPageDto wikiPage = pageRevision != null ? pageRevision.getDto() : null;
		// Set before any checks, so every exit reports an error unless the restore below succeeds.
		model.put(KEY_OPERATION_RESULT, OPERATION_RESULT_ERROR);

		if (wikiPage == null) {
			return new ModelAndView(PERMISSION_DENIED_VIEW, model);
		}
		final UserDto user = (UserDto) request.getUserPrincipal();

		String forwardDocId = request.getParameter("forward_doc_id");

		// Restoring is attempted only for non-head revisions. A head request skips straight to the
		// redirect with the result still at error.
		if (pageRevision.getVersion() != VersionedReferableDto.HEAD_VERSION) {
			try {
				artifactManager.restoreRevisionContent(user, pageRevision, request, null);
				model.put(KEY_OPERATION_RESULT, OPERATION_RESULT_SUCCESS);
			} catch (Exception ex) {
				logger.error("Unable to check-in old revision", ex);
				GlobalMessages.getInstance(request).error("Unable to check in old revision, because: " + ex.getMessage());
			}
		}
		// The redirect goes to /wiki/{forward_doc_id} when that parameter is present, otherwise to
		// the restored page's own link.
		String viewName = "redirect:" + (forwardDocId == null ? wikiPage.getUrlLink() : "/wiki/" + forwardDocId);
		return new ModelAndView(viewName, model);
	}

	/**
	 * Deletes the page from the base model and redirects to its parent, to its project for
	 * non-user pages, or to /user. User home pages, navigation bar pages and project home pages
	 * are refused with IllegalArgumentException before any removal.
	 */
	public ModelAndView deleteWikiPage(HttpServletRequest request, HttpServletResponse response) {
		final UserDto user = (UserDto) request.getUserPrincipal();
		final Map model = wikiPageControllerSupport.buildWikiPageBaseModelByRequest(request);
		WikiPageDto wikiPage = (WikiPageDto) model.get("wikiPage");
		if (wikiPage == null) {
			return new ModelAndView(PERMISSION_DENIED_VIEW);
		}
		if (wikiPage.isUserHomePage()) {
			throw new IllegalArgumentException("User homepages can't be deleted");
		}
		if (wikiPage.isProjectNavigationBarPage()) {
			throw new IllegalArgumentException("Navigation bar pages can't be deleted");
		}
		if (wikiPage.isProjectHomePage()) {
			throw new IllegalArgumentException("Project homepages can't be deleted");
		}

		// An access rights failure is only logged, while a vetoed change is shown to the user. If
		// the veto message is empty, toString is shown instead. Either way the handler still
		// redirects.
		try {
			wikiPageManager.remove(user, wikiPage.getId(), request);
		} catch (AccessRightsException ex) {
			logger.error("Unable to delete Wiki page", ex);
		} catch (ChangeVetoedException ex) {
			GlobalMessages.getInstance(request).error(StringUtils.isEmpty(ex.getMessage()) ? ex.toString() : ex.getMessage());
		}

		// The parent is looked up after the removal, and a null result falls through to the
		// project or /user target.
		WikiPageDto wikiPageParent = wikiPage.getParent() != null ? wikiPageManager.findById(user, wikiPage.getParent().getId()) : null;

		final String forwardUrl = "redirect:" + (wikiPageParent != null ? wikiPageParent.getUrlLink() : !wikiPage.isUserPage() && !wikiPage.isUserDashboard() ? wikiPage.getProject().getUrlLink() : "/user");
		return new ModelAndView(forwardUrl);
	}

	public ModelAndView lockWikiPage(HttpServletRequest request, HttpServletResponse response) {
		return setLockWikiPage(request, response, true);
	}

	public ModelAndView unlockWikiPage(HttpServletRequest request, HttpServletResponse response) {
		return setLockWikiPage(request, response, false);
	}

	/**
	 * Shared by lockWikiPage and unlockWikiPage. It locks or unlocks the page from the base model
	 * and redirects to the page's link, or returns the permission-denied view when there is no
	 * page.
	 */
	protected ModelAndView setLockWikiPage(HttpServletRequest request, HttpServletResponse response, boolean lock) {
		final UserDto user = (UserDto) request.getUserPrincipal();
		final Map model = wikiPageControllerSupport.buildWikiPageBaseModelByRequest(request);
		WikiPageDto wikiPage = (WikiPageDto) model.get("wikiPage");
		if (wikiPage != null) {
			if (lock) {
				artifactManager.lock(user, wikiPage.getId(), true);
			} else {
				artifactManager.unlock(user, wikiPage.getId(), true);
			}
		} else {
			return new ModelAndView(PERMISSION_DENIED_VIEW);
		}

		final String forwardUrl = "redirect:" + wikiPage.getUrlLink();
		return new ModelAndView(forwardUrl);
	}

	/**
	 * Decides the history flags. User pages and user dashboards allow history only when the page
	 * is writable. Other pages need document_view_history on their project, and pages without a
	 * project allow none. Diffing also needs a version above 1: version 1 gives false and version
	 * 2 gives true. Approval entries are added only when approval is licensed, and the
	 * per-workflow ones only when the page's additional info carries a workflow.
	 */
	protected void populateSecurityModel(UserDto user, WikiPageDto wikiPage, Map<String, Object> model) {
		boolean userCanBrowseHistory = false;
		boolean userCanDiffRevisions = false;
		if (wikiPage.isUserPage() || wikiPage.isUserDashboard()) {
			userCanBrowseHistory = wikiPage.isWritable();
		} else {
			if (wikiPage.getProject() != null) {
				userCanBrowseHistory = EntityCache.getInstance(user).hasPermission(wikiPage.getProject(), ProjectPermission.document_view_history);
			}
		}
		if (userCanBrowseHistory && wikiPage.getVersion() > 1) {
			userCanDiffRevisions = true;
		}
		model.put("userCanBrowseHistory", userCanBrowseHistory);
		model.put("userCanDiffRevisions", userCanDiffRevisions);

		boolean isArtifactApprovalLicensed = artifactApprovalManager.isArtifactApprovalLicensed();
		model.put("isArtifactApprovalLicensed", isArtifactApprovalLicensed);
		if (isArtifactApprovalLicensed) {
			model.put("canApplyOrRemoveApprovalWorkflow", artifactApprovalManager.canApplyOrRemoveApprovalWorkflow(user, wikiPage));

			if (wikiPage.getAdditionalInfo() != null && wikiPage.getAdditionalInfo().getApprovalWorkflow() != null) {
				model.put("approvalState", artifactApprovalManager.findApprovalStateByArtifact(user, wikiPage));
				model.put("canApproveWorkflow", artifactApprovalManager.canApproveWorkflow(user, wikiPage.getAdditionalInfo().getApprovalWorkflow().getId()));
				model.put("canRejectDocumentInWorkflow", artifactApprovalManager.canRejectDocumentInWorkflow(user, wikiPage));
				model.put("canApprovePendingStep", artifactApprovalManager.canApprovePendingStep(user, wikiPage));
			}
		}
	}

	/**
	 * Wraps the page in a one-element list so the list-based permission and notification helpers
	 * of artifactController can fill the model for a single page.
	 */
	protected void populatePermissionModel(UserDto user, HttpServletRequest request, WikiPageDto wikiPage, Map model) {
		final List<WikiPageDto> artifacts = Collections.singletonList(wikiPage);
		artifactController.addArtifactPermissions(request, user, wikiPage.getProject(), artifacts, model);
		artifactController.addArtifactNotifications(request, user, wikiPage.getProject(), artifacts, model);
	}

	/**
	 * With a baseline, returns the child revisions as of that baseline. Without one, returns the
	 * current children found by parent id, so the returned element type depends on the branch.
	 */
	private List<?> getPageChildren(UserDto user, ArtifactRevision<WikiPageDto> pageRevision) {
		final Directory baseline = pageRevision.getBaseline();
		if (baseline != null) {
			return wikiPageManager.findChildPageRevisions(user, pageRevision);
		} else {
			return wikiPageManager.findByParent(user, pageRevision.getDto().getId());
		}
	}
}
