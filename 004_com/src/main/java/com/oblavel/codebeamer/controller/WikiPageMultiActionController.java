/*
 * Handles the wiki page web requests of a Spring MultiActionController: rendering raw wiki markup,
 * showing a page with its navigation bar, showing the page properties screen, restoring a
 * revision, listing image attachments, deleting a page, and locking or unlocking it. Most handlers
 * start from a base model built by WikiPageControllerSupport and read the page from its
 * "pageRevision" or "wikiPage" entry. A null page there means the user gets the permission-denied
 * view or an error message. The page view and the properties screen share populateSecurityModel
 * and getPageChildren. All collaborators are injected through setters and must be set before any
 * request is handled.
 */
package com.oblavel.codebeamer.controller;

import com.calsanix.jspwiki.providers.ProviderUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.WikiPageControllerSupport;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactApprovalManager;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.EntityLabelManager;
import com.oblavel.codebeamer.manager.EntityReferenceManager;
import com.oblavel.codebeamer.manager.SubscriptionManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.navigation.History;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.GroupDao;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalWorkflowDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.Directory;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.servlet.docs.notification.DocNotificationAction;
import com.oblavel.codebeamer.servlet.docs.permission.AbstractDocPermissionsAction;
import com.oblavel.codebeamer.servlet.docs.permission.DocumentPermissionForm;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.util.ArrayList;
import java.util.Collections;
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

/**
 * A multi-action controller for {@link WikiPageDto} objects.
 */
public class WikiPageMultiActionController extends MultiActionController {

	/**
	 * Put under "errorMessages" by displayWikiPage when the base model holds no readable page
	 * revision, so the page view still renders, but only with this message.
	 */
	public static final String WIKI_PAGE_VIEW_DENIED = "You are not authorized to view this wiki page.";

	/**
	 * View returned by the restore, delete and lock handlers when the base model holds no wiki
	 * page.
	 */
	public static final String PERMISSION_DENIED_VIEW = "/admin/permissionDenied.jsp";

	/**
	 * Model key for the outcome of restoreWikiPageRevision, which sets it to error first and
	 * changes it to success only when the restore returns without throwing.
	 */
	public static final String KEY_OPERATION_RESULT = "operationResult";
	public static final String OPERATION_RESULT_ERROR = "error";
	public static final String OPERATION_RESULT_SUCCESS = "success";
	
	private static Logger logger = Logger.getLogger(WikiPageMultiActionController.class);
	
	/**
	 * Group type id passed to the label and subscription lookups in displayWikiPage, which also
	 * puts the literal 5 under "groupTypeId", so the two values must be changed together.
	 */
	protected static final Integer ARTIFACT_GROUP_TYPE = new Integer(5);
	
	/**
	 * These collaborators are assigned only by the setters below and no handler checks them for
	 * null, so each one a handler uses must be wired before requests arrive.
	 */
	private ArtifactDao artifactDao;
	private ArtifactManager artifactManager;
	private ArtifactApprovalManager artifactApprovalManager;
	private EntityLabelManager entityLabelManager;
	private EntityReferenceManager entityReferenceManager;
	private SubscriptionManager subscriptionManager;
	private WikiMarkupProcessor wikiMarkupProcessor;
	private WikiPageManager wikiPageManager;
	private WikiPageControllerSupport wikiPageControllerSupport;
	
	/**
	 * Used only to configure the DocNotificationAction that populatePermissionModel creates.
	 */
	private GroupDao groupDao;
	private RoleDao roleDao;

	/**
	 * @param artifactManager the artifactManager to set
	 */
	public void setArtifactManager(ArtifactManager artifactManager) {
		this.artifactManager = artifactManager;
	}

	/**
	 * @param artifactDao the artifactDao to set
	 */
	public void setArtifactDao(ArtifactDao artifactDao) {
		this.artifactDao = artifactDao;
	}
	
