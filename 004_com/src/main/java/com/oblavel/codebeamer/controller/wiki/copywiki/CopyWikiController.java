/*
 * Serves the form that pastes clipboard wiki pages as children of the page named by doc_id, using
 * CopyWikiCommand as the form command. For display, referenceData puts the first clipboard page
 * revision and the resolved target page into the model. onBindAndValidate rejects a submit that
 * names no source references. onSubmit first asks CopyWikiControllerSupport for name conflicts and
 * copies only when there are none. It then redirects through the success view, carrying a
 * URL-encoded targetURL parameter. Conflicts become an HTML error list, and any throwable during
 * submit shows the form again with a message.
 */
package com.oblavel.codebeamer.controller.wiki.copywiki;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.utils.URLCoder;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.springframework.context.MessageSource;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.CancellableFormController;

public class CopyWikiController extends CancellableFormController {
	private static final Logger logger = Logger.getLogger(CopyWikiController.class);

	/**
	 * Optional; when it is null, getText returns the built-in default text instead of a localized
	 * message.
	 */
	private MessageSource messageSource;
	private WikiPageManager wikiPageManager;
	private CopyWikiControllerSupport copyWikiControllerSupport;

	public static final String PARAM_DO_SEARCH = "doSearch";
	public static final String PARAM_LEAVE_ON_CLIPBOARD = "leaveOnClipboard";

	/**
	 * Model key under which referenceData stores the clipboard page revision.
	 */
	public static final Object TREE_TOP_WIKI_PAGE = "treeTopWikiPage";

	public CopyWikiController() {
		setCommandClass(CopyWikiCommand.class);
		// Binding on the first GET fills doc_id from the request, so referenceData can resolve the
		// target page before any submit.
		setBindOnNewForm(true);
	}

	/**
	 * @param request
	 *          Incoming HTTP request to serve
	 * @param command
	 *          Command (DTO backed by the form). Built by the base class in {@link #createCommand()}
	 */
	@Override
	protected Map referenceData(final HttpServletRequest request, final Object command, final Errors errors) throws Exception { // NOSONAR; replacing something doesn't worth it
		final Map model = new HashMap();

		final UserDto user = ControllerUtils.getCurrentUser(request);

		final GlobalMessages globalMessages = GlobalMessages.getInstance(request);

		final CopyWikiCommand myCommand = (CopyWikiCommand) command;

		VersionReferenceDto<WikiPageDto> selectedSourceWikiPageOnClipboardId = copyWikiControllerSupport.getSelectedSourceWikiPageOnClipboard(request);

		// With no wiki page on the clipboard, the view gets an empty model plus a global error,
		// with no tree top and no targetPage.
		if (selectedSourceWikiPageOnClipboardId == null) {
			globalMessages.error("error.copywiki.unknown.wiki.page");
			return model;
		}

		// The clipboard reference may carry a null version, which is handed to findRevision as it
		// is.
		ArtifactRevision<WikiPageDto> wikiPage = wikiPageManager.findRevision(user, selectedSourceWikiPageOnClipboardId.getId(),
				selectedSourceWikiPageOnClipboardId.getVersion());
		if (wikiPage == null) {
			globalMessages.error("error.copywiki.unknown.wiki.page");
			return model;
		}

		model.put(TREE_TOP_WIKI_PAGE, wikiPage);

		// The target comes from doc_id through the same resolver that the submit path uses.
		model.put("targetPage", copyWikiControllerSupport.resolveTargetPage(myCommand, user));

		return model;
	}

	@Override
	protected void onBindAndValidate(final HttpServletRequest request, final Object command, final BindException errors) throws Exception // NOSONAR; replacing something doesn't worth it
	{
		// The base class binds and validates first, so its errors are kept and this check only
		// adds a global, not field, error.
		super.onBindAndValidate(request, command, errors);

		final CopyWikiCommand myCommand = (CopyWikiCommand) command;

		if (myCommand.getSourceReferences() == null || myCommand.getSourceReferences().length == 0) {
			errors.reject("error.copywiki.no.wiki.pages.selected");
		}
	}

