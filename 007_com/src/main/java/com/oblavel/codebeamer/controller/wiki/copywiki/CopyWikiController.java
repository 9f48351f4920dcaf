/*
 * Spring form controller that pastes wiki pages from the clipboard under a chosen target page.
 * When the form is shown, referenceData loads the revision of the first clipboard entry as the
 * tree root and resolves the target page for the view. A submit without source references is
 * rejected in onBindAndValidate. onSubmit asks CopyWikiControllerSupport for name conflicts, then
 * either reports them as an HTML message (move only) or runs the paste and redirects to the
 * success view with a targetURL. Any throwable is logged and the form is shown again.
 */
package com.oblavel.codebeamer.controller.wiki.copywiki;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.utils.URLCoder;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.context.MessageSource;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.CancellableFormController;
import org.springframework.web.util.HtmlUtils;

/**
 * Controller for Copying or Moving wiki pages.
 *
 */
public class CopyWikiController extends CancellableFormController {

    private static final Logger logger = Logger.getLogger(CopyWikiController.class);

    /**
     * Optional; when it is null, getText returns the built-in English fallback texts.
     */
    private MessageSource messageSource;

    private WikiPageManager wikiPageManager;

    /**
     * All lookups, conflict checks and the copy itself are delegated here, so it must be injected
     * before any request is handled.
     */
    private CopyWikiControllerSupport copyWikiControllerSupport;

    public static final String PARAM_DO_SEARCH = "doSearch";

    /** after Paste, the selection should still remain on the Clipboard */
    public static final String PARAM_LEAVE_ON_CLIPBOARD = "leaveOnClipboard";

    /** Model-name of the first of the selected wiki-pages: displayed on tree form as root */
    public static final Object TREE_TOP_WIKI_PAGE = "treeTopWikiPage";

    /**
     * Binding on the new form copies request parameters into the command on the first GET too, so
     * referenceData can resolve the target reference before anything is submitted.
     */
    public CopyWikiController() {
        setCommandClass(CopyWikiCommand.class);
        setBindOnNewForm(true);
    }

    /**
     * On a missing clipboard selection or an unknown revision, this returns an empty model plus a
     * global error, so neither the tree root nor targetPage is available to the view.
     */
    @Override
    @SuppressWarnings("rawtypes")
    protected Map referenceData(HttpServletRequest request, Object command, Errors errors) throws Exception {
        // preparing data for displaying on the page
        Map model = new HashMap();

        UserDto user = ControllerUtils.getCurrentUser(request);
        GlobalMessages globalMessages = GlobalMessages.getInstance(request);
        CopyWikiCommand myCommand = (CopyWikiCommand) command;
        // Only the first clipboard entry is used; getSelectedSourceWikiPageOnClipboard returns
        // null when the clipboard holds no wiki page selection.
        VersionReferenceDto<WikiPageDto> sourceWikiPageReference = copyWikiControllerSupport.getSelectedSourceWikiPageOnClipboard(request);
        if (sourceWikiPageReference == null) {
            globalMessages.error(CopyWikiControllerSupport.ERROR_CODE_UNKNOWN_WIKI_PAGE);
            return model;
        }

        // top of Tree: The first of the WikiPages on the Clipboard (must be attached to WikiPage)
        ArtifactRevision<WikiPageDto> wikiPage = wikiPageManager.findRevision(user, sourceWikiPageReference.getId(), sourceWikiPageReference.getVersion());
        if (wikiPage == null) {
            globalMessages.error(CopyWikiControllerSupport.ERROR_CODE_UNKNOWN_WIKI_PAGE);
            return model;
        }
        model.put(TREE_TOP_WIKI_PAGE, wikiPage);

        // resolve target wiki page
        model.put("targetPage", copyWikiControllerSupport.resolveTargetPage(myCommand, user));
        return model;
    }

    /**
     * Validates that at least a source wiki page is selected.
     */
    @Override
    protected void onBindAndValidate(HttpServletRequest request, Object command, BindException errors) throws Exception {
        // errors.reject adds a global error rather than a field error, and any error makes the
        // form controller redisplay the form instead of calling onSubmit.
        super.onBindAndValidate(request, command, errors);

        CopyWikiCommand myCommand = (CopyWikiCommand) command;
        if (myCommand.getSourceReferences() == null || myCommand.getSourceReferences().length == 0) {
            errors.reject("error.copywiki.no.wiki.pages.selected");
        }
    }