	/**
	 * @param artifactApprovalManager the artifactApprovalManager to set
	 */
	public void setArtifactApprovalManager(ArtifactApprovalManager artifactApprovalManager) {
		this.artifactApprovalManager = artifactApprovalManager;
	}

	/**
	 * @param entityLabelManager the entity label manager to set
	 */
	public void setEntityLabelManager(EntityLabelManager entityLabelManager) {
		this.entityLabelManager = entityLabelManager;
	}
	
	/**
	 * @param entityReferenceManager the entity reference manager to set
	 */
	public void setEntityReferenceManager(EntityReferenceManager entityReferenceManager) {
		this.entityReferenceManager = entityReferenceManager;
	}
	
	/**
	 * @param subscriptionManager the subscription manager to set
	 */
	public void setSubscriptionManager(SubscriptionManager subscriptionManager) {
		this.subscriptionManager = subscriptionManager;
	}

	/**
	 * @param wikiMarkupProcessor the wikiMarkupProcessor to set
	 */
	public void setWikiMarkupProcessor(WikiMarkupProcessor wikiMarkupProcessor) {
		this.wikiMarkupProcessor = wikiMarkupProcessor;
	}

	/**
	 * @param wikiPageManager the wikiPageManager to set
	 */
	public void setWikiPageManager(WikiPageManager wikiPageManager) {
		this.wikiPageManager = wikiPageManager;
	}
	
	/**
	 * @param wikiPageControllerSupport the wikiPageControllerSupport to set
	 */
	public void setWikiPageControllerSupport(WikiPageControllerSupport wikiPageControllerSupport) {
		this.wikiPageControllerSupport = wikiPageControllerSupport;
	}

	/**
	 * Render the wiki content only, so it can be viewed in popup windows. The minimum parameter: request attribute 
	 * "pageContent". The view is taken from the request attribute "viewName".
	 */
	public ModelAndView displayWikiContent (HttpServletRequest request, HttpServletResponse response) {		
		UserDto user = (UserDto)request.getUserPrincipal();

		// Both values are read from request attributes, not parameters, so whatever forwards or
		// includes this handler must set them first; viewName is used as the view name unchanged.
		String content = (String)request.getAttribute("pageContent");
		String viewName = (String)request.getAttribute("viewName");
		// The markup is converted with a null project, and the HTML result replaces the raw markup
		// under the same "pageContent" key.
		content = this.wikiMarkupProcessor.transformToHtml(request, content, "W", false, (ProjectDto) null, user);
		Map model = new HashMap();
		model.put("pageContent", content);
		
		return new ModelAndView(viewName, model);
	}
	
