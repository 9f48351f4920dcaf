/*
 * Builds the ordered action menu for one document or directory. doBuild creates an ArtifactActions
 * map, which is itself the menu, and returns it empty when there is no artifact. Otherwise it sets
 * the user and calls buildActions. buildActions first caches the item, the context path and the
 * MIME type, which nearly every creator method reads. It then creates each candidate action,
 * leaving a field null when the item's state or the user's rights rule it out, and inserts them in
 * menu order. Edit rights come from canEdit, which combines the item's writable flag, the injected
 * ArtifactManager and the lock state.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.datatransfer.MimeTargetWindow;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.manager.lock.ArtifactLocks;
import com.oblavel.codebeamer.persistence.dto.ArtifactAdditionalInfoDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.MimeIcon;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.utils.URLCoder;

import java.text.NumberFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Build page context Action Menu and other Action Menu items of a Document
 * 
 */
public class ArtifactListContextActionMenuBuilder extends AbstractActionMenuBuilder<ArtifactDto> {

    /**
     * Paths below are appended to the request's context path. EDIT_DOCUMENT is the target of the
     * Live Edit action.
     */
    private static final String UNDELETE_DOCUMENT = "/proj/doc/undelete.do";
    private static final String DOCUMENT_DETAILS = "/proj/doc/details.do";
    private static final String EDIT_DOCUMENT = "/docs/jnlp/cbapplet.jnlp";

    public static final String EDIT_WIKI_DOCUMENT = "/proj/doc/editWikiPage.do";
    public static final String DISPLAY_DOCUMENT = "/displayDocument";
    private static final String NEW_VERSION = "/proj/doc/upload.do?upload=true";

    public static final String ICON_URL_LOCKED = "/images/locked.gif";
    public static final String ICON_URL_NOT_LOCKED = "/images/lockfoldergray.gif";
    public static final String ICON_URL_SOFT_LOCKED = "/images/wip.gif";

    @Override
    public Map doBuild(HttpServletRequest request, UserDto currentUser, ArtifactDto artifact) throws Exception {
        // The map is created before the null check, so even a null artifact yields an autowired,
        // empty menu.
        ArtifactActions actions = new ArtifactActions(request);

        if (artifact == null) {
            return actions;
        }

        // An explicitly passed user wins; getUser(request) is only the fallback.
        UserDto _user = currentUser;

        if (_user == null) {
            _user = getUser(request);
        }

        // This must be assigned before buildActions, because canEdit passes _user to the artifact
        // manager and to the lock check.
        actions._user = _user;
        actions.buildActions(artifact);

        return actions;
    }

    /**
     * The actions are also kept in typed fields, so callers can fetch single actions such as name
     * click, lock or unlock through getters instead of by map key. A field stays null when its
     * action does not apply to the item.
     */
    public static class ArtifactActions extends LinkedHashMap {
        protected HttpServletRequest _request;
        private WikiPageManager wikiPageManager;
        private ArtifactManager artifactManager;
        protected UserDto _user;
        private ArtifactDto item;

        ActionItem liveEditAction;
        ActionItem propertiesAction;
        ActionItem undeleteAction;
        private ActionItem displayWikiDocumentAction;
        private ActionItem nameClickAction;
        private ActionItem lockAction;
        private ActionItem unlockAction;
        private ActionItem deleteDocumentAction;
        private String contextPath;
        private String mimeType;
        private ActionItem newVersionAction;
        /**
         * This is taken from the request parameter "revision" and is null when absent. It is
         * passed to isArtifactVersionEditable on every canEdit call.
         */
        private String revision;
        
        /**
         * These keys are also used as the labels of the delete and properties action items.
         */
        public static final String KEY_DELETE_ACTION = "Delete...";
        public static final String KEY_PROPERTIES_ACTION = "Properties";

        public ArtifactActions(HttpServletRequest request) {
            this._request = request;
            // wikiPageManager and artifactManager are assigned only through their setters. They
            // must be wired by this call before buildActions runs, or canEdit and the Word edit
            // action have no manager to call.
            ControllerUtils.autoWire(this, request);
            this.revision = request.getParameter("revision");
        }

        /** Get the document item that is used to create the actions. */
        public ArtifactDto getItem() {
            return item;
        }

        public ActionItem getNameClickAction() {
            return nameClickAction;
        }

        public ActionItem getLockAction() {
            return lockAction;
        }

        public ActionItem getUnlockAction() {
            return unlockAction;
        }

