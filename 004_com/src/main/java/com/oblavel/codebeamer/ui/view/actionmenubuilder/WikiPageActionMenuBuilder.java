/*
 * Builds the ordered action menu for a wiki page view: doBuild fills a LinkedHashMap keyed by
 * action id, so the menu shows items in the order they are put. Nearly every link is built from
 * the ArtifactRevision in the request attribute "pageRevision", so links keep the version or
 * baseline being viewed. The injected managers supply the permission checks: artifactManager for
 * editability, locking and the parent lookup, wikiPageManager for child creation and its license
 * code, and trackerManager for tracker creation. Feature switches are system properties read once
 * when the class loads, and the inherited licenseCode gates the wiki-space items.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.datatransfer.Clipboard;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.taglib.MimeIcon;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.MessageSource;

public class WikiPageActionMenuBuilder extends AbstractActionMenuBuilder<WikiPageDto> {

    /**
     * Boolean.getBoolean is true only when the system property EDIT_IN_WORD equals "true",
     * ignoring case; any other value or no property leaves Word editing off.
     */
    private static final boolean EDIT_IN_WORD = Boolean.getBoolean("EDIT_IN_WORD");

	public static final String KEY_ADD_COMMENT = "comment";
    public static final String KEY_ADD_LABEL = "label";