	/**
	 * Also serves displayWikiPageRevision, which is why the page id is a parameter instead of
	 * being read from the request here.
	 */
	public ModelAndView displayWikiPage(HttpServletRequest request, Integer wikiPageId) {
		UserDto user = (UserDto) request.getUserPrincipal();
		// The base model supplies "pageRevision", "canEditPage" and "displayFormat"; a null
		// revision falls through to the not-authorized message below.
		Map<String, Object> model = this.wikiPageControllerSupport.buildWikiPageBaseModelById(request, wikiPageId, null);
		ArtifactRevision<WikiPageDto> pageRevision = (ArtifactRevision)model.get("pageRevision");
		WikiPageDto wikiPage = (pageRevision != null) ? pageRevision.getDto() : null;
		
		if (wikiPage != null) {
			// A deleted page still goes to the page view, but with only an error message and none
			// of the content, children, labels or security keys added below.
			if (wikiPage.isDeleted()) {
				model.put("errorMessages", "This wiki page has been deleted.");
			} else {
				Directory baseline = pageRevision.getBaseline();
				
				// Visits to navigation bar and tracker pages are recorded in History against the
				// project id, and only when the page has a project. Other pages record the page
				// id, the baseline root id when a baseline is viewed, and the project id when
				// there is one.
				if (wikiPage.isProjectNavigationBarPage() || wikiPage.isTrackerPage()) {
					if (wikiPage.getProject() != null) {
						History.add(user, 2, wikiPage.getProject().getId(), null, wikiPage.getProject().getId());
					}
				} else {
					History.add(user, 52, wikiPage.getId(), baseline != null ? baseline.getRoot().getId() : null, wikiPage.getProject() != null ? wikiPage.getProject().getId() : null);
				}
				
				// Unboxing requires the base model to hold a Boolean under "canEditPage"; the same
				// value is later exposed as "canEdit".
				boolean isRevisionEditable = (Boolean)model.get("canEditPage");
				// The baseline (null for the head) is set as the provider page context before the
				// content is read and converted. The finally block resets it to null, so it does
				// not stay set after this request, even when reading or rendering throws.
				ProviderUtils.setPageContext(baseline);
				
				try {
					String content = this.wikiPageControllerSupport.getWikiPageContent(request, pageRevision, true);
					
					// Only the "H" display format is converted to HTML here; any other format puts
					// the content into the model as returned.
					if ("H".equals(model.get("displayFormat"))) {
						content = this.wikiMarkupProcessor.transformToHtml(request, content, "W", false, isRevisionEditable, wikiPage, user);
					}
					
					model.put("pageContent", content);
					
					// Project pages with a generic reference id get a navigation bar loaded from
					// the same baseline as the page. If the revision or its page is missing, the
					// three navBar keys are simply left out.
					if (wikiPage.isProjectPage() && wikiPage.getGenericReferenceId() != null) {
						ArtifactRevision<WikiPageDto> navigationBarRevision = this.wikiPageManager.findRevision(user, wikiPage.getGenericReferenceId(), baseline != null ? baseline.getRoot().getId() : null);
						
						if (navigationBarRevision != null && navigationBarRevision.getDto() != null) {
							WikiPageDto navigationPage = navigationBarRevision.getDto();
							String navBarContent = this.wikiPageControllerSupport.getWikiPageContent(request, navigationBarRevision, false);
							navBarContent = this.wikiMarkupProcessor.transformToHtml(request, navBarContent, "W", false, navigationPage, user);
							
							model.put("navBarPage", navigationPage);
							model.put("navBarRevision", navigationBarRevision);
							model.put("navBarContent", navBarContent);
						}
					}
				} finally {
					ProviderUtils.setPageContext(null);
				}
				
				// Children, comments, labels and the subscription are gathered after the page
				// context has been cleared.
				model.put("pageChildren", getPageChildren(user, pageRevision));
				model.put("docComments", artifactManager.getArtifactAttachmentGroups(user, pageRevision));
				model.put("entityLabels", entityLabelManager.findEntityLabelsByEntityAndUser(user, ARTIFACT_GROUP_TYPE, wikiPage.getId()));
				model.put("entitySubscription", subscriptionManager.findSubscriptionByUserAndEntity(user, ARTIFACT_GROUP_TYPE, wikiPage));
				model.put("groupTypeId", 5);
				model.put("canEdit", isRevisionEditable);
				
				populateSecurityModel(user, wikiPage, model);
			}
		} else {
			model.put("errorMessages", WIKI_PAGE_VIEW_DENIED);
		}
		
		return new ModelAndView("/wikispace/displayPage.jsp", model);
	}
	