        public ActionItem getDisplayWikiDocumentAction() {
            return displayWikiDocumentAction;
        }

        /**
         * The order matters: item, contextPath and mimeType must be set before any create method
         * runs, since isWikiDocument, getIconURL and the URL builders all read those fields.
         */
        public void buildActions(ArtifactDto _item) {
            this.item = _item;
            this.contextPath = _request.getContextPath();
            this.mimeType = getMimeType();
            // The lock actions and the name click action are created before insertion, because
            // they are stored in fields that the getters expose.
            createActionsUndeleteLiveEditProperties();
            createLockAndUnlockActions();
            nameClickAction = buildNameClickAction(this.canEdit());
            createNewVersionAction();
            // the insertion order here is the order of the menu items
            addAction(this, nameClickAction);
            addAction(this, this.createEditWikiDocumentAction());
            // This is the only entry added under an explicit key, "rtf".
            addAction(this, "rtf", this.createEditWikiInWordAction());
            addAction(this, newVersionAction);            
            addAction(this, liveEditAction);
            addAction(this, deleteDocumentAction);
            addAction(this, undeleteAction);
            addAction(this, lockAction);
            addAction(this, unlockAction);
            addAction(this, propertiesAction);
        }

        /**
         * A deleted item gets only Undelete from this group. A live item gets Properties plus,
         * where allowed, Live Edit, Display Wiki Note and Delete, but never Undelete.
         */
        private void createActionsUndeleteLiveEditProperties() {
            if (item.isDeleted()) {

                String restoreLink = contextPath + UNDELETE_DOCUMENT + "?doc_id=" + item.getId();
                undeleteAction = new ActionItem("Undelete", restoreLink);
            } else {
                propertiesAction = this.createPropertiesAction();
                liveEditAction = this.createLiveEditAction();
                displayWikiDocumentAction = createDisplayWikiDocumentAction();
                deleteDocumentAction = createDeleteDocumentAction(item);
            }
        }

        private void createLockAndUnlockActions() {
            // canLock and canUnlock are asked separately, so zero, one or both of the lock and
            // unlock actions may be built.
            ArtifactLocks lockHelper = new ArtifactLocks(_request);
            
	        // Lock and unlock share this HTML id, built from the item id. For item 42 the id is
	        // LockUnlockAction_42.
	        String htmlId = "LockUnlockAction_" + this.item.getId(); // HTML id of the lock/unlock link
	        if (lockHelper.canLock(item, _request)) {
	            lockAction = new ActionItem("Lock", "#");
	            lockAction.setToolTip("Lock");
	            lockAction.setIcon(contextPath + ICON_URL_NOT_LOCKED);
	            // The boolean passed to ajaxDocumentLock distinguishes the lock call (true) from
	            // the unlock call (false). Returning false stops the "#" link from navigating.
	            lockAction.setOnClick("ajaxDocumentLock('" + item.getId() + "', true); return false;");
                lockAction.getProperties().put("id", htmlId);
	        }
	        if (lockHelper.canUnlock(item, _request)) {
	            unlockAction = new ActionItem("Unlock", "#");
	            unlockAction.setToolTip("Unlock");
	            unlockAction.setIcon(contextPath + ICON_URL_LOCKED);
	            unlockAction.setOnClick("ajaxDocumentLock('" + item.getId() + "', false); return false;");
                unlockAction.getProperties().put("id", htmlId);
	        }
        }
        
        /**
         * This is static so it can be used without building a whole ArtifactActions. It returns
         * null when item.getCanDelete() is false.
         */
        public static ActionItem createDeleteDocumentAction(ArtifactDto item) {
            if (item.getCanDelete()) {
                ActionItem action = new ActionItem(KEY_DELETE_ACTION, "#");
                // The name is HTML-escaped first and then JavaScript-escaped, so it can sit inside
                // a single-quoted JS string in an HTML onclick attribute. For example, O'Brien
                // becomes O\'Brien.
                String itemName = StringEscapeUtils.escapeJavaScript(StringEscapeUtils.escapeHtml(item.getName()));
                action.setOnClick("deleteOneArtifact('" + item.getId() + "', '" + itemName + "', " + item.isDirectory() + "); return false;");
                return action;
            }
            return null;
        }

