/*
 * Drives a Spring form that edits, previews and saves the wiki markup of a page. The form's method
 * value sends each submit to one of three paths: edit, preview, or create/update. Showing a new
 * form also runs the edit path to fill the command. Edit and preview take a soft lock on an
 * existing page when the model says the user may edit it. Saving an existing page releases that
 * lock, and so does cancel. A single section is found by a character position inside its heading
 * line: its text is cut out for editing and overlaid back into the full stored markup on save.
 * Every finished save forwards through closePopup.jsp with a target URL.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.controller.form.CreateUpdateWikiPageForm;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.WikiPageControllerSupport;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.manager.lock.ArtifactSoftLockManager;
import com.oblavel.codebeamer.manager.lock.SoftLockerInfo;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactAdditionalInfoDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactNotificationConfigDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.servlet.Utils;
import com.oblavel.codebeamer.utils.URLCoder;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import de.regnis.q.sequence.line.QSequenceLineRAByteData;
import de.regnis.q.sequence.line.QSequenceLineRAData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.CancellableFormController;
import org.tmatesoft.svn.core.internal.wc.FSMergerBySequence;
import org.tmatesoft.svn.core.wc.SVNDiffOptions;

public class CreateUpdateWikiPageController extends CancellableFormController {

	private static Logger logger = Logger.getLogger(CreateUpdateWikiPageController.class);

	/**
	 * Collaborators set through the setters below; the methods dereference them without null
	 * checks.
	 */
	private GlobalMessages globalMessages;
	private ArtifactDao artifactDao;
	private ArtifactManager artifactManager;
	private WikiMarkupProcessor wikiMarkupProcessor;
	private WikiPageControllerSupport wikiPageControllerSupport;
	private WikiPageManager wikiPageManager;

	/**
	 * @param globalMessages the globalMessages to set
	 */
	public void setGlobalMessages(GlobalMessages globalMessages) {
		this.globalMessages = globalMessages;
	}

	/**
	 * @param artifactDao the artifactDao to set
	 */
	public void setArtifactDao(ArtifactDao artifactDao) {
		this.artifactDao = artifactDao;
	}


	/**
	 * @param artifactManager the artifactManager to set
	 */
	public void setArtifactManager(ArtifactManager artifactManager) {
		this.artifactManager = artifactManager;
	}


	public void setWikiMarkupProcessor(WikiMarkupProcessor wikiMarkupProcessor) {
		this.wikiMarkupProcessor = wikiMarkupProcessor;
	}


	public void setWikiPageControllerSupport(WikiPageControllerSupport wikiPageControllerSupport) {
		this.wikiPageControllerSupport = wikiPageControllerSupport;
	}


	public void setWikiPageManager(WikiPageManager wikiPageManager) {
		this.wikiPageManager = wikiPageManager;
	}


	/**
	 * Reuses the edit path to fill the command when the form is first shown (load content, decode
	 * GET parameters, take the lock); the returned ModelAndView is discarded, so only its changes
	 * to the form matter here.
	 */
	@Override
	protected void onBindOnNewForm(HttpServletRequest request, Object command) throws Exception {
		onEditSubmit(request, (CreateUpdateWikiPageForm)command);
	}

	/* (non-Javadoc)
	 * @see org.springframework.web.servlet.mvc.AbstractFormController#referenceData(javax.servlet.http.HttpServletRequest, java.lang.Object, org.springframework.validation.Errors)
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected Map referenceData(HttpServletRequest request, Object command, Errors errors) throws Exception {
		// Supplies the editor's focus target, the base page model, the parent page and the license
		// warning. repopulateForEditing also calls this after a name conflict.
		CreateUpdateWikiPageForm form = (CreateUpdateWikiPageForm) command;
		Map referenceData = new HashMap();

		String focus = Boolean.TRUE.equals(form.getNameEditable())? "name" : "editor";      // if page name is editable (when creating a new page) then focus is set to page name textbox.
		referenceData.put("focus", focus);                                                  // Otherwase set focus to editor.

		Map model = wikiPageControllerSupport.buildWikiPageBaseModelByRequest(request);
		referenceData.putAll(model);

		UserDto user = (UserDto) request.getUserPrincipal();
		WikiPageDto parentWikiPage = findParentWikiPage(user, form);
		referenceData.put("parentWikiPage", parentWikiPage);

		// The license check needs a parent, so the "tooManyWikiPages" key is absent whenever no
		// parent page is found.
		if (parentWikiPage != null) {
			referenceData.put("tooManyWikiPages", wikiPageControllerSupport.checkTooManyWikiPagesForLicense(user, parentWikiPage, globalMessages));
		}

		return referenceData;
	}

	/**
	 * Retrieves the parent wiki page object by 'form.parent_id'.
	 * @param user
	 * @param form
	 * @return can be NULL
	 */
	private WikiPageDto findParentWikiPage(UserDto user, CreateUpdateWikiPageForm form) {
		// A null parent_id skips the lookup; any non-null id, even zero or negative, is passed to
		// the manager unchanged.
		if (form.getParent_id() == null) {
			return null;
		}

		WikiPageDto parentWikiPage = wikiPageManager.findById(user, form.getParent_id());
		return parentWikiPage;
	}

	@Override
	protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors) throws Exception {
		CreateUpdateWikiPageForm form = (CreateUpdateWikiPageForm) command;

		// trimToEmpty turns a null method into "" so the equals calls cannot throw. Unknown
		// values, including the empty one, reach the warning and fall back to preview.
		String method = StringUtils.trimToEmpty(form.getMethod());

		if (method.equals("edit")) {
			return onEditSubmit(request, form);
		}

		if (method.equals("preview")) {
			return onPreviewSubmit(request, form);
		}

		if (method.equals("create") || method.equals("update")) {
			return onCreateUpdateSubmit(form, request, errors);
		}

		logger.warn("Unknown method value: \"" + method +"\"");
		return onPreviewSubmit(request, form);
	}

	/**
	 * User clicks on Edit button.
	 * @param request
	 * @param form
	 * @return
	 */
	protected ModelAndView onEditSubmit(HttpServletRequest request, CreateUpdateWikiPageForm form) {
		// Builds the editor model. For an existing page it locks the page and, on GET, replaces
		// the form's name, ids and content with the stored values.
		Integer pageId = form.getDoc_id();

		String requestMethod = request.getMethod().toUpperCase();
		if (logger.isDebugEnabled()) {
			logger.debug("Request method <" + requestMethod + ">");
		}
		// GET requests carry name and section in the query string in an encoded form that Utils
		// decodes; values bound from a POST are used as they are.
		boolean isSubmission = "POST".equals(requestMethod);

		// Decode the name and section parameters only when not submitted via POST
		if (!isSubmission) {
			form.setName(Utils.decodeParameterString(form.getName()));
			form.setSection(Utils.decodeParameterString(form.getSection()));
		}

		Map model = new HashMap();
		model.put(getCommandName(), form);

		// Only a positive doc_id refers to a stored page; a new page skips straight to the
		// name-editable rule.
		if (pageId != null && pageId.intValue() > 0) {
			model.putAll(wikiPageControllerSupport.buildWikiPageBaseModelByRequest(request));
			WikiPageDto wikiPage = (WikiPageDto) model.get("wikiPage");

			// The lock is taken only when canEditPage is exactly Boolean.TRUE. It is released
			// later by an update in onCreateUpdateSubmit or by onCancel.
			boolean canEdit = Boolean.TRUE.equals(model.get("canEditPage"));
			if(canEdit){
				ArtifactSoftLockManager.getInstance(request.getSession().getServletContext()).lock(wikiPage, new SoftLockerInfo(request));
			}

			if (form != null && !isSubmission && wikiPage != null) {                                                    // If method is "POST" (after clicking on Save button) then do nothing.
				String pageContent = wikiPageControllerSupport.getWikiPageContent(request, wikiPage, wikiPage.getAdditionalInfo().getRevision(), false);
				form.setName(wikiPage.getName());
				form.setDoc_id(wikiPage.getId());
				form.setParent_id(wikiPage.getParent() != null ? wikiPage.getParent().getId() : null);
				form.setNavigation_id(wikiPage.getGenericReferenceId());

				// The section value is a character position within a heading line, not a section
				// number. NumberUtils.toInt gives 0 for non-numeric text. If that line does not
				// start with '!', findSectionText returns null and the editor receives null
				// content.
				String headingIndex = form.getSection();
				if (StringUtils.isNotBlank(headingIndex)) {                                                     // get only a single section
					String sectionText = findSectionText(pageContent, NumberUtils.toInt(headingIndex));
					form.setPageContent(sectionText);
				}
				else {
					form.setPageContent(pageContent);                                                                       // set the content on the form object.
				}
			}
		}

		// An existing page already has its stored name by now, so only new pages, or pages that
		// could not be loaded, get an editable name field.
		form.setNameEditable(new Boolean(StringUtils.isBlank(form.getName())));                                         // if the page name is blank, then the user can edit it.
		model.put("nameEditable", form.getNameEditable());

		if (form.getForward_doc_id() != null && form.getForward_doc_id().intValue() > 0) {
			model.put("forward_doc_id", form.getForward_doc_id());
		}

		model.put("isEditing", Boolean.TRUE);
		return new ModelAndView("/wikispace/editPage.jsp", model);
	}

	/**
	 * User clicks on Preview button.
	 * @param request
	 * @param form
	 * @return
	 */
	protected ModelAndView onPreviewSubmit(HttpServletRequest request, CreateUpdateWikiPageForm form) {
		// Renders the posted markup as HTML without saving; an existing page is also locked here,
		// under the same canEditPage rule as editing.
		UserDto user = (UserDto) request.getUserPrincipal();
		ProjectDto project = wikiPageControllerSupport.getProjectByRequest(request);

		Integer pageId = form.getDoc_id();
		WikiPageDto wikiPage = null;

		Map model = new HashMap();
		model.put(getCommandName(), form);

		// The stored page is loaded for preview only when doc_id is set and positive.
		if (pageId != null && pageId.intValue() > 0) {
			model.putAll(wikiPageControllerSupport.buildWikiPageBaseModelByRequest(request));
			wikiPage = (WikiPageDto) model.get("wikiPage");

			boolean canEdit = Boolean.TRUE.equals(model.get("canEditPage"));
			if(canEdit){
				ArtifactSoftLockManager.getInstance(request.getSession().getServletContext()).lock(wikiPage, new SoftLockerInfo(request));
			}
		}

		// wikiPage stays null for new pages, so the context then carries only the project and
		// user.
		CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(request, project, wikiPage, user);

		String pageContent = wikiMarkupProcessor.processBeforePreviewing(request, form.getPageContent(), wikiContext);
		String commitComment = wikiMarkupProcessor.processBeforePreviewing(request, form.getCommitComment(), wikiContext);

		// The processed markup replaces the form's content, so the command placed in the model
		// holds the processed markup while "pageContent" below holds HTML.
		form.setPageContent(pageContent);                                                           // update the content, after executing preview script code on it
		form.setCommitComment(commitComment);

		/*
		 * Transform the text to HTML
		 */
		if (wikiPage != null) {
			pageContent = wikiMarkupProcessor.transformToHtml(request, pageContent, "W", false, wikiPage, user);
		}
		else {
			pageContent = wikiMarkupProcessor.transformToHtml(request, pageContent, "W", false, project, user);
		}

		model.put("wikiPageName", form.getName());
		model.put("pageContent", pageContent);
		model.put("commitComment", commitComment);

		return new ModelAndView("/wikispace/previewPage.jsp", model);
	}

	/**
	 * User clicks on "Create" or "Update" button.
	 * @param form
	 * @param request
	 * @param errors
	 * @return
	 * @throws Exception
	 */
	protected ModelAndView onCreateUpdateSubmit(CreateUpdateWikiPageForm form, HttpServletRequest request, BindException errors) throws Exception {
		// Saves posted markup as a new page or as a new revision of an existing one, then runs the
		// after-save hooks and picks the forward target.
		WikiPageDto wikiPage = null;

		UserDto user = (UserDto) request.getUserPrincipal();
		Integer pageId = form.getDoc_id();

		// doc_id must be non-null here. A positive value means update; zero or negative means
		// create.
		if (pageId.intValue() > 0) {
			wikiPage = wikiPageManager.findById(user, pageId);

			// A missing or read-only page is not saved. With a null page, getSuccessView forwards
			// to "/user".
			if (wikiPage == null || !wikiPage.isWritable()) {
				logger.error("Wiki page #" + pageId + "is not accessible by user " + user);
				return new ModelAndView(getSuccessView(user, form, wikiPage, null));
			}
		}

		// Set the parent document for a NEW page
		if (wikiPage == null) {
			wikiPage = new WikiPageDto();

			// The parent is set only when parent_id is given and positive. Otherwise the
			// project fallback below applies.
			if (form.getParent_id() != null && form.getParent_id().intValue() > 0 ) {
				// The parent artifact must exist: its result is dereferenced without a null check.
				ArtifactDto parentPage = artifactDao.findById(form.getParent_id());

				if (parentPage.isWikiNotes()) {
					wikiPage.setProject(parentPage.getProject());
					wikiPage.setParent(null);
					wikiPage.setTypeId(new Integer(6));
				}
				else if (parentPage instanceof WikiPageDto && ((WikiPageDto) parentPage).isProjectNavigationBarPage()) {
					WikiPageDto homepage = (WikiPageDto) artifactDao.findById(parentPage.getProject().getWikiHomepageId());

					wikiPage.setProject(homepage.getProject());
					wikiPage.setParent(homepage);
					wikiPage.setTypeId(new Integer(6));
				}
				else {
					wikiPage.setProject(parentPage.getProject());
					wikiPage.setParent(parentPage);
					wikiPage.setTypeId(parentPage.getTypeId());
				}
			}

			// User pages may stay without a project; any other page still lacking one takes the
			// request's project.
			if (!wikiPage.isUserPage() && wikiPage.getProject() == null) { // fall back to the project of the request
				wikiPage.setProject(wikiPageControllerSupport.getProjectByRequest(request));
			}

			boolean tooManyWikiPages = wikiPageControllerSupport.checkTooManyWikiPagesForLicense(user, wikiPage, globalMessages);
			if (tooManyWikiPages) {
				// When the license limit is reached, nothing is saved and the user is forwarded to
				// the parent page instead.
				form.setForward_doc_id(wikiPage.getParentPage().getId());
				return new ModelAndView(getSuccessView(user, form, wikiPage, null));
			}
		}

		wikiPage.setName(form.getName());                                                                       // set page name

		String postedPageContent = form.getPageContent();                                                       // get the markup posted by the user
		String sectionTitle = null;
		String sectionTitleIndex = form.getSection();

		// Section save: the posted text replaces only that section inside the stored full markup,
		// so the rest of the page survives.
		if (StringUtils.isNotBlank(sectionTitleIndex)) {
			/*
			 * We're modifying a single section, which is stored as a part of the whole page:
			 *  1. Get the location of the section within the whole page
			 *  2. Replace the original section markup with the posted/modified markup
			 */
			sectionTitle = getHeadingTitle(postedPageContent);

			//	Make sure the posted section text ends with a new-line
			int lastNewLineIndex = StringUtils.lastIndexOf(postedPageContent, '\n');
			// Example: posted "!A\nz" has its last '\n' at 2, not at length-1 (3), so it becomes
			// "!A\nz\n". This keeps the following heading at the start of its own line after the
			// overlay.
			if (lastNewLineIndex != postedPageContent.length() - 1) {
				postedPageContent = postedPageContent + '\n';
			}

			String originalPageContent = wikiPageControllerSupport.getWikiPageContent(request, wikiPage, wikiPage.getAdditionalInfo().getRevision(), false);

			// The section position is resolved against the stored markup at its current revision,
			// in the same way onEditSubmit resolved it.
			int sectionBeginIndex = findSectionBeginIndex(originalPageContent, NumberUtils.toInt(sectionTitleIndex));
			int sectionEndIndex = findSectionEndIndex(originalPageContent, sectionBeginIndex);

			// Example: the original is "!A\nx\n!B\ny\n", so begin is 0 and end is 5 (the "!B").
			// Overlaying "!A\nz\n" yields "!A\nz\n!B\ny\n".
			if (sectionBeginIndex != -1 && sectionEndIndex != -1) {
				postedPageContent = StringUtils.overlay(originalPageContent, postedPageContent, sectionBeginIndex, sectionEndIndex);
			}
			else {
				logger.error("Unable to merge section text back to the original full page markup: begin=" + sectionBeginIndex + " end=" + sectionEndIndex);
			}
		}

		CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(request, wikiPage.getProject(), wikiPage, user);

		// Both the content and the commit comment pass through the pre-save processing; trimToNull
		// makes a blank comment null.
		String pageContent = wikiMarkupProcessor.processBeforeSaving(request, postedPageContent, wikiContext);
		String commitComment = StringUtils.trimToNull(wikiMarkupProcessor.processBeforeSaving(request, form.getCommitComment(), wikiContext));

		byte[] rawContent = null;
		try {
			// The stored object length counts UTF-8 bytes, not characters; for example, "é" counts
			// as 2.
			rawContent = pageContent.getBytes("UTF-8");
			// A newly built page may have no additional-info object yet, and one is needed to hold
			// the length.
			if(wikiPage.getAdditionalInfo() == null){
				wikiPage.setAdditionalInfo(new ArtifactAdditionalInfoDto());
			}
			wikiPage.getAdditionalInfo().setObjectLength(new Long(rawContent.length));
		}
		catch (UnsupportedEncodingException ex) {
			rawContent = "".getBytes();
		}

		InputStream input = new ByteArrayInputStream(rawContent);

		// Order matters here. updateWikiPageParent may set navigation_id on the form when the
		// chosen parent is a navigation-bar page, and updateWikiPageNavigationBar then applies it.
		updateWikiPageParent(user, wikiPage, form);
		updateWikiPageNavigationBar(user, wikiPage, form);

		ActionData actionData = new ActionData(commitComment, "W", input, request);

		try {
			if (pageId.intValue() > 0) {
				// The soft lock is released only after update returns normally.
				wikiPageManager.update(user, wikiPage, actionData);                                             // update wikiPage - Save to db.
				ArtifactSoftLockManager.getInstance(request.getSession().getServletContext()).unlock(wikiPage, new SoftLockerInfo(request));
			}
			else {
				// A create leaves doc_id non-positive, so forward_doc_id is set below to the new
				// page's id for the success view.
				wikiPageManager.create(user, wikiPage, actionData);
				artifactManager.setNotifications(user, wikiPage,
						ArtifactNotificationConfigDto.NOT_SUBSCRIBED,
						ArtifactNotificationConfigDto.SUBSCRIBED);

				// For a new page, the parent named by parent_id is run again through pre-save
				// processing on its current markup and saved with a comment naming the new page.
				// Its after-save hook runs only when that save returns.
				WikiPageDto referringPage = findParentWikiPage(user, form);
				if (referringPage != null) {
					CodeBeamerWikiContext referringWikiContext = new CodeBeamerWikiContext(request, wikiPage.getProject(), referringPage, user);

					String oldReferringPageContent = wikiPageControllerSupport.getWikiPageContent(request, referringPage, referringPage.getAdditionalInfo().getRevision(), false);
					String newReferringPageContent = wikiMarkupProcessor.processBeforeSaving(request, oldReferringPageContent, referringWikiContext);

					// Save the processed markup of the referring page as its new content
					try {
						String comment = "Referenced page \"" + wikiPage.getName() + "\" (" + wikiPage.getId() + ") created.";
						ActionData referringPageActionData = new ActionData(comment, "W", new ByteArrayInputStream(newReferringPageContent.getBytes("UTF-8")), request);
						wikiPageManager.update(user, referringPage, referringPageActionData, false);
						wikiMarkupProcessor.processAfterSaving(request, newReferringPageContent, referringWikiContext);
					}
					catch (UnsupportedEncodingException ex) {
						logger.error("Unable to resave referring page", ex);
					}
				}

				form.setForward_doc_id(wikiPage.getId());
			}

			// The after-save hooks run for creates and updates alike, on the processed content and
			// comment.
			wikiMarkupProcessor.processAfterSaving(request, pageContent, wikiContext);
			wikiMarkupProcessor.processAfterSaving(request, commitComment, wikiContext);
		}
		catch (AccessRightsException ex) {
			logger.debug("Exception", ex);
		}
		catch (ArtifactNameConflictException ex) {
			// A name conflict keeps the user in the editor with the name field unlocked, instead
			// of forwarding.
			globalMessages.addMessage(1, "There is a page with the name <b>" + StringEscapeUtils.escapeHtml(form.getName()) + "</b> already existing. Enter a different name.");
			return repopulateForEditing(form, request, errors);
		}
		catch (ChangeVetoedException ex) {
			// A vetoed change records the veto message and then forwards to the success view like
			// a save.
			globalMessages.addMessage(2, ex.getMessage());
		}
		return new ModelAndView(getSuccessView(user, form, wikiPage, sectionTitle));
	}

	/**
	 * Rebuilds the editor model after a failed save. The form keeps the posted values and the name
	 * is forced editable so the user can pick another one.
	 */
	private ModelAndView repopulateForEditing(CreateUpdateWikiPageForm form, HttpServletRequest request, BindException errors) throws Exception {
		Map model = referenceData(request, form, errors);

		model.put(getCommandName(), form);

		form.setNameEditable(Boolean.TRUE);                                         // let the page name be editable in this case.
		model.put("nameEditable", form.getNameEditable());

		if (form.getForward_doc_id() != null && form.getForward_doc_id().intValue() > 0) {
			model.put("forward_doc_id", form.getForward_doc_id());
		}

		model.put("isEditing", Boolean.TRUE);
		return new ModelAndView(getFormView(), model);
	}

	@Override
	protected ModelAndView onCancel(HttpServletRequest request, HttpServletResponse response, Object command) {
		Map model = wikiPageControllerSupport.buildWikiPageBaseModelByRequest(request);
		WikiPageDto wikiPage = (WikiPageDto)model.get("wikiPage");
		if(wikiPage!=null){
			ArtifactSoftLockManager.getInstance(request.getSession().getServletContext()).unlock(wikiPage, new SoftLockerInfo(request));
		}

		String forwardUrl = "forward:/menu/closePopup.jsp";
		return new ModelAndView(forwardUrl);
	}

	/**
	 * Return the action to take after successful submit of the form.
	 * We forward the user to the created/updated wiki page.
	 * @param user
	 * @param form
	 * @param wikiPage
	 * @param sectionTitle
	 * @return
	 */
	protected String getSuccessView(UserDto user, CreateUpdateWikiPageForm form, WikiPageDto wikiPage, String sectionTitle) {
		// The user's start page "/user" is the target when there is no page or the page is this
		// user's own home page. A tracker home page leads to the project's tracker list.
		boolean forwardToMyStart = wikiPage == null || (wikiPage.isUserHomePage() && wikiPage.getOwner().getId().equals(user.getId()));
		boolean forwardToTrackerHome = wikiPage != null && wikiPage.isTrackerHomePage();

		String targetUrl = null;
		if (forwardToMyStart) {
			targetUrl = "/user";
		}
		else if (forwardToTrackerHome) {
			targetUrl = wikiPage.getProject().getUrlLink() + "/tracker";
		}
		else {
			// forward_doc_id wins over doc_id. For example, doc_id 42 with no forward id and no
			// pending approvals gives "/wiki/42". Pending approvals instead send the user to the
			// current revision view.
			Integer forwardWikiPageId = form.getForward_doc_id() != null ? form.getForward_doc_id() : form.getDoc_id();

			if (wikiPage.getAdditionalInfo() != null && wikiPage.getAdditionalInfo().hasRevisionPendingApprovals()) {
				targetUrl = "/proj/wiki/displayWikiPageRevision.spr?doc_id=" + forwardWikiPageId + "&revision=" + wikiPage.getAdditionalInfo().getRevision();
			}
			else {
				targetUrl = "/wiki/" + forwardWikiPageId;
			}
		}

		String forwardUrl = "forward:/menu/closePopup.jsp?targetURL=" + URLCoder.encode(targetUrl);
		return forwardUrl;
	}

	/**
	 * Update's the parent ID of given wiki page.
	 * @param wikiPage
	 * @param form
	 */
	private void updateWikiPageParent(UserDto user, WikiPageDto wikiPage, CreateUpdateWikiPageForm form) {
		// Moves the page under the form's parent when it differs from the current one; null on
		// either side is mapped to -1 so that equals can compare them.
		Integer parentId = form.getParent_id();
		Integer oldParentId = wikiPage.getParent() == null ? null : wikiPage.getParent().getId();

		if (parentId == null) {
			parentId = new Integer(-1);
		}
		if (oldParentId == null) {
			oldParentId = new Integer(-1);
		}

		// Example: a null form parent and a page with no parent both become -1, so nothing is
		// looked up or changed.
		if (!oldParentId.equals(parentId)) {
			WikiPageDto parentPage = wikiPageManager.findById(user, parentId);
			if (parentPage != null) {
				// A notes parent means no parent at all. A navigation-bar parent gives the project
				// homepage as parent and passes the bar page on as the navigation id.
				if (parentPage.isWikiNotes()) {
					wikiPage.setParent(null);
				}
				else if (!parentPage.isProjectNavigationBarPage()) {
					wikiPage.setParent(parentPage);
				}
				else {
					WikiPageDto homepage = wikiPageManager.findById(user, wikiPage.getProject().getWikiHomepageId());
					wikiPage.setParent(homepage);
					form.setNavigation_id(parentPage.getId());
				}
			}
		}
	}

	private void updateWikiPageNavigationBar(UserDto user, WikiPageDto wikiPage, CreateUpdateWikiPageForm form) {
		// Sets the page's navigation reference (its generic reference id) from navigation_id,
		// treating null as -1 for the comparison.
		Integer navigationId = form.getNavigation_id();

		if (navigationId == null) {
			navigationId = new Integer(-1);
		}
		else if (navigationId.equals(CreateUpdateWikiPageForm.USE_DEFAULT_NAVIGATION)) {
			// The default-navigation marker is replaced by the homepage's own reference id. If the
			// homepage is not found, the marker value itself is compared and looked up.
			WikiPageDto projectHomePage = wikiPageManager.findById(user, wikiPage.getProject().getWikiHomepageId());

			if (projectHomePage != null) {
				navigationId = projectHomePage.getGenericReferenceId();
			}
		}

		Integer oldNavigationId = wikiPage.getGenericReferenceId();
		if (oldNavigationId == null) {
			oldNavigationId = new Integer(-1);
		}

		// The new id is stored only when a page with that id can be loaded, so an id that does not
		// resolve leaves the old reference in place.
		if (!oldNavigationId.equals(navigationId)) {
			WikiPageDto naviPage = wikiPageManager.findById(user, navigationId);
			if (naviPage != null) {
				wikiPage.setGenericReferenceId(navigationId);
			}
		}
	}

	/**
	 * Get the markup of the section whose heading line contains the given position of the text.
	 * The text is expected to be the wiki markup of the whole page.
	 * @param text
	 * @param sectionTitleIndex character position within the heading line of the section
	 * @return the section markup, or null if no section was found
	 */
	protected static String findSectionText(String text, int sectionTitleIndex) {
		// Example: in "intro\n!A\nx\n!B\n" position 7 lies in "!A". Begin is 6 and end is 11,
		// giving "!A\nx\n". A position whose line is no heading gives null.
		int sectionBeginIndex = findSectionBeginIndex(text, sectionTitleIndex);
		int sectionEndIndex = sectionBeginIndex != -1 ? findSectionEndIndex(text, sectionBeginIndex) : -1;

		String sectionText = sectionBeginIndex != -1 && sectionEndIndex != -1 ?
				text.substring(sectionBeginIndex, sectionEndIndex) :
					null;

		return sectionText;
	}

	/**
	 * Finds the beginning of the heading on the line containing the given position.
	 * The heading's '!' must be the first character of that line.
	 * @param text
	 * @param sectionTitleIndex
	 * @return the index of the heading, or -1 if the line doesn't start with a heading
	 */
	protected static int findSectionBeginIndex(String text, int sectionTitleIndex) {
		// The text before the position excludes the character at the position itself. So the
		// position must come after the heading's first '!': a position pointing at that '!' finds
		// no '!' and returns -1.
		String textBefore = StringUtils.substring(text, 0, sectionTitleIndex);         //	Get the text before sectionTitleIndex to find its preceding new-line
		int previousLineEndIndex = StringUtils.lastIndexOf(textBefore, "\n");           //	Find the previous new-line before sectionTitleIndex

		int sectionBeginIndex = StringUtils.indexOf(textBefore, "!", previousLineEndIndex);
		if (sectionBeginIndex == previousLineEndIndex + 1) {                            //	If section's markup begins right after a new-line then it's good.
			return sectionBeginIndex;
		}
		return -1;
	}

	/**
	 * Returns the start of the next heading at the same or a higher level, or the text length if
	 * there is none. A section therefore also contains its lower-level subsections.
	 */
	protected static int findSectionEndIndex(String text, int sectionBeginIndex) {
		int headingLevel = getHeadingLevel(StringUtils.substring(text, sectionBeginIndex));
		for (int index = sectionBeginIndex + 1; ;) {
			int nextLineBeginIndex = StringUtils.indexOf(text, "\n", index);

			if (nextLineBeginIndex == -1) {                                                // No new-line to the end of the text
				return text.length();
			}

			// Example: in "!!S\nb\n!T\n" beginning at 0 (level 2), the "!T" line is level 1. That
			// is lower, so the scan continues and the end is the text length, 9.
			int nextHeadingIndex = StringUtils.indexOf(text, "!", nextLineBeginIndex);
			if (nextHeadingIndex == -1) {
				return text.length();
			}

			// A '!' that is not right after the new-line is not a heading start, so the scan moves
			// on to the next line.
			if (nextHeadingIndex == nextLineBeginIndex + 1) {
				int nextHeadingLevel = getHeadingLevel(text.substring(nextHeadingIndex));
				if (nextHeadingLevel >= headingLevel) {
					return nextHeadingIndex;
				}
			}

			index = nextLineBeginIndex + 1;
		}
	}

	/**
	 * Strips every leading '!' from the first line and trims it; for example, "!!  Intro \nbody"
	 * gives "Intro".
	 */
	protected static String getHeadingTitle(String text) {
		String headingTitle = StringUtils.substringBefore(text, "\n");
		while(headingTitle.startsWith("!")) {
			headingTitle= StringUtils.removeStart(headingTitle, "!");
		}
		headingTitle = StringUtils.trimToEmpty(headingTitle);
		return headingTitle;
	}

	/**
	 * The longest prefix is tested first, so "!!!" is not read as level 1; four or more '!' still
	 * count as 3.
	 */
	protected static int getHeadingLevel(String headingText) {
		if (headingText.startsWith("!!!")) {
			return 3;
		}
		if (headingText.startsWith("!!")) {
			return 2;
		}
		if (headingText.startsWith("!")) {
			return 1;
		}
		return 0;
	}

	/**
	 * Three-way merges local and latest against base, line by line, through SVNKit's
	 * FSMergerBySequence. No whitespace or line-ending differences are ignored. Conflicts are
	 * wrapped in the given start, separator and end markers, and the result is decoded as UTF-8.
	 */
	protected static String merge(String local, String base, String latest) throws IOException {
		QSequenceLineRAData baseData = QSequenceLineRAByteData.create(new ByteArrayInputStream(base.getBytes("UTF-8")));
		QSequenceLineRAData localData = QSequenceLineRAByteData.create(new ByteArrayInputStream(local.getBytes("UTF-8")));
		QSequenceLineRAData latestData = QSequenceLineRAByteData.create(new ByteArrayInputStream(latest.getBytes("UTF-8")));

		SVNDiffOptions diffOptions = new SVNDiffOptions(false, false, false);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FSMergerBySequence merger = new FSMergerBySequence("-start-".getBytes(), "-separator-".getBytes(), "-end-".getBytes());
		merger.merge(baseData, localData, latestData, diffOptions, out);

		String merged = out.toString("UTF-8");
		return merged;
	}
}