	public ModelAndView displayWikiPageProperties(HttpServletRequest request, HttpServletResponse response) {
		// When the request resolves to no page, none of the keys below are added, but pageInfo.jsp
		// is still returned with the bare base model.
		Map<String, Object> model = this.wikiPageControllerSupport.buildWikiPageBaseModelByRequest(request);
		ArtifactRevision<WikiPageDto> pageRevision = (ArtifactRevision)model.get("pageRevision");
		WikiPageDto wikiPage = (pageRevision != null) ? pageRevision.getDto() : null;
		
		if (wikiPage != null) {
			model.put("documentRevision", wikiPage);

			UserDto user = ControllerUtils.getCurrentUser(request);
			ProjectDto project = ControllerUtils.getCurrentProject(request);
			Directory baseline = pageRevision.getBaseline();
			List<ArtifactApprovalWorkflowDto> approvalWorkflows = null;

			// Approval workflows are looked up only for a head revision viewed inside a current
			// project; for a baseline or with no project, "approvalWorkflows" holds null.
			if (baseline == null && project != null) {
				approvalWorkflows = this.artifactApprovalManager.findArtifactApprovalWorkflows(user, project.getId());
			}
			
			model.put("pageChildren", getPageChildren(user, pageRevision));
			model.put("docComments", artifactManager.getArtifactAttachmentGroups(user, pageRevision));
			model.put("attributes", artifactManager.getArtifactDao().getAttributes(user, pageRevision, true));
			model.put("pageIncomingLinks", this.entityReferenceManager.findAndResolveByTarget(user, pageRevision, null));
			model.put("pageOutgoingLinks", this.entityReferenceManager.findAndResolveBySource(user, pageRevision, null));
			model.put("approvalWorkflows", approvalWorkflows);
			model.put("approvalHistory", artifactApprovalManager.findApprovalHistoryByArtifact(user, wikiPage.getId()));
			model.put("pageLock", this.artifactManager.getLock(user, wikiPage.getId()));
			
			// The pagination object taken from the request is filled by getRevisionHistory, stored
			// back on the request, and exposed as "pageHistory".
			PaginatedDtoList<WikiPageDto> historyPage = ControllerUtils.getCurrentPage(request);
			historyPage = wikiPageManager.getRevisionHistory(user, wikiPage.getId(), historyPage);
			ControllerUtils.setCurrentPage(request, historyPage);
			model.put("pageHistory", historyPage);
			model.put("baselines", this.artifactDao.findArtifactBaselines(user, wikiPage));
			
			populateSecurityModel(user, wikiPage, model);
			
			// The permission and notification forms are built only for pages that belong to a
			// project.
			if (wikiPage.getProject() != null) {
				populatePermissionModel(user, request, wikiPage, model);
			}	
			
			final String forwardDocId = request.getParameter("forward_doc_id");
			// Passed to the view only when the parameter is present.
			if (forwardDocId!=null) {
				model.put("forwardDocId", forwardDocId);
			}
		}
		
		return new ModelAndView("/wikispace/pageInfo.jsp", model);
	}
	
	public ModelAndView displayWikiPageRevision(HttpServletRequest request, HttpServletResponse response) {
		// NumberUtils.toInt gives 0 for a missing or non-numeric doc_id, for example "abc" becomes
		// 0, and that id is handed on to displayWikiPage.
		Integer wikiPageId = new Integer(NumberUtils.toInt(request.getParameter("doc_id")));
		
		return displayWikiPage(request, wikiPageId);
	}
	
	public ModelAndView restoreWikiPageRevision(HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> model = this.wikiPageControllerSupport.buildWikiPageBaseModelByRequest(request);
		ArtifactRevision<WikiPageDto> pageRevision = (ArtifactRevision)model.get("pageRevision");
		WikiPageDto wikiPage = (pageRevision != null) ? pageRevision.getDto() : null;
		// Preset to error, so every path that does not reach the success line, including the
		// permission-denied return, reports error.
		model.put(KEY_OPERATION_RESULT, OPERATION_RESULT_ERROR);

		if (wikiPage == null) {
			return new ModelAndView(PERMISSION_DENIED_VIEW, model);
		}
		
		UserDto user = (UserDto) request.getUserPrincipal();
		final String forwardDocId = request.getParameter("forward_doc_id");

		// Any exception from the restore is logged and shown as a global error message, and the
		// redirect below runs either way.
		try {
			this.artifactManager.restoreRevisionContent(user, pageRevision, request, null);
			model.put(KEY_OPERATION_RESULT, OPERATION_RESULT_SUCCESS);
		} catch (Exception ex) {
			logger.error("Unable to check-in old revision", ex);
			GlobalMessages.getInstance(request).error("Unable to check in old revision, because: " + ex.getMessage());
		}

		// The redirect goes to "/wiki/" plus forward_doc_id only when it is all digits, for
		// example "42" gives "redirect:/wiki/42". A null value or one like "4a" sends the user
		// back to the page's own link.
		final String viewName = "redirect:" + (forwardDocId==null || !NumberUtils.isDigits(forwardDocId) ? wikiPage.getUrlLink() : "/wiki/"+forwardDocId);
		return new ModelAndView(viewName, model);
	}
	