	/**
	 * Process an incoming copy wiki pages form submission request.
	 *
	 * @param request
	 *          current HTTP request
	 * @param response
	 *          current HTTP response
	 * @param command
	 *          the command to process, containing the source and target pages
	 * @param errors
	 *          BindException to throw on binding errors
	 * @return the model and view to redirect to after processing
	 */
	@Override
	protected ModelAndView onSubmit(final HttpServletRequest request, final HttpServletResponse response, final Object command, final BindException errors)
			throws Exception {
		final CopyWikiCommand myCommand = (CopyWikiCommand) command;

		GlobalMessages globalMessages = GlobalMessages.getInstance(request);

		if (logger.isDebugEnabled()) {
			logger.debug("Copying wiki pages:" + myCommand);
		}

		try {
			String targetViewName = null;

			// Keys are the pages being pasted, and each value is the page that already exists with
			// a clashing name. The message builder reads only the values.
			Map<WikiPageDto, WikiPageDto> conflicts = copyWikiControllerSupport.findPageNameConflictsBeforeCopy(request, myCommand);

			if (!conflicts.isEmpty()) {
				globalMessages.error(buildConflictsErrorMessage(request, conflicts));

				// On a conflict nothing is copied, and the user is sent back to the target wiki
				// page where the error list is shown.
				String targetUrl = "/wiki/" + myCommand.getDoc_id();

				targetViewName = getSuccessView() + "?targetURL=" + URLCoder.encode(targetUrl);
			} else {
				CopyWikiControllerSupport.CopyResult result = copyWikiControllerSupport.executeCopyOrMove(request, myCommand);

				if (result.success) {
					// After a successful copy the redirect opens the target page's properties with
					// its children tab selected, so the new child pages are visible.
					String targetUrl = "/proj/wiki/displayWikiPageProperties.spr?doc_id=" + result.targetPage.getId()
							+ "&orgDitchnetTabPaneId=wiki-page-children";

					targetViewName = getSuccessView() + "?targetURL=" + URLCoder.encode(targetUrl);
				} else {
					// The support class returns a failed result when there are no source pages or
					// no target page. It has already logged a warning, so the plain success view
					// is used with no target.
					targetViewName = getSuccessView();
				}
			}

			return new ModelAndView(targetViewName);
		} catch (Throwable ex) { // NOSONAR; indeed this means - yes -catch (Throwable)
			logger.warn("Failed to copy wiki pages", ex);

			globalMessages.error("copywiki.failed.to.copy", ex.getMessage());

			return showForm(request, errors, getFormView());
		}
	}

	/**
	 * Generate a message listing the already existing target pages whose name conflicts cause the copy to fail.
	 */
	private String buildConflictsErrorMessage(final HttpServletRequest request, final Map<WikiPageDto, WikiPageDto> conflicts) {
		StringBuilder buffer = new StringBuilder();

		// The project is taken from the first conflicting page only. If that page has no project,
		// the message speaks of the user's wiki pages.
		ProjectDto targetProject = null;

		for (Map.Entry<WikiPageDto, WikiPageDto> conflict : conflicts.entrySet()) {
			WikiPageDto targetWikiPage = conflict.getValue();

			if (targetProject == null) {
				targetProject = targetWikiPage.getProject();
			}

			buffer.append("<li>");
			// Page names are HTML-escaped. The link is the context path followed by the page's own
			// URL link.
			buffer.append("<a href=\"" + request.getContextPath() + targetWikiPage.getUrlLink() + "\">" + StringEscapeUtils.escapeHtml(targetWikiPage.getName()) + "</a>");
			buffer.append("</li>");
		}

		final String context = targetProject == null
				? getText(request.getLocale(), "copywiki.failed.scope.user", "<b>user's</b> wiki pages")
				: getText(request.getLocale(), "copywiki.failed.scope.project", "<b>{0}</b> project", StringEscapeUtils.escapeHtml(targetProject.getName()));

		// The header is inserted at the front only after the loop, once the count is known. For
		// example, two clashes in project Alpha give "Selection cannot be pasted, as the following
		// <b>2</b> pages already exist in <b>Alpha</b> project:" followed by an ol list of two li
		// links and the retry hint.
		buffer.insert(0, getText(request.getLocale(), "copywiki.failed.message",
				"Selection cannot be pasted, as the following <b>{0}</b> pages already exist in {1}", String.valueOf(conflicts.size()), context) + ":\n<ol>");

		buffer.append("</ol>\n<span class=\"subtext\">");
		buffer.append(getText(request.getLocale(), "copywiki.retry.hint", "You can delete the conflicting pages in the target pages/project, and then retry copying."));
		buffer.append("</span>");

		return buffer.toString();
	}

	protected String getText(final Locale locale, final String code, final String value, final Object... args) {
		// The supplied value doubles as the default message when the code has no translation.
		return messageSource != null ? messageSource.getMessage(code, args, value, locale) : value;
	}

	public void setWikiPageManager(final WikiPageManager wikiPageManager) {
		this.wikiPageManager = wikiPageManager;
	}

	public void setCopyWikiControllerSupport(final CopyWikiControllerSupport copyWikiControllerSupport) {
		this.copyWikiControllerSupport = copyWikiControllerSupport;
	}

	public void setMessageSource(final MessageSource messageSource) {
		this.messageSource = messageSource;
	}

}
