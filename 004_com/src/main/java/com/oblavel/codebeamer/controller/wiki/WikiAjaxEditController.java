/*
 * AJAX endpoints for inline wiki editing. One returns the raw page markup as JSON, one returns the
 * rendered page body and action bar as JSON, and one saves edited content and returns the rendered
 * HTML of the edited section. Each handler first fills or submits the form through the inherited
 * create/update logic. Rendering goes through the wiki markup processor with a wiki context built
 * for each request. setupRequest puts the page, revision, rendered HTML and optional navigation
 * bar on the request so that the JSP includes can render them.
 */
package com.oblavel.codebeamer.controller.wiki;

import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.CreateUpdateWikiPageController;
import com.oblavel.codebeamer.controller.form.CreateUpdateWikiPageForm;
import com.oblavel.codebeamer.controller.support.WikiPageControllerSupport;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindException;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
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

	/**
	 * Returns the form's page content as {"content": ...}; when there is no content it sends a 404
	 * and returns no view, so no JSON body is written.
	 */
	@RequestMapping(value = "/ajax/wiki/getWikiContent.spr", method = RequestMethod.GET)
	public View getWikiContent(final HttpServletRequest request, final HttpServletResponse response, final CreateUpdateWikiPageForm command) throws JsonGenerationException, JsonMappingException, IOException {
		// skip calling onCreateUpdateSubmit to avoid confusion, we only want to get the data out of the form
		super.onEditSubmit(request, command, false);

		String wikiContent = command.getPageContent();
		if (wikiContent == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return null;
		}

		Map<String, Object> result = new HashMap<>();
		result.put("content", wikiContent);

		return new JsonView().setJsonObject(result);
	}

	/**
	 * Renders the current wiki page content and its action bar as HTML and returns them as JSON
	 */
	@RequestMapping(value = "/ajax/wiki/getWikiContentAsHtml.spr", method = RequestMethod.GET)
	public View getWikiPageContentAsHtml(final HttpServletRequest request, final CreateUpdateWikiPageForm command) throws Exception {
		// The user may be null; it is passed through to the revision lookup and used only for its
		// name in the access message.
		final UserDto user = ControllerUtils.getCurrentUser(request);
		super.onEditSubmit(request, command, false);
		final String wikiContent = command.getPageContent();

		// A missing revision or one without a DTO is treated as lack of permission, and the
		// request fails with AccessRightsException.
		ArtifactRevision<WikiPageDto> ref = wikiPageManager.findRevision(user, command.getDoc_id(), command.getRevision());
		if (ref == null || ref.getDto() == null) {
			String userName = (user == null ? null : user.getName());
			String msg = this.wikiPageManager.getText(request, "error.access.to.entity.denied", "User {0} has no permission to access {1} with id = {2}", userName, "Wikipage", command.getDoc_id());
			logger.warn(msg);
			throw new AccessRightsException(msg);
		}
		WikiPageDto wikiPage = ref.getDto();
		// A null section number renders the whole page.
		String html = renderSectionAsHtml(request, wikiContent, wikiPage, null);

		setupRequest(request, user, ref, wikiPage, html);

		// main content
		request.setAttribute("showActionBar", Boolean.TRUE);

		// Both includes read the same request attributes, so showActionBar must be set before each
		// render: TRUE for this content-and-header include, FALSE for the action bar include
		// below.
		String rendered = StringUtils.trimToEmpty(ControllerUtils.renderJSP(request, "/wikispace/includes/wikiPageContentAndHeader.jsp"));

		// action bar
		request.setAttribute("showActionBar", Boolean.FALSE);

		String bar = StringUtils.trimToEmpty(ControllerUtils.renderJSP(request, "/wikispace/includes/displayPageActionBar.jsp"));

		Map<String, String> data = new HashMap<>(2);
		data.put("content", rendered);
		data.put("actionBar", bar);
		return new JsonView().setJsonObject(data);
	}

	/**
	 * The navigation bar is loaded only for project pages that carry a generic reference id. It
	 * uses the baseline root id when the page revision belongs to a baseline and null otherwise,
	 * and is silently left out when that lookup finds nothing.
	 */
	public void setupRequest(HttpServletRequest request, UserDto user, ArtifactRevision<WikiPageDto> ref, WikiPageDto wikiPage, String html) {
		request.setAttribute("pageRevision", ref);
		request.setAttribute("wikiPage", wikiPage);
		request.setAttribute("pageContent", html);
		request.setAttribute("simpleWikiPage", !wikiPage.isTrackerPage());
		request.setAttribute("showRating", Boolean.TRUE);

		if (wikiPage.isProjectPage() && wikiPage.getGenericReferenceId() != null) {
			ArtifactRevision<WikiPageDto> navigationBarRevision = wikiPageManager.findRevision(
				user, wikiPage.getGenericReferenceId(), ref.getBaseline() != null ? ref.getBaseline().getRoot().getId() : null
			);
			if (navigationBarRevision != null && navigationBarRevision.getDto() != null) {
				WikiPageDto navigationPage = navigationBarRevision.getDto();

				String navBarContent = wikiPageControllerSupport.getWikiPageContent(request, navigationBarRevision, false);
				// The navigation markup is converted in the context of the navigation page itself,
				// not the page being shown.
				navBarContent = wikiMarkupProcessor.transformToHtml(request, navBarContent, "W", false, navigationPage, user);
				request.setAttribute("navBarContent", navBarContent);

				request.setAttribute("navBarRevision", navigationBarRevision);

				request.setAttribute("navBarPage", navigationPage);
			}
		}
	}

	/**
	 * Saves the submitted content through the inherited submit logic with an empty commit comment
	 * and a fresh BindException. It then renders the section given by the form's section number,
	 * using the page taken from the model's "wikiPage" entry.
	 */
	@RequestMapping(value = "/ajax/wiki/updateWikiContent.spr", method = RequestMethod.POST)
	public View updateWikiContent(final HttpServletRequest request, final CreateUpdateWikiPageForm command) throws Exception {
		if (logger.isDebugEnabled()) {
			logger.debug("setting a new page content: <" + StringUtils.abbreviate(command.getPageContent(), 200) + ">");
		}

		command.setCommitComment("");

		BindException errors = new BindException(command, "command");
		ModelAndView mv = onCreateUpdateSubmit(command, request, errors);
		WikiPageDto wikiPage = (WikiPageDto) mv.getModel().get("wikiPage");

		String sectionAsHtml = renderSectionAsHtml(request, command.getPageContent(), wikiPage, command.getSectionNo());
		return new JsonView().setJsonObject("content", sectionAsHtml);
	}

	/**
	 * Builds a wiki context for the page's project and the current user and limits it to one
	 * section when a number is given. The content is preprocessed for preview and then converted
	 * to HTML, editable only when the page is writable.
	 */
	private String renderSectionAsHtml(HttpServletRequest request, String pageContent, WikiPageDto wikiPage, final Integer sectionNo) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ProjectDto project = wikiPage.getProject();
		CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(request, project, wikiPage, user);
		
		if (sectionNo != null) {
			wikiContext.setSectionNo(sectionNo);
		}
		
		pageContent = wikiMarkupProcessor.processBeforePreviewing(request, pageContent, wikiContext);
		String html = wikiMarkupProcessor.transformToHtml(pageContent, "W", false, wikiPage.isWritable(), wikiContext);
		return html;
	}
}