	/**
	 * Collects the attachments of the wiki page whose mime type is an image type.
	 *  
	 * @return the model with the images attached to the wiki page.
	 */
	public ModelAndView getImageAttachments(HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> model = this.wikiPageControllerSupport.buildWikiPageBaseModelByRequest(request);
		// This handler reads the "wikiPage" model entry rather than "pageRevision".
		WikiPageDto wikiPage = (WikiPageDto)model.get("wikiPage");
		String docIdParam = StringUtils.trimToNull(request.getParameter("doc_id"));

		if (docIdParam!=null && wikiPage!=null) {
			// doc_id must be numeric here, because Integer.valueOf throws NumberFormatException
			// for other text.
			Integer wikiPageId = Integer.valueOf(docIdParam);
			UserDto user = (UserDto)request.getUserPrincipal();
			Integer projectId = wikiPage.getProject()==null ? null : wikiPage.getProject().getId();
			// The singleton list limits the child lookup to the one type id given, and it passes
			// the page's project id, which is null for a page without a project.
			PaginatedDtoList<ArtifactDto> attachments = this.artifactManager.findByParent(user, projectId, wikiPageId, Collections.singletonList(Integer.valueOf(13)), null, Boolean.FALSE, null);
			List<ArtifactDto> images = new ArrayList<ArtifactDto>();
			ServletContext context = request.getSession().getServletContext();

			for (ArtifactDto attachment : attachments.getList()) {
				// Entries without a file size are skipped. The name is lowercased before the
				// container's mime lookup, for example "Logo.PNG" becomes "logo.png", and it is
				// kept when the returned type contains "image", such as "image/png".
				if (attachment.getFileSize() != null) {
					String mimeType = context.getMimeType(attachment.getName().toLowerCase());

					if (mimeType!=null && mimeType.indexOf("image")!=-1) {
						images.add(attachment);
					}
				}
			}

			// The filtered images go under "pageComments"; when doc_id or the page is missing, the
			// key is absent and the same view is returned.
			model.put("pageComments", images);
		}

        return new ModelAndView("/js/wysiwyg-new/tiny_mce/plugins/cbimage/image.jsp", model);
	}
	