    @Override
    protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors) throws Exception {

        CopyWikiCommand myCommand = (CopyWikiCommand) command;

        GlobalMessages globalMessages = GlobalMessages.getInstance(request);

        if (logger.isDebugEnabled()) {
            logger.debug("Copying wiki pages:" + myCommand);
        }

        try {

            String targetViewName = null;

            // Run a check to find already existing artifact names...
            Map<WikiPageDto, WikiPageDto> conflicts = copyWikiControllerSupport.findPageNameConflictsBeforeCopy(request, myCommand);

            // When we are moving pages, add a nice error message...
            if (myCommand.isMove() && !conflicts.isEmpty()) {

                globalMessages.error(buildConflictsErrorMessage(request, conflicts));

                // The redirect goes back to the page named by doc_id; the URL is encoded because
                // it travels as a query parameter.
                String targetUrl = "/wiki/" + myCommand.getDoc_id();
                targetViewName = getSuccessView() + "?targetURL=" + URLCoder.encode(targetUrl);
            }
            else {
                // ... or perform the paste now
                CopyWikiControllerSupport.CopyResult result = copyWikiControllerSupport.executeCopyOrMove(request, myCommand);
                // success is false when no source reference decoded or the target did not resolve;
                // the redirect then carries no targetURL.
                if (result.success) {
                    // selection may contain multiple source wiki pages, display only the first one
                    ReferenceDto firstSourcePage = copyWikiControllerSupport.resolveFirstSourcePage(ControllerUtils.getCurrentUser(request), myCommand);

                    // determine which target page belongs to the first source page
                    String targetUrl = "/wiki/" + result.targetPage.getId();
                    // If nothing in the mapping matches, the URL stays on the target page.
                    // Example: source 12 copied as 57 under target 40 gives "/wiki/57"; with no
                    // match it stays "/wiki/40".
                    for (WikiPageDto wikiPageDto : result.sourceToTargetMapping.keySet()) {
                        if (wikiPageDto.getId().equals(firstSourcePage.getId())) {
                            targetUrl = "/wiki/" + result.sourceToTargetMapping.get(wikiPageDto).getId();
                        }
                    }
                    targetViewName = getSuccessView() + "?targetURL=" + URLCoder.encode(targetUrl);
                } else {
                    targetViewName = getSuccessView();
                }
            }

            return new ModelAndView(targetViewName);

        } catch(Throwable ex) {
            logger.warn("Failed to copy wiki pages", ex);
            globalMessages.error("copywiki.failed.to.copy", ex.getMessage());

            return showForm(request, errors, getFormView());
        }

    }

    /**
     * Builds an HTML fragment: a heading with the conflict count and scope, an ordered list of
     * links to the existing pages, and a retry hint. Page and project names are HTML-escaped.
     * Links get the context path prepended.
     */
    private String buildConflictsErrorMessage(HttpServletRequest request, Map<WikiPageDto, WikiPageDto> conflicts) {
        StringBuilder buffer = new StringBuilder();

        ProjectDto targetProject = null;
        for (Map.Entry<WikiPageDto, WikiPageDto> conflict : conflicts.entrySet()) {
            WikiPageDto targetWikiPage = conflict.getValue();
            // The scope is taken from the first conflict that is visited; a page without a project
            // switches the wording to the user's own wiki pages.
            if (targetProject == null) {
                targetProject = targetWikiPage.getProject();
            }

            buffer.append("<li>");
            buffer.append("<a href=\"" + request.getContextPath() + targetWikiPage.getUrlLink() + "\">" + HtmlUtils.htmlEscape(targetWikiPage.getName()) + "</a>");
            buffer.append("</li>");
        }

        String context = targetProject == null
            ? getText(request.getLocale(), "copywiki.failed.scope.user", "<b>user's</b> wiki pages")
            : getText(request.getLocale(), "copywiki.failed.scope.project", "<b>{0}</b> project", HtmlUtils.htmlEscape(targetProject.getName()));

        // The heading is inserted in front only after the loop, because the project is known only
        // then. Example: 2 conflicts in project Alpha give "…following <b>2</b> pages already
        // exist in <b>Alpha</b> project:" followed by <ol>.
        buffer.insert(0, getText(request.getLocale(), "copywiki.failed.message", "Selection cannot be pasted, as the following <b>{0}</b> pages already exist in {1}", String.valueOf(conflicts.size()), context) + ":\n<ol>");
        buffer.append("</ol>\n<span class=\"subtext\">");
        buffer.append(getText(request.getLocale(), "copywiki.retry.hint", "You can delete the conflicting pages in the target pages/project, and then retry copying."));
        buffer.append("</span>");

        return buffer.toString();
    }

    /**
     * With a MessageSource, a missing code falls back to value with args applied. Without one,
     * value is returned raw, so placeholders such as {0} stay unreplaced.
     */
    protected String getText(Locale locale, String code, String value, Object... args) {
        return messageSource != null ? messageSource.getMessage(code, args, value, locale) : value;
    }

    public void setWikiPageManager(WikiPageManager wikiPageManager) {
        this.wikiPageManager = wikiPageManager;
    }

    public void setCopyWikiControllerSupport(CopyWikiControllerSupport copyWikiControllerSupport) {
        this.copyWikiControllerSupport = copyWikiControllerSupport;
    }

    public void setMessageSource(MessageSource messageSource) {
        this.messageSource = messageSource;
    }
}