// FEATURE ENABLED WITH SYSTEM PROPERTY
    private static final boolean wikiExportRtf = System.getProperty("cb.wiki.exportRtf") != null;

    private static final String IMAGES_ICO_FILE_PDF_GIF = "/images/ico_file_pdf.gif";

    private ArtifactManager artifactManager;

    private WikiPageManager wikiPageManager;

    private TrackerManager trackerManager;

    private MessageSource messageSource;

    @SuppressWarnings("deprecation")
    @Override
    public  Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, WikiPageDto wikiPage) throws Exception  {

        // Insertion order is the menu order; putting an existing key again replaces its item but
        // keeps its first position.
        Map<String, ActionItem> actions = new LinkedHashMap<String, ActionItem>();

        if (wikiPage != null) {
            String contextPath = request.getContextPath();

            // The caller must set this attribute before building, because every revision-aware
            // link below is derived from it.
            ArtifactRevision<?> pageRevision = (ArtifactRevision<?>) request.getAttribute("pageRevision");

            if (wikiPage.isWritable()) {
                // Add comment
                actions.put(KEY_ADD_COMMENT, createAddCommentAction(request, wikiPage));
            }

            // Add association
            actions.put("Add Association", createAddAssociationAction(request, wikiPage));

            // Labels are offered only for pages that are neither user pages nor tracker pages.
            if (!wikiPage.isUserPage() && !wikiPage.isTrackerPage()) {
                // Add label
                actions.put(KEY_ADD_LABEL, createAddLabelAction(request, wikiPage));
            }

            // viewUrl and exportUrl are reused by several items below: the PDF and RTF exports,
            // the markup toggle and the final view link.
            String viewUrl = pageRevision.getUrlLink(contextPath, "/proj/wiki/displayWikiPageRevision.spr?doc_id=");

            String exportUrl = pageRevision.getUrlLink(contextPath, "/proj/wiki/exportWikiPage.spr?wikiPageId=");

            // Export to PDF
            ActionItem exportToPdfActionItem = new ActionItem("wiki.export.pdf.label", exportUrl + "&amp;format=pdf");
            exportToPdfActionItem.setIcon(contextPath + IMAGES_ICO_FILE_PDF_GIF);
            actions.put("exportPdf", exportToPdfActionItem);

            String wikispaceAvailable = "wikispace";

            // A null licenseCode counts as licensed, so without a license object the wiki-space
            // items are always shown.
            if (licenseCode == null || licenseCode.isEnabled(wikispaceAvailable)) {
            // Export to PDF multi-page
                ActionItem multiPagePDFExportAction = new ActionItem("wiki.export.multi.pdf.label", pageRevision.getUrlLink(contextPath, "/wikis/exportToPDF?doc_id="));
                multiPagePDFExportAction.setToolTip("wiki.export.multi.pdf.tooltip");
                multiPagePDFExportAction.setIcon(contextPath + IMAGES_ICO_FILE_PDF_GIF);
                actions.put("multiPagePDFExport", multiPagePDFExportAction);

                if (Config.isDevelopmentMode()) {
                    // Development mode only feature
                    ActionItem browseWikisWicketAction = new ActionItem("Browse Wiki structure (Wicket)", pageRevision.getUrlLink(contextPath, "/wikis/browser?doc_id="));
                    browseWikisWicketAction.setToolTip("Browse Wiki structure/WICKET");
                    actions.put("wikiStructureBrowserWicket", browseWikisWicketAction);
                }

                // Toggles the view: unless the request already asks for displayFormat W, the item
                // links to viewUrl with "&amp;displayFormat=W" appended; otherwise it links back
                // to the plain viewUrl under the page label.
                if (!"W".equals(request.getParameter("displayFormat"))) {
                    String viewMarkupUrl = new StringBuilder()
                            .append(viewUrl)
                            .append("&amp;")
                            .append("displayFormat")
                            .append("=")
                            .append("W")
                            .toString();

                    actions.put("viewInOtherFormat", new ActionItem("wiki.markup.show.label", viewMarkupUrl));
                } else {
                    actions.put("viewInOtherFormat", new ActionItem("wiki.page.show.label", viewUrl));
                }
            }

            if (wikiExportRtf) {
                // Export to RTF, turn on with system property
                actions.put("exportRtf", new ActionItem("wiki.export.pdf.label", exportUrl + "&amp;format=rtf"));
            }

            // The tracker export opens in an inline popup, and its onclick returns false so the
            // "#" link does not navigate.
            if (wikiPage.isProjectPage()) {
                ActionItem exportIntoTracker = new ActionItem("wiki.export.tracker.label", "#");
                String trackerExportUrl = request.getContextPath() + "/exportWikiIntoTracker.spr?doc_id=" + wikiPage.getId();
                String js = "inlinePopup.show('"+trackerExportUrl+"',{geometry : 'half_half'}); return false;";
                exportIntoTracker.setOnClick(js);
                actions.put("ExportToTracker", exportIntoTracker);
            }

            // This one check gates editing, property editing and deletion, and it sets the enabled
            // state of the add-child item.
            boolean isRevisionEditable = artifactManager.isArtifactVersionEditable(user, pageRevision);

            if (isRevisionEditable) {
                // Edit wiki with wysiwyg editor
				String editUrlParams = pageRevision.getUrlLink(null, null);
				String forwardDocId = request.getParameter("forward_doc_id");
                // only numeric ids go into the generated javascript
                if (forwardDocId != null && StringUtils.isNumeric(forwardDocId)) {
                    editUrlParams = editUrlParams + "&amp;forward_doc_id=" + forwardDocId;
                }
                // When editUrlParams is empty, the editor is called with the page id alone;
                // otherwise the parameters go in as a quoted second argument.
                String editJavascript = "javascript:wikiEditor.editWikiPage(" + pageRevision.getId() + (StringUtils.isEmpty(editUrlParams)? "" : ", '" + editUrlParams + "'") + ");return false;";

                ActionItem edit = new ActionItem("action.edit.label", null, editUrlParams, editJavascript, "wiki.edit.tooltip", false, false, false, false);
                actions.put("edit", edit);

                // The Word-edit item is added only when EDIT_IN_WORD is on, because
                // createEditWikiInWordAction returns null otherwise.
                ActionItem editInWord = createEditWikiInWordAction(wikiPage, contextPath, wikiPageManager.getLicenseCode());
                if (editInWord != null) {
                    actions.put("rtf", editInWord);
                }

                actions.put("editWikiPageProperties",
                        new ActionItem("document.propedit.title", pageRevision.getUrlLink(contextPath, "/wiki/editProperties.spr?doc_id=")));
            }

            actions.put("properties", new ActionItem("document.properties.label",
                    pageRevision.getUrlLink(contextPath, "/proj/wiki/displayWikiPageProperties.spr?doc_id=")));

            if (wikiPage.getParent() != null) {
                // The parent is loaded by id for this user, and a link is added only when it turns
                // out to be a wiki page; the link carries the current baseline so the parent opens
                // in the same baseline.
                ArtifactDto parent = artifactManager.findById(user, wikiPage.getParent().getId());
                if (parent instanceof WikiPageDto) {
                    String parentUrl = new ArtifactRevision<WikiPageDto>((WikiPageDto) parent, null, pageRevision.getBaseline()).getUrlLink(contextPath,
                            "/proj/wiki/displayWikiPageRevision.spr?doc_id=");

                    ActionItem showParent = new ActionItem("wiki.parent.label", parentUrl);
                    showParent.setToolTip("wiki.parent.tooltip");

                    actions.put("showParent", showParent);
                }
            }

            // Deletion needs all three: the page is not already deleted, it is deletable, and the
            // viewed revision is editable.
            if (!wikiPage.isDeleted() && wikiPage.isDeletable() && isRevisionEditable) {
                String deleteUrl = pageRevision.getUrlLink(contextPath, "/proj/wiki/deleteWikiPage.spr?doc_id=");
                ActionItem deleteActionItem = new ActionItem("action.delete.label", "#", "deleteWikiPage('" + deleteUrl + "'); return false;");
                deleteActionItem.setHiddenFromSearchAgents(true);
                actions.put("delete", deleteActionItem);
            }

            actions.put("viewWikiPage", new ActionItem("wiki.page.show.label", viewUrl));

            ActionItem copyPageAction = new ActionItem("action.copy.label", "#");
            // The second script argument is the baseline id when a baseline is being viewed,
            // otherwise the revision version; for example, page 42 at version 7 with no baseline
            // gives "markPageForCopying(42, 7); return false;".
            copyPageAction.setOnClick(
            		String.format("markPageForCopying(%s, %s); return false;",
            				pageRevision.getId(),
            				pageRevision.getBaseline() != null ? pageRevision.getBaseline().getId() : pageRevision.getVersion()
        		));
            actions.put("copyWiki", copyPageAction);

            // Paste, add-child and add-baseline all depend on the manager allowing a new child
            // page here; paste also needs the session clipboard to hold something that can be
            // pasted into a wiki page.
            if (wikiPageManager.canAddNewChildWikiPage(request, wikiPage)) {
                Clipboard clipboard = Clipboard.getInstance(request.getSession());
                if (clipboard.canPasteToWikiPage()) {

                    String url = contextPath + "/wiki/pasteWiki.spr?doc_id=" + wikiPage.getId();
                    String popupscript = "launch_url('" + url + "',true); return false;";

                    ActionItem pasteAction = new ActionItem("action.paste.label", "paste", popupscript);
                    actions.put("paste", pasteAction);
                }

                addAction(actions, "addChildPage", createAddNewChildPageAction(request, wikiPage, isRevisionEditable));

                // Add a new baseline
                addAction(actions, "addBaseline", createAddNewBaselineAction(request, wikiPage, pageRevision.getVersion()));
            }

            // Unlock takes precedence over lock; lock is offered only when unlock is not allowed,
            // and if neither is allowed, neither item appears.
            if (artifactManager.canUnlock(user, pageRevision.getId())) {
                ActionItem unlock = new ActionItem("document.unlock.label", contextPath + "/proj/wiki/unlockWikiPage.spr?doc_id=" + wikiPage.getId());
		    unlock.setIcon (contextPath + "/images/lockfoldergray.gif");
                actions.put("unlock", unlock);
            } else if (artifactManager.canLock(user, pageRevision.getId())){
                ActionItem lock = new ActionItem("document.lock.label", contextPath + "/proj/wiki/lockWikiPage.spr?doc_id=" + wikiPage.getId());
		    lock.setIcon (contextPath + "/images/locked.gif");
                actions.put("lock", lock);
            }

            // Only a tracker home page offers tracker creation, and only when the user may create
            // trackers in the page's project.
            if (wikiPage.isTrackerHomePage() && trackerManager.canCreateNewTracker(user, wikiPage.getProject(), false)) {
                actions.put("createNewTracker", new ActionItem("tracker.create.label", contextPath + "/proj/tracker/addTracker.do?proj_id=" + wikiPage.getProject().getId()));
            }
        }

        return actions;
    }

    /**
     * The item is always built; the revision-editable flag goes into the constructor negated, and
     * the onclick opens the child-creation page for this page as parent.
     */
    private ActionItem createAddNewChildPageAction(HttpServletRequest request, WikiPageDto wikiPage, boolean editable) {

        String addChildPageURL = request.getContextPath() + "/proj/wiki/createWikiPage.spr?parent_id=" + wikiPage.getId();

        String onclick = "launch_url('" + addChildPageURL + "',null)";
        ActionItem actionItem = new ActionItem("wiki.child.create.label", "#", !editable);
        actionItem.setOnClick(onclick);
        actionItem.setToolTip("wiki.child.create.tooltip");

        return actionItem;
    }

    /**
     * The shared baseline action is built first; if the viewed revision number differs from the
     * page's current version, for example viewing version 3 of a page now at version 5, it is
     * explicitly enabled again. A null action or a null revision is returned unchanged.
     */
    private ActionItem createAddNewBaselineAction(HttpServletRequest request, WikiPageDto wikiPage, Integer revision) {
        ActionItem action = BaselineActionMenuBuilder.createNewBaseLineAction(request, ControllerUtils.getCurrentUser(request), wikiPage);
        if (action != null && revision != null && !revision.equals(wikiPage.getVersion())) {
            action.setDisabled(false);
        }
        return action;
    }

    /**
     * Function to create the add comment action
     */
    private ActionItem createAddCommentAction(HttpServletRequest request, WikiPageDto wikiPage) {

        // The comment editor opens in an inline popup, and returning false keeps the "#" href from
        // navigating.
        String url = request.getContextPath() + "/proj/wiki/editComment.do?doc_id=" + wikiPage.getId();

        String js = "showPopupInline('" + url + "',{geometry : 'half_half'}); return false;";
        return new ActionItem("comment.add.label", "#", js);
    }

    /**
     * Function to create the add assoc. action
     */
    private ActionItem createAddAssociationAction(HttpServletRequest request, WikiPageDto wikiPage) {
        // The shared association URL gets an extra doc_id for this page, and its return page is
        // this page's properties view from getThisPageUrl.
        String associationsURL = AssociationListContextActionMenuBuilder.createAddAssociationURL(request.getContextPath(), null, 5, wikiPage.getId(), getThisPageUrl(wikiPage));
        associationsURL += "&amp;doc_id=" + wikiPage.getId();
        ActionItem action = new ActionItem("association.add.label", "#");
        action.setOnClick("launch_url('" + associationsURL + "');return false;");
        return action;
    }

    /**
     * Function to create the add label action
     */
    private ActionItem createAddLabelAction(HttpServletRequest request, WikiPageDto wikiPage) {
        String thisPage = wikiPage.getUrlLink();
        ActionItem action = AbstractActionMenuBuilder.createAddLabelAction(5, wikiPage.getId(), thisPage, request.getContextPath());
        return action;
    }

    /**
     * Returns null unless EDIT_IN_WORD is on; when it is on, licenseCode must not be null. The
     * license check is not used to hide the item but is passed into the client script as a boolean
     * argument.
     */
    public static ActionItem createEditWikiInWordAction(ArtifactDto wiki, String contextPath, LicenseCode licenseCode) {

        if (!EDIT_IN_WORD) {
            return null;
        }

        boolean hasEditInWordLicense = licenseCode.isEnabled("editInWord");

        String onClick = "return wysiwygController.startApplet(" + wiki.getId() + ", " + hasEditInWordLicense + ");";
        ActionItem editInWord = new ActionItem("wiki.editInWord.label", null, "#", onClick, "wiki.editInWord.tooltip", false, false, false, false);
        editInWord.setIcon(contextPath + MimeIcon.getIconName("rtf"));

        return editInWord;
    }

    /**
     * Context-relative path without the context prefix; the association URL builder receives it as
     * the page to come back to.
     */
    private String getThisPageUrl(WikiPageDto page) {
        return "/proj/wiki/displayWikiPageProperties.spr?doc_id=" + page.getId();
    }

    /**
     * Falls back to defaultValue when the key or the message source is null; otherwise
     * MessageSource returns defaultValue itself when no message exists for the key in that locale.
     */
    public String getText(Locale locale, final String key, final String defaultValue, final Object... args) {

        String result = defaultValue;

        if ( key != null && messageSource != null ) {
            result = messageSource.getMessage(key, args, defaultValue, locale);
        }

        return result;
    }

    /**
     *
     * @param artifactManagerImpl The artifactManager to set.
     */
    public void setArtifactManager(ArtifactManager artifactManagerImpl) {
        this.artifactManager = artifactManagerImpl;
    }

    public void setWikiPageManager(WikiPageManager wikiPageManager) {
        this.wikiPageManager = wikiPageManager;
    }

    public void setTrackerManager(TrackerManager trackerManager) {
        this.trackerManager = trackerManager;
    }

    public void setMessageSource(MessageSource messageSource) {
        this.messageSource = messageSource;
    }
}