        private ActionItem createLiveEditAction() {
            // Live Edit needs all three conditions: the item is not a directory, its MIME type is
            // one MimeTargetWindow treats as live-editable, and the user can edit it.
            boolean showLiveEdit = !item.isDirectory() && MimeTargetWindow.isLiveEdit(mimeType) && canEdit();
            if (showLiveEdit) {
                String liveEditURL = contextPath + EDIT_DOCUMENT + "?doc_id=" + item.getId();
                ActionItem action = new ActionItem("Live Edit", liveEditURL);
                action.setIcon(contextPath + "/images/live_edit.gif");
                action.setToolTip("Live Edit");
                return action;
            }
            return null;
        }

        private void createNewVersionAction() {
            boolean showLink = !item.isDirectory() && canEdit() && !isWikiDocument();
            if (showLink) {
                // NEW_VERSION already carries a query string, so doc_id is joined with an
                // HTML-escaped ampersand. With context "/cb" and id 42 this gives
                // /cb/proj/doc/upload.do?upload=true&amp;doc_id=42.
                String url = contextPath + NEW_VERSION + "&amp;doc_id=" + item.getId();
                newVersionAction = new ActionItem("New Version", url);
                newVersionAction.setToolTip("New Version"); 
            }
        }

        private ActionItem createPropertiesAction() {
            String propertiesURL = contextPath + DOCUMENT_DETAILS;
            propertiesURL += "?doc_id=" + item.getId();
            // This extra parameter names the tab pane the details page opens on. The ampersand is
            // written as &amp; for HTML output.
            propertiesURL += "&amp;orgDitchnetTabPaneId=document-properties";
            ActionItem action = new ActionItem(KEY_PROPERTIES_ACTION, propertiesURL);
            action.setToolTip("Properties");
            return action;
        }

        private ActionItem createDisplayWikiDocumentAction() {
            // Only readable wiki documents get a display action; for everything else this returns
            // null.
            if (isWikiDocument() && item.isReadable()) {

                String url = contextPath + item.getUrlLink();
                ActionItem action = new ActionItem("Display Wiki Note", url);
                action.setIcon(getIconURL());
                action.setToolTip(createTooltip());
                return action;
            }
            return null;
        }

        private String getMimeType() {
            // A MIME type stored in the additional info wins. Otherwise the servlet container
            // guesses one from the lower-cased name, so "Report.PDF" is looked up as "report.pdf".
            // The result is null when neither source gives one.
            String _mimeType = item.getAdditionalInfo() != null ? item.getAdditionalInfo().getMimeType() : null;
            if (StringUtils.isEmpty(_mimeType) && StringUtils.isNotBlank(item.getName())) {
                _mimeType = getServletContext().getMimeType(item.getName().toLowerCase());
            }
            return _mimeType;
        }

        private ServletContext getServletContext() {
            // getSession(true) creates a session if the request has none, so this never depends on
            // an existing session.
            ServletContext ctx = _request.getSession(true).getServletContext();
            return ctx;
        }

        /**
         * The canEdit argument is computed by the caller but is not read in this body. Wiki
         * documents reuse createDisplayWikiDocumentAction, which is null for unreadable items.
         */
        protected ActionItem buildNameClickAction(boolean canEdit) {
            ActionItem nameAction = new ActionItem();

            if (isWikiDocument()) {
                nameAction = createDisplayWikiDocumentAction();
                return nameAction;
            }

            if (item.isDirectory()) {
                nameAction.setUrl(contextPath + item.getUrlLink());
                nameAction.setLabel("Open Directory");
            } else {
                nameAction.setUrl(contextPath + DISPLAY_DOCUMENT + "/" + URLCoder.encodeString(item.getName()) + "?doc_id=" + item.getId());
                nameAction.setLabel("Display Document");
                // Only plain files get popup or target-window handling; directories open by plain
                // link.
                changeActionToPopup(nameAction);
            }
            nameAction.setIcon(getIconURL());
            nameAction.setToolTip(createTooltip());

            // The action is fully built first and then discarded, so unreadable or deleted items
            // get no name click action at all.
            boolean allowed = item.isReadable() && !item.isDeleted();
	        if (!allowed) {
	            nameAction = null;
	        }
            return nameAction;
        }

