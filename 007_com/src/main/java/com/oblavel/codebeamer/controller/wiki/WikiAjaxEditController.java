/*
 * Serves AJAX requests for inline viewing and editing of wiki pages, on top of the form handling
 * of CreateUpdateWikiPageController. getWikiContent loads the page markup through onEditSubmit,
 * checks the canEditPage model flag, takes an artifact lock and returns HTML-escaped markup as
 * JSON; releaseLock frees that lock. updateWikiContent saves submitted content through
 * onCreateUpdateSubmit and returns only the edited section rendered as HTML.
 * getWikiPageContentAsHtml renders a whole page or dashboard revision through JSP templates into
 * JSON along with its action bar. Request attributes are set before each renderJSP call, and
 * showActionBar is set to false only between the content render and the action-bar render.
 */
package com.oblavel.codebeamer.controller.wiki;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.CreateUpdateWikiPageController;
import com.oblavel.codebeamer.controller.form.CreateUpdateWikiPageForm;
import com.oblavel.codebeamer.controller.support.VersionSelector;
import com.oblavel.codebeamer.controller.support.WikiPageControllerSupport;
import com.oblavel.codebeamer.controller.support.dashboard.DashboardControllerSupport;
import com.oblavel.codebeamer.controller.support.dashboard.persistence.DashboardPersistenceManager;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.EntityLabelManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.navigation.History;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.util.ArtifactAttachmentGroup;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindException;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;

@Controller
public class WikiAjaxEditController extends CreateUpdateWikiPageController {

	@Autowired
	private WikiMarkupProcessor wikiMarkupProcessor;
	@Autowired
	private WikiPageManager wikiPageManager;
	@Autowired
	private WikiPageControllerSupport wikiPageControllerSupport;
	@Autowired
	private EntityLabelManager entityLabelManager;
	@Autowired
	private ArtifactManager artifactManager;
	@Autowired
	private VersionSelector versionSelector;
	@Autowired
	private DashboardControllerSupport dashboardControllerSupport;

	@RequestMapping(value = "/ajax/wiki/getWikiContent.spr", method = RequestMethod.GET)
	public View getWikiContent(HttpServletRequest request, HttpServletResponse response,
			CreateUpdateWikiPageForm command) throws JsonGenerationException, JsonMappingException, IOException {

		// onEditSubmit with false fills command.getPageContent, which is what this method returns.
		// Null content gets a 404 with a null view, because the error response has already been
		// sent.
		ModelAndView modelView = super.onEditSubmit(request, command, false);
		String wikiContent = command.getPageContent();
		if (wikiContent == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return null;
		}

		Map<String, Object> result = new HashMap<String, Object>();
		// The markup is HTML-escaped, e.g. "<b>" becomes "&lt;b&gt;". The JSON always has
		// "content", and gets "error" only on the denied or lock-holder paths.
		result.put("content", StringEscapeUtils.escapeHtml4(wikiContent));

		Integer wikiPageId = command.getDoc_id();
		UserDto user = ControllerUtils.getCurrentUser(request);
		String userName = (user == null ? null : user.getName());

		JsonView resultView = new JsonView();
		if (modelView != null && modelView.getModel() != null) {
			// A missing or non-Boolean flag counts as false.
			boolean canEdit = Boolean.TRUE.equals(modelView.getModel().get("canEditPage"));
			if (!canEdit) {
				result.put("error", wikiPageManager.getText(request, "error.access.to.entity.denied", "User {0} has no permission to access {1} with id = {2}", userName, "Wikipage", command.getDoc_id()));
				logger.warn("Wiki: " + wikiPageId + " cannot be edited by " + userName);
				// If someone holds a lock, populateLockInfo overwrites the access-denied "error"
				// with the lock-holder message.
				populateLockInfo(user, wikiPageId, command.getName(), result, request);
				resultView.setJsonObject(result);
				return resultView;
			}

			// On a failed lock with no lock info available, the result carries only the content,
			// with no "error" key.
			boolean lockSuccess = artifactManager.lock(user, wikiPageId, false);
			if (!lockSuccess) {
				populateLockInfo(user, wikiPageId, command.getName(), result, request);
				resultView.setJsonObject(result);
				return resultView;
			}
		}

		else {
			// On this path the content is returned without the permission check or a lock, and
			// only this warning is logged.
			logger.warn("Submit returns with null model!");
		}

		resultView.setJsonObject(result);
		return resultView;
	}