	public ModelAndView deleteWikiPage(HttpServletRequest request, HttpServletResponse response) {
		UserDto user = (UserDto) request.getUserPrincipal();
		Map model = this.wikiPageControllerSupport.buildWikiPageBaseModelByRequest(request);
		WikiPageDto wikiPage = (WikiPageDto) model.get("wikiPage");
		
		// The null check runs first, then user home pages, navigation bar pages and project home
		// pages are refused with IllegalArgumentException before any removal is attempted.
		if (wikiPage == null) {
			return new ModelAndView(PERMISSION_DENIED_VIEW);
		} else if (wikiPage.isUserHomePage()) {
			throw new IllegalArgumentException("User homepages can't be deleted");
		} else if (wikiPage.isProjectNavigationBarPage()) {
			throw new IllegalArgumentException("Navigation bar pages can't be deleted");
		} else if (wikiPage.isProjectHomePage()) {
			throw new IllegalArgumentException("Project homepages can't be deleted");
		}
		
		// An AccessRightsException is only logged, and a ChangeVetoedException message is shown as
		// a global error. In both cases the redirect below still happens, as if the delete had
		// succeeded.
		try {
			this.wikiPageManager.remove(user, wikiPage.getId(), request);
		} catch (AccessRightsException ex) {
			logger.error("Unable to delete Wiki page", ex);
		} catch (ChangeVetoedException ex) {
			GlobalMessages.getInstance(request).error(ex.getMessage());			
		}
		
		// After the delete, the user is sent to the parent page's link, or to "/user" for a user
		// page without a parent, or else to the project's link.
		String forwardUrl = "redirect:" + (wikiPage.getParent() != null ? wikiPage.getParent().getUrlLink() : (wikiPage.isUserPage() ? "/user" : wikiPage.getProject().getUrlLink()));
		
		return new ModelAndView(forwardUrl);
	}
	
	public ModelAndView lockWikiPage(HttpServletRequest request, HttpServletResponse response) {
		return setLockWikiPage(request, response, true);
	}
	
	public ModelAndView unlockWikiPage(HttpServletRequest request, HttpServletResponse response) {
		return setLockWikiPage(request, response, false);
	}
	
	/**
	 * lockWikiPage and unlockWikiPage share this method: the flag picks lock or unlock, both get
	 * the same true third argument, and on success the user is redirected back to the page's own
	 * link.
	 */
	protected ModelAndView setLockWikiPage(HttpServletRequest request, HttpServletResponse response, boolean lock) {
		UserDto user = (UserDto) request.getUserPrincipal();
		Map model = this.wikiPageControllerSupport.buildWikiPageBaseModelByRequest(request);
		WikiPageDto wikiPage = (WikiPageDto) model.get("wikiPage");
		
		if (wikiPage != null) {
			if (lock) {
				this.artifactManager.lock(user, wikiPage.getId(), true);
			} else {
				this.artifactManager.unlock(user, wikiPage.getId(), true);
			}
		} else {
			return new ModelAndView(PERMISSION_DENIED_VIEW);
		}
		
		String forwardUrl = "redirect:" + wikiPage.getUrlLink();
		
		return new ModelAndView(forwardUrl);
	}
	
	/**
	 * Setup the security permission checks for the given WikiPage and the User.
	 * 
	 * @param user the User who is authenticated in the actual session
	 * @param wikiPage the WikiPage (not revision) which will displayed to the end user
	 * @param model the Spring MVC model, where we put all the outputs of this method
	 */
	protected void populateSecurityModel(UserDto user, WikiPageDto wikiPage, Map<String, Object> model) {
		// Both flags start false and stay false unless the checks below grant them.
		boolean userCanBrowseHistory = false;
		boolean userCanDiffRevisions = false;
		
		// For user pages, history access follows whether the page is writable. Other pages need
		// the "document_view_history" permission on a group built from the project's group id and
		// project id, which requires the page to have a project.
		if (wikiPage.isUserPage()) {
			userCanBrowseHistory = wikiPage.isWritable();
		} else {
			GroupDto group = new GroupDto(wikiPage.getProject().getGroupId(), 2, wikiPage.getProject().getId());
			userCanBrowseHistory = Acl.hasUserPermission(user, "document_view_history", group);
		}
		
		// Diffing also needs more than one version, for example a page at version 1 can have its
		// history browsed but gets userCanDiffRevisions false.
		if (userCanBrowseHistory && wikiPage.getVersion().intValue() > 1) {
			userCanDiffRevisions = true;
		}
		
		model.put("userCanBrowseHistory", userCanBrowseHistory);
		model.put("userCanDiffRevisions", userCanDiffRevisions);
		
		// Approval keys are added only when the feature is licensed. The workflow-specific keys
		// are added only when the page's additional info carries an approval workflow; otherwise
		// the view sees them absent.
		boolean isArtifactApprovalLicensed = this.artifactApprovalManager.isArtifactApprovalLicensed();
		
		model.put("isArtifactApprovalLicensed", isArtifactApprovalLicensed);
		
		if (isArtifactApprovalLicensed) {
			model.put("canApplyOrRemoveApprovalWorkflow", this.artifactApprovalManager.canApplyOrRemoveApprovalWorkflow(user, wikiPage));
			
			if (wikiPage.getAdditionalInfo()!=null && wikiPage.getAdditionalInfo().getApprovalWorkflow() != null) {
				model.put("approvalState", this.artifactApprovalManager.findApprovalStateByArtifact(user, wikiPage));
				model.put("canApproveWorkflow", this.artifactApprovalManager.canApproveWorkflow(user, wikiPage.getAdditionalInfo().getApprovalWorkflow().getId()));
				model.put("canRejectDocumentInWorkflow", this.artifactApprovalManager.canRejectDocumentInWorkflow(user, wikiPage));
				model.put("canApprovePendingStep", this.artifactApprovalManager.canApprovePendingStep(user, wikiPage));
			}
		}
	}
	
