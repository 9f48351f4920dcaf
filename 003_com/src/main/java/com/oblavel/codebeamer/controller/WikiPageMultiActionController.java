/*
 * Serves the wiki page actions of a Spring multi-action controller: rendering page content,
 * showing page properties, restoring and comparing revisions, listing image attachments, deleting,
 * and locking or unlocking. Almost every handler starts from the base model that
 * wikiPageControllerSupport builds from the request, and reads the page under the "wikiPage" key.
 * A null page there is treated as "not allowed", which yields an error message or the
 * permission-denied view. Each handler then adds its own entries and returns a JSP view or a
 * redirect. The display and properties handlers share populateSecurityModel to add the history,
 * diff and approval flags, and every collaborator must be injected through the setters before any
 * handler runs.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.WikiPageControllerSupport;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactApprovalManager;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.EntityLabelManager;
import com.oblavel.codebeamer.manager.EntityMetadataManager;
import com.oblavel.codebeamer.manager.EntityReferenceManager;
import com.oblavel.codebeamer.manager.SubscriptionManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.manager.lock.ArtifactLocks;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.navigation.History;
import com.oblavel.codebeamer.persistence.dao.WikiPageCommentDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalWorkflowDto;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageCommentDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.utils.DiffGenerator;
import com.oblavel.codebeamer.utils.DiffHtmlPrettyPrinter;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

public class WikiPageMultiActionController extends MultiActionController {

	/**
	 * Put under "errorMessages" by displayWikiPage when the base model holds no page.
	 */
	public static final String WIKI_PAGE_VIEW_DENIED = "You are not authorized to view this wiki page.";

	public static final String PERMISSION_DENIED_VIEW = "/admin/permissionDenied.jsp";

	/**
	 * Model key for the restore outcome; restoreWikiPageRevision stores one of the two values
	 * below under it.
	 */
	public static final String KEY_OPERATION_RESULT = "operationResult";

	public static final String OPERATION_RESULT_ERROR = "error";

	public static final String OPERATION_RESULT_SUCCESS = "success";

	private static Logger logger = Logger.getLogger(WikiPageMultiActionController.class);

	/**
	 * Passed as the entity type to the label, subscription and reference lookups;
	 * displayWikiPageProperties passes the same value 5 as a literal to the metadata lookup.
	 */
	protected static final Integer ARTIFACT_GROUP_TYPE = new Integer(5);

	private GlobalMessages globalMessages;

	private ArtifactManager artifactManager;

	private ArtifactApprovalManager artifactApprovalManager;

	private EntityLabelManager entityLabelManager;

	private EntityMetadataManager entityMetadataManager;

	private EntityReferenceManager entityReferenceManager;

	private SubscriptionManager subscriptionManager;

	private WikiMarkupProcessor wikiMarkupProcessor;

	private WikiPageManager wikiPageManager;

	private WikiPageCommentDao wikiPageCommentDao;

	/**
	 * Builds the base model for each handler and loads page content, optionally for a given
	 * revision.
	 */
	private WikiPageControllerSupport wikiPageControllerSupport;

	/**
	 * The setters below are injection points only; none of them checks for null, so a missing
	 * collaborator shows up as a NullPointerException in the first handler that uses it.
	 */
	public void setGlobalMessages(GlobalMessages globalMessages) {
		this.globalMessages = globalMessages;
	}

	public void setArtifactManager(ArtifactManager artifactManager) {
		this.artifactManager = artifactManager;
	}

	public void setArtifactApprovalManager(ArtifactApprovalManager artifactApprovalManager) {
		this.artifactApprovalManager = artifactApprovalManager;
	}

	public void setEntityLabelManager(EntityLabelManager entityLabelManager) {
		this.entityLabelManager = entityLabelManager;
	}

	public void setEntityMetadataManager(EntityMetadataManager entityMetadataManager) {
		this.entityMetadataManager = entityMetadataManager;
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

	public void setWikiPageCommentDao(WikiPageCommentDao wikiPageCommentDao) {
		this.wikiPageCommentDao = wikiPageCommentDao;
	}

	public void setWikiPageControllerSupport(WikiPageControllerSupport wikiPageControllerSupport) {
		this.wikiPageControllerSupport = wikiPageControllerSupport;
	}

	/**
	 * Process the input to the wiki page and generate the outout html with presentation markup.
	 *
	 * @param request
	 *            HTTP request
	 * @param response
	 *            HTTP response
	 * @return the model containing the on output of the wiki page in the 'pageContent'
	 *         attribute of the model map
	 */
	public ModelAndView displayWikiContent(HttpServletRequest request, HttpServletResponse response) {
		UserDto user = (UserDto) request.getUserPrincipal();

		// Both the content and the view name come from request attributes, not parameters, so a
		// previous component must set them before forwarding here.
		String content = (String) request.getAttribute("pageContent");
		String viewName = (String) request.getAttribute("viewName");
		// The cast to ProjectDto picks that overload; a bare null would also match the overload
		// taking a WikiPageDto with the same number of arguments.
		content = wikiMarkupProcessor.transformToHtml(request, content, "W", false,
				(ProjectDto) null, user);

		Map model = new HashMap();
		model.put("pageContent", content);

		return new ModelAndView(viewName, model);
	}

	/**
	 * Renders a wiki page content.
	 *
	 * @param request
	 *            HTTP request
	 * @param wikiPageId
	 *            id of wiki page to render
	 * @return the model containing the on output of the wiki page in the 'pageContent'
	 *         attribute of the model map
	 */
	public ModelAndView displayWikiPage(HttpServletRequest request, Integer wikiPageId) {

		UserDto user = (UserDto) request.getUserPrincipal();

		// The base model carries at least "wikiPage", "canEditPage" and "displayFormat", which the
		// steps below read.
		Map model = wikiPageControllerSupport.buildWikiPageBaseModelById(request, wikiPageId);
		WikiPageDto wikiPage = (WikiPageDto) model.get("wikiPage");

		// user pages are shown in the workspace view
		boolean isUserPage = wikiPage != null && wikiPage.isUserPage();

		if (wikiPage != null) {
			// A deleted page gets only the error message: no content, history entry or extra model
			// entries are added.
			if (wikiPage.isDeleted()) {
				model.put("errorMessages", "This wiki page has been deleted.");
			} else {
				// Navigation-bar and tracker pages record a history entry against their project
				// id, and only when a project is set. All other pages record their own id, with
				// the project id or null.
				if (wikiPage.isProjectNavigationBarPage() || wikiPage.isTrackerPage()) {
					if (wikiPage.getProject() != null) {
						History.add(user, 2, wikiPage.getProject().getId(),
								wikiPage.getProject().getId());
					}
				} else {
					History.add(user, 52, wikiPage.getId(),
							wikiPage.getProject() != null ? wikiPage.getProject().getId() : null);
				}

				// Unboxing means the base model must hold a non-null Boolean here for any page
				// that is not deleted.
				boolean isPageEditable = ((Boolean) model.get("canEditPage")).booleanValue();
				// The "revision" parameter can make an otherwise editable page read-only, because
				// the markup is rendered editable only when both flags are true.
				boolean isRevisionEditable = artifactManager.isArtifactVersionEditable(user, wikiPage,
						request.getParameter("revision"));

				String content = wikiPageControllerSupport.getWikiPageContent(request, wikiPage, true);

				// Content is turned into HTML only for display format "H"; in any other format it
				// goes into the model as loaded.
				if ("H".equals(model.get("displayFormat"))) {
					content = wikiMarkupProcessor.transformToHtml(request, content, "W", false,
							isPageEditable && isRevisionEditable, wikiPage, user);
				}
				model.put("pageContent", content);

				// A project page whose generic reference id is set gets a navigation page, looked
				// up by that id and rendered separately into "navBarContent". If the lookup
				// returns null, that entry is simply left out.
				if (wikiPage.isProjectPage() && wikiPage.getGenericReferenceId() != null) {
					WikiPageDto navigationPage = wikiPageManager.findById(user, wikiPage.getGenericReferenceId());
					if (navigationPage != null) {
						String navBarContent = wikiPageControllerSupport.getWikiPageContent(request, navigationPage, null,
								false);
						navBarContent = wikiMarkupProcessor.transformToHtml(request, navBarContent,
								"W", false, navigationPage, user);
						model.put("navBarContent", navBarContent);
					}
				}

				// additional models
				// labels
				model.put("entityLabels", entityLabelManager.findEntityLabelsByEntityAndUser(user,
						WikiPageMultiActionController.ARTIFACT_GROUP_TYPE, wikiPage.getId()));

				// subscription
				model.put("entitySubscription", subscriptionManager.findSubscriptionByUserAndEntity(user,
						WikiPageMultiActionController.ARTIFACT_GROUP_TYPE, wikiPage));

				// children
				model.put("pageChildren", wikiPageManager.findByParent(user, wikiPage.getId()));

				// comments and attachments
				model.put("docComments", wikiPageCommentDao.findByWikiPageId(user, wikiPage.getId()));

				// additional security model
				populateSecurityModel(user, wikiPage, model);
			}
		} else {
			model.put("errorMessages", WIKI_PAGE_VIEW_DENIED);
		}

		// The choice uses only the user-page flag, so a null page always goes to the wiki view
		// with its error message.
		String viewName = (isUserPage ? "/workspace/start.jsp" : "/wikispace/displayPage.jsp");
		return new ModelAndView(viewName, model);
	}

	/**
	 * display page details info
	 *
	 * @param request
	 *            HTTP request
	 * @param response
	 *            HTTP response
	 * @return the details page for the wiki page
	 */
	public ModelAndView displayWikiPageProperties(HttpServletRequest request, HttpServletResponse response) {
		Map model = wikiPageControllerSupport.buildWikiPageBaseModelByRequest(request);
		WikiPageDto wikiPage = (WikiPageDto) model.get("wikiPage");
		if (wikiPage != null) {
			UserDto user = (UserDto) request.getUserPrincipal();

			List<ArtifactApprovalWorkflowDto> approvalWorkflows = null;
			// Approval workflows are looked up only when a current project exists, otherwise null
			// is stored under "approvalWorkflows".
			ProjectDto project = ControllerUtils.getCurrentProject(request);
			if (project != null) {
				approvalWorkflows = artifactApprovalManager.findArtifactApprovalWorkflows(user, project.getId());
			}

			model.put("entityMetadatas", entityMetadataManager.findUserEditableByEntity(user, new Integer(
					5), wikiPage.getId()));

			// children
			model.put("pageChildren", wikiPageManager.findByParent(user, wikiPage.getId()));

			// comments and attachments
			model.put("pageComments", wikiPageCommentDao.findByWikiPageId(user, wikiPage.getId()));

			model.put("pageIncomingLinks", entityReferenceManager
					.findAndResolveByTarget(user, ARTIFACT_GROUP_TYPE, wikiPage.getId()));

			model.put("pageOutgoingLinks", entityReferenceManager
					.findAndResolveBySource(user, ARTIFACT_GROUP_TYPE, wikiPage.getId()));

			model.put("approvalWorkflows", approvalWorkflows);
			model.put("approvalHistory", artifactApprovalManager.findApprovalHistoryByArtifact(user, wikiPage.getId()));

			model.put("pageHistory", wikiPageManager.findHistoryByWikiPage(user, wikiPage.getId()));

			// additional security model
			populateSecurityModel(user, wikiPage, model);

			// The optional forward id is copied into the model unchanged, for the view to use.
			String forwardDocId = request.getParameter("forward_doc_id");
			if (forwardDocId != null) {
				model.put("forwardDocId", forwardDocId);
			}
		}
		// The info view is returned even when the page is null; in that case the model holds only
		// the base entries.
		return new ModelAndView("/wikispace/pageInfo.jsp", model);
	}

	/**
	 * display a revision of wiki page
	 *
	 * @param request
	 *            HTTP request
	 * @param response
	 *            HTTP response
	 *
	 * @return the page view with the requested revision
	 */
	public ModelAndView displayWikiPageRevision(HttpServletRequest request, HttpServletResponse response) {
		// NumberUtils.toInt gives 0 for a missing or non-numeric doc_id, so such a request asks
		// displayWikiPage for page id 0. The requested revision is read later from the "revision"
		// parameter.
		Integer wikiPageId = new Integer(NumberUtils.toInt(request.getParameter("doc_id")));
		return this.displayWikiPage(request, wikiPageId);
	}

	/**
	 * Restore a page to a revision.
	 *
	 * @param request
	 *            HTTP request
	 * @param response
	 *            HTTP response
	 *
	 * @return the page view with the requested revision
	 */
	public ModelAndView restoreWikiPageRevision(HttpServletRequest request, HttpServletResponse response) {
		Map model = wikiPageControllerSupport.buildWikiPageBaseModelByRequest(request);
		WikiPageDto wikiPage = (WikiPageDto) model.get("wikiPage");
		// The outcome is preset to error, so only a restore that completes without an exception
		// switches it to success.
		model.put(KEY_OPERATION_RESULT, OPERATION_RESULT_ERROR);

		if (wikiPage == null) {
			return new ModelAndView(PERMISSION_DENIED_VIEW, model);
		}

		UserDto user = (UserDto) request.getUserPrincipal();

		// if set, will redirect to this page after the restore
		String forwardDocId = request.getParameter("forward_doc_id");
		// A blank or whitespace-only revision is passed on as null.
		String revision = StringUtils.trimToNull(request.getParameter("revision"));

		try {
			artifactManager.restoreRevisionContent(user, wikiPage, revision, request);
			model.put(WikiPageMultiActionController.KEY_OPERATION_RESULT,
					WikiPageMultiActionController.OPERATION_RESULT_SUCCESS);
		} catch (Exception ex) {
			logger.error("Unable to check-in old revision", ex);
			globalMessages.addMessage(2,
					"Unable to check in old revision, because: " + ex.getMessage());
		}

		// The redirect goes to /wiki/<forward_doc_id> when that parameter is given. Otherwise it
		// goes to the versioned link for the revision held by the page's additional info, which
		// was loaded before the restore.
		String viewName = "redirect:"
				+ (forwardDocId == null ? wikiPage.getUrlLinkVersioned(wikiPage.getAdditionalInfo().getRevision()) : "/wiki/"
						+ forwardDocId);
		return new ModelAndView(viewName, model);
	}

	/**
	 * Compare two revisions of a Wiki page.
	 *
	 * @param request
	 *            HTTP request
	 * @param response
	 *            HTTP response
	 *
	 * @return the page view comparing the requested revisions
	 */
	public ModelAndView compareWikiPageRevisions(HttpServletRequest request, HttpServletResponse response) {
		Map model = wikiPageControllerSupport.buildWikiPageBaseModelByRequest(request);
		WikiPageDto wikiPage = (WikiPageDto) model.get("wikiPage");

		if (wikiPage == null) {
			return new ModelAndView(PERMISSION_DENIED_VIEW, model);
		}

		// Missing or non-numeric revision parameters become 0.
		int revision1 = NumberUtils.toInt(request.getParameter("revision1"));
		int revision2 = NumberUtils.toInt(request.getParameter("revision2"));

		// If the first revision is bigger than the second, swap them
		if (revision1 > revision2) {
			int temp = revision1;
			revision1 = revision2;
			revision2 = temp;
		}

		String contentFirst = "";
		String contentSecond = "";

		// Calculate the diff only if the two revisions are not equals.
		if (revision1 != revision2) {
			// A revision of 0 or below is passed as a null revision; for example, revision1=0 and
			// revision2=4 load contents for null and "4".
			String r1 = revision1 <= 0 ? null : Integer.toString(revision1);
			String r2 = revision2 <= 0 ? null : Integer.toString(revision2);

			contentFirst = wikiPageControllerSupport.getWikiPageContent(request, wikiPage, r1, false);
			contentSecond = wikiPageControllerSupport.getWikiPageContent(request, wikiPage, r2, false);
		}

		String diffHtml = "";

		// If diffing or pretty-printing throws IOException, the view gets an empty diffHtml and
		// the error is only logged.
		try {
			String unidiff = DiffGenerator.getInstance().generateDiff(contentFirst, contentSecond);
			diffHtml = DiffHtmlPrettyPrinter.getInstance().prettyPrintUnidiff(unidiff);
		} catch (IOException ex) {
			logger.error("Unable to calculate wiki diff", ex);
		}

		// The stored revisions are the swapped ones, so the view always receives them in ascending
		// order.
		model.put("revisionFirst", new Integer(revision1));
		model.put("revisionSecond", new Integer(revision2));
		model.put("diffHtml", diffHtml);

		return new ModelAndView("/wikispace/comparePageRevisions.jsp", model);
	}

	/**
	 * Adds the history, diff and approval permission flags to the model. Callers must pass a
	 * non-null page, and a page that is not a user page must have a project, because its group id
	 * and id are read.
	 */
	protected void populateSecurityModel(UserDto user, WikiPageDto wikiPage, Map model) {

		boolean userCanBrowseHistory = false;
		boolean userCanDiffRevisions = false;
		// For project pages, history access depends on the "document_view_history" permission
		// checked against a group built from the project. For user pages it depends only on
		// whether the page is writable.
		if (!wikiPage.isUserPage()) {
			GroupDto group = new GroupDto(wikiPage.getProject().getGroupId(), 2, wikiPage.getProject().getId());
			userCanBrowseHistory = Acl.hasUserPermission(user, "document_view_history", group);
		} else {
			userCanBrowseHistory = wikiPage.isWritable();
		}

		// diffing needs at least two revisions
		if (userCanBrowseHistory && wikiPage.getAdditionalInfo() != null
				&& NumberUtils.toInt(wikiPage.getAdditionalInfo().getRevision()) > 1) {
			userCanDiffRevisions = true;
		}

		model.put("userCanBrowseHistory", Boolean.valueOf(userCanBrowseHistory));
		model.put("userCanDiffRevisions", Boolean.valueOf(userCanDiffRevisions));

		// The approval entries are added only when approval is licensed; otherwise the model holds
		// just the false license flag.
		boolean isArtifactApprovalLicensed = artifactApprovalManager.isArtifactApprovalLicensed();
		model.put("isArtifactApprovalLicensed", Boolean.valueOf(isArtifactApprovalLicensed));
		if (isArtifactApprovalLicensed) {
			model.put("canApplyOrRemoveApprovalWorkflow",
					artifactApprovalManager.canApplyOrRemoveApprovalWorkflow(user, wikiPage));
			// The state and approve-workflow flags need a workflow applied to the page, and the
			// pending-step flag also needs a pending history entry.
			if (wikiPage.getAdditionalInfo() != null && wikiPage.getAdditionalInfo().isApprovalWorkflowApplied()) {
				model.put("approvalState", artifactApprovalManager.findApprovalStateByArtifact(user, wikiPage.getId()));
				model.put("canApproveWorkflow", artifactApprovalManager.canApproveWorkflow(user, wikiPage.getAdditionalInfo()
						.getApprovalWorkflow().getId()));

				ArtifactApprovalHistoryEntryDto historyEntry = artifactApprovalManager.findPendingApprovalStepByArtifact(user,
						wikiPage.getId());
				if (historyEntry != null) {
					model.put("canApprovePendingStep",
							artifactApprovalManager.canApproveStep(user, historyEntry.getStep().getId()));
				}
			}
		}
	}

	/**
	 * Shows the wiki structure browser.
	 *
	 * @return the wiki structure browser view
	 */
	public ModelAndView browseStructure(HttpServletRequest request, HttpServletResponse response) {
		// Returns the structure browser view with no model data.
		return new ModelAndView("/wikispace/wikiStructureBrowser.jsp");
	}

	/**
	 * Gets all image attachments for the specified WikiPage and returns a ModelAndView object
	 * containing the image attachments.
	 *
	 * @param request
	 *            HTTP request
	 * @param response
	 *            HTTP response
	 * @return a ModelAndView object containing a list of image WikiPageComments for the specified
	 *         WikiPage.
	 */
	public ModelAndView getImageAttachments(HttpServletRequest request, HttpServletResponse response) {
		Map model = wikiPageControllerSupport.buildWikiPageBaseModelByRequest(request);

		WikiPageDto wikiPage = (WikiPageDto) model.get("wikiPage");
		if (wikiPage != null) {
			UserDto user = (UserDto) request.getUserPrincipal();

			List list = wikiPageCommentDao.findByWikiPageId(user, wikiPage.getId());

			// Filter for image attachments only
			List images = new ArrayList();
			// MIME types come from the servlet container's mapping, looked up by file name.
			ServletContext context = request.getSession().getServletContext();
			for (int i = 0; i < list.size(); i++) {
				WikiPageCommentDto attachment = (WikiPageCommentDto) list.get(i);

				String fileName = attachment.getFilename();
				// Entries without a file name are skipped, so only attachments can pass the
				// filter.
				if (fileName != null) {
					// The name is lower-cased before lookup so that upper-case extensions resolve
					// too. For example, "Logo.PNG" becomes "logo.png", and any mapped type
					// containing "image", such as image/png, keeps the entry.
					String mimeType = context.getMimeType(fileName.toLowerCase());

					if (mimeType != null && mimeType.indexOf("image") != -1) {
						images.add(attachment);
					}
				}
			}
			// The filtered list replaces nothing in the base model's other entries and is stored
			// under "pageComments" for the image dialog view.
			model.put("pageComments", images);
		}

		return new ModelAndView("/js/wysiwyg/tiny_mce/plugins/codebeamer/addUpdateImages.jsp", model);
	}

	/**
	 * Deletes a WikiPage. Workspace wiki start pages can't be deleted.
	 *
	 * @param request
	 *            HTTP request
	 * @param response
	 *            HTTP response
	 */
	public ModelAndView deleteWikiPage(HttpServletRequest request, HttpServletResponse response) {

		UserDto user = (UserDto) request.getUserPrincipal();

		Map model = wikiPageControllerSupport.buildWikiPageBaseModelByRequest(request);

		WikiPageDto wikiPage = (WikiPageDto) model.get("wikiPage");
		// Without a page, the permission-denied view is returned with no model.
		if (wikiPage == null) {
			return new ModelAndView(PERMISSION_DENIED_VIEW);
		}
		// do not delete User homepages
		if (wikiPage.isUserHomePage()) {
			throw new IllegalArgumentException("User homepages can't be deleted");
		}
		// do not delete Navigation bar pages
		if (wikiPage.isProjectNavigationBarPage()) {
			throw new IllegalArgumentException("Navigation bar pages can't be deleted");
		}
		// do not delete Project homepages
		if (wikiPage.isProjectHomePage()) {
			throw new IllegalArgumentException("Project homepages can't be deleted");
		}

		try {
			// An AccessRightsException is only logged, and a vetoed change is only reported
			// through globalMessages. In both cases the handler still redirects as if the delete
			// had happened.
			wikiPageManager.remove(user, wikiPage.getId(), new ActionData(request));
		} catch (AccessRightsException ex) {
			logger.error("Unable to delete Wiki page", ex);
		} catch (ChangeVetoedException ex) {
			globalMessages.addMessage(2, ex.getMessage());
		}

		// The redirect goes to the parent page when there is one; otherwise to "/user" for user
		// pages, or else to the project's link, which needs a non-null project.
		String forwardUrl = "redirect:"
				+ (wikiPage.getParent() != null ? wikiPage.getParent().getUrlLink() : (wikiPage.isUserPage() ? "/user"
						: wikiPage.getProject().getUrlLink()));
		return new ModelAndView(forwardUrl);
	}

	public ModelAndView lockWikiPage(HttpServletRequest request, HttpServletResponse response) {
		return setLockWikiPage(request, response, true);
	}

	public ModelAndView unlockWikiPage(HttpServletRequest request, HttpServletResponse response) {
		return setLockWikiPage(request, response, false);
	}

	/**
	 * Shared by the lock and unlock handlers; the flag chooses between lock and unlock, and both
	 * then redirect back to the page.
	 */
	protected ModelAndView setLockWikiPage(HttpServletRequest request, HttpServletResponse response, boolean lock) {
		UserDto user = (UserDto) request.getUserPrincipal();
		Map model = wikiPageControllerSupport.buildWikiPageBaseModelByRequest(request);
		WikiPageDto wikiPage = (WikiPageDto) model.get("wikiPage");
		if (wikiPage != null) {
			// The lock helper is built from the current request and is also handed the request on
			// each lock or unlock call.
			ArtifactLocks locking = new ArtifactLocks(request);
			if (!lock) {
				if (logger.isDebugEnabled()) {
					logger.debug("Unlock Wiki Page id: " + wikiPage.getId());
				}
				locking.unlock(wikiPage.getId(), request);
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("Lock Wiki Page id: " + wikiPage.getId() + " by user id: " + user.getId());
				}
				locking.lock(wikiPage.getId(), request);
			}
		}
		// This null check comes after the locking block, which already skipped a null page, so
		// nothing is locked before the permission-denied view is returned.
		if (wikiPage == null) {
			return new ModelAndView(PERMISSION_DENIED_VIEW);
		}
		String forwardUrl = "redirect:" + wikiPage.getUrlLink();
		return new ModelAndView(forwardUrl);
	}

}