	private void populateLockInfo(UserDto user, Integer wikiPageId, String wikiName, Map<String, Object> result,
			HttpServletRequest request) {
		// Without a current lock nothing is added, so any earlier "error" entry stays. With a
		// lock, "error" is replaced by the locker's name in the message.
		ArtifactManager.LockInfo lock = artifactManager.getLock(user, wikiPageId);
		if (lock != null) {
			UserDto locker = EntityCache.getInstance(user).getUser(lock.getUserId());

			String message = wikiPageManager.getText(request, "document.lockedBy.info", "{0} currently locked by {1}", wikiName, locker.getName());
			result.put("error", message);
			logger.warn("Wiki page: " + wikiPageId + " currently locked by " + locker.getName());
		}
	}

	@RequestMapping(value = "/ajax/wiki/releaseLock.spr", method = RequestMethod.GET)
	public void releaseLock(HttpServletRequest request, HttpServletResponse response, @RequestParam Integer wikiId) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		response.setContentType("text/plain");

		if (user == null) {
			logger.warn("User not found!");
			return;
		}

		ArtifactDto artifact = EntityCache.getInstance(user).getArtifact(wikiId);
		if (artifact == null) {
			logger.warn("Artifact cannot be found for id: " + wikiId);
			return;
		}

		// The artifact id from the cache is used for unlocking, while the lock check below uses
		// the request's wikiId. A lock still present after a successful unlock is only logged.
		if (artifactManager.unlock(user, artifact.getId(), true)) {
			ArtifactManager.LockInfo lock = artifactManager.getLock(user, wikiId);
			if (lock != null) {
				UserDto locker = EntityCache.getInstance(user).getUser(lock.getUserId());
				logger.warn("artifact: " + wikiId + " currently locked by " + locker.getName());
			}
		}
	}

	@RequestMapping(value = "/ajax/wiki/getWikiContentAsHtml.spr", method = RequestMethod.GET)
	public View getWikiPageContentAsHtml(HttpServletRequest request, CreateUpdateWikiPageForm command)
			throws Exception {

		UserDto user = ControllerUtils.getCurrentUser(request);

		// The returned model is ignored; the call is made for the page content it puts into the
		// command.
		super.onEditSubmit(request, command, false);
		String wikiContent = command.getPageContent();

		// versionSelector picks the revision from the request's revision and version values. A
		// null revision or DTO falls through to the access-denied error at the end.
		ArtifactRevision<WikiPageDto> ref = wikiPageManager.findRevision(user, command.getDoc_id(), versionSelector.determineRevision(command.getRevision(),
				command.getVersion()));
		if (ref != null && ref.getDto() != null) {
			WikiPageDto wikiPage = ref.getDto();
			String rendered = null;
			String bar = null;

			request.setAttribute("entityLabels",
					entityLabelManager.findEntityLabelsByEntityAndUser(user, EntityCache.ARTIFACT_TYPE, wikiPage.getId()));

			// dashboards are rendered with their own templates
			if (wikiPage.isDashboard()) {
				request.setAttribute("dashboard", wikiPage);
				request.setAttribute("projectId", (wikiPage.getProject() != null ? wikiPage.getProject().getId() : null));

				DashboardPersistenceManager dashboardPersistenceManager =
						dashboardControllerSupport.createDashboardPersistenceManager(request, null, null);

				request.setAttribute("editable", dashboardPersistenceManager.isDashboardEditable(wikiPage.getId()));
				request.setAttribute("pageRevision", ref);
				request.setAttribute("wikiPage", wikiPage);

				// deferInitialization is set before the content template is rendered.
				request.setAttribute("deferInitialization", Boolean.TRUE);
				rendered = StringUtils.trimToEmpty(ControllerUtils.renderJSP(request, "/dashboard/dashboardContentAndHeader.jsp"));
				// This is set only after the content has been rendered, so it affects just the
				// action-bar render.
				request.setAttribute("showActionBar", Boolean.FALSE);
				bar = StringUtils.trimToEmpty(ControllerUtils.renderJSP(request, "/dashboard/dashboardActionMenuBar.jsp"));
			}

			else {
				// A null section number renders the whole page, not one section.
				String html = renderSectionAsHtml(request, wikiContent, wikiPage, null/* full */);

				setupRequest(request, user, ref, wikiPage, html);

				rendered = StringUtils.trimToEmpty(ControllerUtils.renderJSP(request, "/wikispace/includes/wikiPageContentAndHeader.jsp"));
				request.setAttribute("showActionBar", Boolean.FALSE);
				bar = StringUtils.trimToEmpty(ControllerUtils.renderJSP(request, "/wikispace/includes/displayPageActionBar.jsp"));

				// History is updated only for pages that belong to a project.
				if (wikiPage.getProject() != null) {
					History.add(user, 52, wikiPage.getId(), command.getRevision(), wikiPage.getProject().getId());
				}
			}

			Map<String, Object> data = new HashMap<String, Object>(3);
			data.put("content", rendered);
			data.put("actionBar", bar);

			// "editable" is computed for dashboards and ordinary pages alike, each time through a
			// new persistence manager.
			DashboardPersistenceManager dashboardPersistenceManager =
					dashboardControllerSupport.createDashboardPersistenceManager(request, null, null);
			data.put("editable", dashboardPersistenceManager.isDashboardEditable(wikiPage.getId()));

			data.put("docId", command.getDoc_id());

			// "isDashboard" is absent, not false, for ordinary pages.
			if (wikiPage.isDashboard()) {
				data.put("isDashboard", Boolean.TRUE);
			}

			return new JsonView().setJsonObject(data);
		}

		String userName = (user == null ? null : user.getName());

		String msg =
				wikiPageManager.getText(request, "error.access.to.entity.denied", "User {0} has no permission to access {1} with id = {2}", userName, "Wikipage",
						command.getDoc_id());
		logger.warn(msg);

		Map<String, Object> data = new HashMap<String, Object>(1);
		// The same message is logged and sent as the content, wrapped in an error div.
		data.put("content", "<div class='error'>" + msg + "</div>");

		return new JsonView().setJsonObject(data);
	}

	/**
	 * Set the needed request attributes.
	 *
	 * @param request HTTP request
	 * @param user current user
	 * @param ref selected revision
	 * @param wikiPage wiki page
	 * @param html rendered HTML
	 */
	public void setupRequest(HttpServletRequest request, UserDto user, ArtifactRevision<WikiPageDto> ref, WikiPageDto wikiPage, String html) {
		request.setAttribute("pageRevision", ref);
		request.setAttribute("wikiPage", wikiPage);
		request.setAttribute("pageContent", html);
		// Tracker pages get false here, and all other pages get true.
		request.setAttribute("simpleWikiPage", !wikiPage.isTrackerPage());
		request.setAttribute("showRating", Boolean.TRUE);

		// PAGE_LOCKER is set only while someone holds the lock, so its absence means the page is
		// unlocked.
		UserDto lockedBy = artifactManager.getLocker(user, ref.getId());
		if (lockedBy != null) {
			request.setAttribute("PAGE_LOCKER", lockedBy);
		}

		// navbar
		if (wikiPage.isProjectPage() && wikiPage.getGenericReferenceId() != null && wikiPage.getProject().isWikiNavigationBarVisible()) {
			ArtifactRevision<WikiPageDto> navigationBarRevision = wikiPageManager.findRevision(user, wikiPage.getGenericReferenceId(), ref.getBaseline() != null ? ref
					.getBaseline().getRoot().getId()
					: null);
			if (navigationBarRevision != null && navigationBarRevision.getDto() != null) {
				WikiPageDto navigationPage = navigationBarRevision.getDto();

				// The bar's markup is fetched and then turned into HTML with the same "W" mode
				// used by renderSectionAsHtml.
				String navBarContent = wikiPageControllerSupport.getWikiPageContent(request, navigationBarRevision, false);
				navBarContent = wikiMarkupProcessor.transformToHtml(request, navBarContent,
						"W", false, navigationPage, user);
				request.setAttribute("navBarContent", navBarContent);

				request.setAttribute("navBarRevision", navigationBarRevision);
				request.setAttribute("navBarPage", navigationPage);
			}
		}
	}

	/**
	 * Update the non-image attachment links in the submitted markup with the IDs of the page's attachments.
	 *
	 * @param request current HTTP request
	 * @param command page form
	 * @param wikiPage current wiki page
	 */
	private String getSectionMarkup(HttpServletRequest request, CreateUpdateWikiPageForm command, WikiPageDto wikiPage) {
		// The submitted markup is the default result. It is replaced only when
		// updateNonImageLinksWithIDs returns, so any exception leaves the markup unchanged and
		// only logs it.
		String sectionMarkup = command.getPageContent();
		try {
			UserDto user = ControllerUtils.getCurrentUser(request);
			List<ArtifactAttachmentGroup> attachmentGroups = artifactManager.getArtifactAttachmentGroups(user, wikiPage);
			List<ArtifactDto> attachments = new ArrayList<ArtifactDto>();

			for (ArtifactAttachmentGroup group : attachmentGroups) {
				attachments.add(group.getDto());
			}

			// Rewriting happens only when there is markup and at least one attachment. The format
			// takes two %d values, filled by updateNonImageLinksWithIDs.
			if (StringUtils.isNotBlank(sectionMarkup) && CollectionUtils.isNotEmpty(attachments)) {
				String replacementUrlformat = "?artifact_id=%d&doc_id=%d]";
				sectionMarkup = artifactManager.updateNonImageLinksWithIDs(wikiPage, attachments, sectionMarkup, replacementUrlformat);
			}

		} catch (Exception e) {
			logger.error("Failed to get section markup", e);
		}

		return sectionMarkup;
	}

	/**
	 * Save the submitted wiki page content and render the edited section as HTML.
	 *
	 * @param request
	 * @param command
	 * @param response
	 * @return  View with error or content
	 */
	@RequestMapping(value = "/ajax/wiki/updateWikiContent.spr", method = RequestMethod.POST)
	public View updateWikiContent(HttpServletRequest request, CreateUpdateWikiPageForm command,
			HttpServletResponse response) throws Exception {

		if (logger.isDebugEnabled()) {
			logger.debug("setting a new page content: <" + StringUtils.abbreviate(command.getPageContent(), 200) + ">");
		}

		// Inline section saves always use an empty commit comment, replacing any submitted one.
		command.setCommitComment("");

		JsonView view = new JsonView();
		try {
			// The BindException collects binding errors for onCreateUpdateSubmit; this method does
			// not inspect it afterwards.
			BindException errors = new BindException(command, "command");

			ModelAndView mv = onCreateUpdateSubmit(command, request, errors);

			// A null ModelAndView or model throws here, and the Throwable handler turns that into
			// a 409.
			WikiPageDto wikiPage = (WikiPageDto) mv.getModel().get("wikiPage");
			String sectionMarkup = getSectionMarkup(request, command, wikiPage);
			//create the section preview to replace in old DOM the changes
			String sectionAsHtml = renderSectionAsHtml(request, sectionMarkup, wikiPage, command.getSectionNo());
			view.setJsonObject("content", sectionAsHtml);

		} catch (CodebeamerRuntimeException ex) {
			logger.warn("Failed to save section " + command.getSection() + ", sectionNo:" + command.getSectionNo());
			response.sendError(HttpServletResponse.SC_CONFLICT, ex.getMessage());
		} catch (Throwable th) {
			logger.error("Failed to save section " + command.getSection() + ", sectionNo:" + command.getSectionNo(),
					th);
			response.sendError(HttpServletResponse.SC_CONFLICT, th.getMessage());
		}

		return view;
	}

	/**
	 *
	 * @param request current HTTP request
	 * @param pageContent wiki text
	 * @param wikiPage current wiki page
	 * @param sectionNo optional section number
	 */
	private String renderSectionAsHtml(HttpServletRequest request, String pageContent, WikiPageDto wikiPage,
			Integer sectionNo) {
		// The context is built from the request, project, page and user. The section number is set
		// only when given, and the markup is run through processBeforePreviewing before
		// transformToHtml. The page's writable flag is passed to transformToHtml.
		UserDto user = ControllerUtils.getCurrentUser(request);
		ProjectDto project = wikiPage.getProject();

		CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(request, project, wikiPage, user);
		if(sectionNo!=null){
			wikiContext.setSectionNo(sectionNo);
		}
		
		pageContent = wikiMarkupProcessor.processBeforePreviewing(request, pageContent, wikiContext);

		String html = wikiMarkupProcessor.transformToHtml(pageContent, "W",
				false, wikiPage.isWritable(), wikiContext);

		return html;
	}
}