	/**
	 * JSP expects some attributes in the request scope in order to display stuff properly
	 */
	protected void populatePermissionModel(UserDto user, HttpServletRequest request, WikiPageDto wikiPage, Map model) {
		// One single-page list and one form object serve both the notification and the permission
		// action. The form is stored under two model keys, and any key returned by both
		// prepareForm calls ends up with the permission action's value, because its putAll runs
		// second.
		List<WikiPageDto> artifacts = Collections.singletonList(wikiPage);
		DocumentPermissionForm documentPermissionForm = new DocumentPermissionForm();
		
		documentPermissionForm.setDoc_id(String.valueOf(wikiPage.getId()));
		
		// The user filter is trimmed when present; when it is absent, the form keeps its own
		// default.
		String userFilter = request.getParameter("userFilter");
		
		if (userFilter != null) {
			documentPermissionForm.setUserFilter(userFilter.trim());
		}
		
		// The form is marked as both able to be recursive and recursive before either action
		// prepares it.
		documentPermissionForm.setCanBeRecursive(true);
		documentPermissionForm.setRecursive(true);
		
		// New action instances are created on every call, and only the notification action gets
		// the DAOs.
		DocNotificationAction notificationAction = new DocNotificationAction();
		AbstractDocPermissionsAction permissionAction = new AbstractDocPermissionsAction();
		
		notificationAction.setArtifactDao(this.artifactDao);
		notificationAction.setGroupDao(groupDao);
		notificationAction.setRoleDao(roleDao);
		model.putAll(notificationAction.prepareForm(documentPermissionForm, artifacts, user));
		model.putAll(permissionAction.prepareForm(documentPermissionForm, artifacts, user));
		model.put("docNotificationForm", documentPermissionForm);
		model.put("documentPermissionForm", documentPermissionForm);
	}

	/**
	 * With a baseline, the child revisions as of that baseline are returned; for the head
	 * revision, the current children are looked up by the page id.
	 */
	private List<?> getPageChildren(UserDto user, ArtifactRevision<WikiPageDto> pageRevision) {
		Directory baseline = pageRevision.getBaseline();
		
		if (baseline != null) {
			return this.wikiPageManager.findChildPageRevisions(user, pageRevision);
		}
		
		return this.wikiPageManager.findByParent(user, pageRevision.getDto().getId());
	}
	
	/**
	 * @param groupDao the groupDao to set
	 */
	public void setGroupDao(GroupDao groupDao) {
		this.groupDao = groupDao;
	}
	
	/**
	 * @param roleDao the roleDao to set
	 */
	public void setRoleDao(RoleDao roleDao) {
		this.roleDao = roleDao;
	}
}