        private String createTooltip() {
            // The tooltip starts with the interwiki link. A file at revision 3, 1234567 bytes long
            // and locked by Ann, in an English locale, reads "<link> Version: 3; Size: 1,234,567
            // Bytes; Locked By: Ann". Size and lock parts appear only when those values are
            // non-null.
            StringBuffer nameTitle = new StringBuffer(item.getInterwikiLink());
            if (item.isDirectory()) {
                nameTitle.append(" Go Into");
            } else {
                ArtifactAdditionalInfoDto info = item.getAdditionalInfo();
                if (info != null) {
                    nameTitle.append(" Version: ");
                    nameTitle.append(info.getRevision());

                    if (info.getObjectLength() != null) {
                        NumberFormat numberformat = NumberFormat.getIntegerInstance(_request.getLocale());

                        nameTitle.append("; Size: ").append(numberformat.format(info.getObjectLength()));
                        nameTitle.append(" Bytes");
                    }
                    if (info.getLockedBy() != null) {
                        nameTitle.append("; Locked By: ");
                        nameTitle.append(info.getLockedBy().getName());
                    }
                }
            }
            return nameTitle.toString();
        }
        
        public String getIconURL() {
            // Directories, wiki notes and wiki pages use the item's own icon URL. All other items
            // get an icon chosen by MIME type.
            boolean useCustomIcon = item.isDirectory() || item.isWikiNotes() || item.isWikiPage();
            return useCustomIcon ? contextPath + item.getIconUrl() : contextPath + MimeIcon.getIconName(mimeType);
        }

        private ActionItem createEditWikiDocumentAction() {
            // The same three-part condition guards the Word edit action below, so the two wiki
            // edit entries appear together or not at all.
            boolean allowed = isWikiDocument() && canEdit() && !item.isDeleted();
            if (!allowed) {
                return null;
            }

            ActionItem action = new ActionItem();
            action.setUrl(contextPath + EDIT_WIKI_DOCUMENT + "?doc_id=" + item.getId());
            action.setLabel("Edit Wiki Note");
            action.setIcon(contextPath + item.getIconUrl());
            setOnclickForPopup(action);
            return action;
        }

	    private ActionItem createEditWikiInWordAction() {
	        boolean allowed = isWikiDocument() && canEdit() && !item.isDeleted();
	        if (!allowed) {
	            return null;
	        }
	        // The URL and icon for the Word action come from WikiPageActionMenuBuilder, which is
	        // given the license code from the wired wikiPageManager.
	        return WikiPageActionMenuBuilder.createEditWikiInWordAction(item, contextPath, wikiPageManager.getLicenseCode());
    	}

	    private void changeActionToPopup(ActionItem nameAction) {
            String nameTargetWindow = null;

            // Any target except "_top", including null, gets a popup onclick. A TARGET property is
            // added only when the target is non-null. So null gives a popup with no TARGET, and
            // "_top" gives TARGET=_top with no popup.
            nameTargetWindow = MimeTargetWindow.getTarget(_request, mimeType);
            if (!"_top".equals(nameTargetWindow)) {
                setOnclickForPopup(nameAction);
            }
            if (nameTargetWindow != null) {
                nameAction.getProperties().put("TARGET", nameTargetWindow);
            }
        }

	    private void setOnclickForPopup(ActionItem nameAction) {
            // The action's URL is embedded inside a single-quoted JS string. "return false" keeps
            // the browser from also following the href.
            nameAction.setOnClick("launch_url('" + nameAction.getUrl() + "',null);return false;");
        }

        public boolean isWikiDocument() {
            // Only the exact MIME type "text/wiki" counts, so wiki detection depends entirely on
            // getMimeType.
            return "text/wiki".equals(mimeType);
        }
        
        /**
         * Three checks run in order and short-circuit on the first false: the item is writable,
         * the manager allows editing this revision for the user, and no other user holds a lock.
         * buildActions calls this several times, and each call repeats the manager and lock
         * lookups.
         */
        public boolean canEdit() {
            boolean canEdit = item.isWritable();

            if (canEdit) {
                canEdit = artifactManager.isArtifactVersionEditable(_user, item, revision);
            }
           
            if (canEdit) {
                ArtifactLocks locks = new ArtifactLocks(_request);
                canEdit = !locks.isLockedBySomebodyElse(_user, item);
            }
            
            return canEdit;
        }

        public void setWikiPageManager(WikiPageManager wikiPageManager) {
            this.wikiPageManager = wikiPageManager;
        }

        public void setArtifactManager(ArtifactManager artifactManager) {
            this.artifactManager = artifactManager;
        }
    }

    /**
     * This gives the same URL the name click action uses for directories: the context path plus
     * the item's link.
     */
    public static String getOpenDirectoryURL(HttpServletRequest request, ArtifactDto artifact) {
        String url = request.getContextPath() + artifact.getUrlLink();
        return url;
    }

}
