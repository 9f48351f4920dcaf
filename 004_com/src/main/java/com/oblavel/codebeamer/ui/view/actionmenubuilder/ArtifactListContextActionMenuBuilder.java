/*
 * Builds the ordered map of context-menu actions for one artifact in a document listing, covering
 * directories, files, wiki pages, reports and baselines. doBuild accepts either an
 * ArtifactRevision or a bare ArtifactDto, fills in the user from the request when none is given,
 * and hands off to ArtifactActions.buildActions. ArtifactActions is itself the returned
 * LinkedHashMap, so insertion order is menu order. buildActions sets target, item, contextPath,
 * mimeType and canEdit, and every create method reads those fields, so they only work after
 * buildActions has run.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.datatransfer.MimeTargetWindow;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.DirectoryDiff;
import com.oblavel.codebeamer.taglib.MimeIcon;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.utils.ICloneable;
import com.oblavel.codebeamer.utils.URLCoder;

import java.text.NumberFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.context.MessageSource;

public class ArtifactListContextActionMenuBuilder extends AbstractActionMenuBuilder<Object> {
	private static final String UNDELETE_DOCUMENT = "/proj/doc/undelete.do";
	private static final String DOCUMENT_DETAILS = "/proj/doc/details.do";

	/**
	 * URL of the JNLP file used for live editing a document.
	 */
	private static final String EDIT_DOCUMENT = "/docs/jnlp/cbapplet.jnlp";
	public static final String EDIT_WIKI_DOCUMENT = "/proj/doc/editWikiPage.do";
	public static final String DISPLAY_DOCUMENT = "/displayDocument";
	private static final String NEW_VERSION = "/proj/doc/upload.do?upload=true";
	
	public static final String ICON_URL_LOCKED = "/images/locked.gif";
	public static final String ICON_URL_NOT_LOCKED = "/images/lockfoldergray.gif";
	public static final String ICON_URL_SOFT_LOCKED = "/images/wip.gif";
	
	/**
	 * Any subject that is neither an ArtifactRevision nor an ArtifactDto yields an empty
	 * ArtifactActions map.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, Object subject) throws Exception {
		ArtifactActions actions = new ArtifactActions(request);
		
		ArtifactRevision<? extends ArtifactDto> artifact = null;
		
		if (subject instanceof ArtifactRevision) {
			artifact = (ArtifactRevision<? extends ArtifactDto>) subject;
		} else {
			if (!(subject instanceof ArtifactDto)) {
				return actions;
			}
			// Wraps the bare DTO so that buildActions treats both kinds of subject the same way.
			artifact = new ArtifactRevision<>((ArtifactDto) subject, null, null);
		}
		
		if (user == null) {
			user = getUser(request);
		}
		// Must be set before buildActions, because its permission checks (editability, lock and
		// unlock) all pass _user to the artifact manager.
		actions._user = user;
		actions.buildActions(artifact);
		return actions;
	}
	
	/**
	 * Prefixes the context path to the artifact's own link; for example, context "/cb" and link
	 * "/doc/7" give "/cb/doc/7".
	 */
	public static String getOpenDirectoryURL(HttpServletRequest request, ArtifactDto artifact) {
		String url = request.getContextPath() + artifact.getUrlLink();
		return url;
	}

	public static class ArtifactActions extends LinkedHashMap<String, ActionItem> implements ICloneable<ArtifactActions> {
		
		public static final String KEY_PROPERTIES_ACTION = "Properties";
		
		public static final String KEY_DELETE_ACTION = "Delete...";

		/**
		 * LinkedHashMap.clone is shallow, so the copy shares the same ActionItem objects; the
		 * instance fields are copied by reference as well.
		 */
		@Override
		public ArtifactActions clone() {
			ArtifactActions clone = (ArtifactActions) super.clone();
			return clone;
		}
		
		protected HttpServletRequest _request;
		protected MessageSource messageSource;
		private WikiPageManager wikiPageManager;
		protected ArtifactManager artifactManager;
		
		protected UserDto _user;
		
		private ArtifactRevision<? extends ArtifactDto> target;
		private ArtifactDto item;
		/**
		 * Each of these action fields stays null unless its create method decided the action
		 * applies.
		 */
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
		 * Computed once in buildActions; canEdit() returns false until then.
		 */
		private boolean canEdit;
		
		public ArtifactActions(HttpServletRequest request) {
			_request = request;
			// artifactManager is used in buildActions without a null check, so it must be wired by
			// then. getText, by contrast, tolerates a missing messageSource.
			ControllerUtils.autoWire(this, request);
		}
		
		/**
		 * Returns the given default when there is no key or message source; args fill
		 * placeholders, so "Version {0}" with 3 becomes "Version 3".
		 */
		public String getText(String key, String value, Object... args) {
			if (key != null && messageSource != null) {
				value = messageSource.getMessage(key, args, value, _request.getLocale());
			}
			return value;
		}
		
		public ArtifactRevision<? extends ArtifactDto> getTarget() {
			return target;
		}
		
		/**
		 * Reads through target, not the item field, so it throws NullPointerException before
		 * buildActions has set target.
		 */
		public ArtifactDto getItem() {
			return target.getDto();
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

		@SuppressWarnings("unchecked")
		public void buildActions(ArtifactRevision<? extends ArtifactDto> subject) {
			
			// A null revision or DTO leaves the map empty and every field unset.
			if (subject == null || subject.getDto() == null) {
				return;
			}
			
			target = subject;
			item = subject.getDto();
			contextPath = _request.getContextPath();
			mimeType = getMimeType();
			
			// The short-circuit skips the manager query for items that are not writable.
			canEdit = item.isWritable() && artifactManager.isArtifactVersionEditable(_user, target);
			// When editing is allowed, a deleted item gets only Undelete, while a live item gets
			// live edit, display and delete. New Version is considered in both cases.
			if (canEdit()) {
				createActionsUndeleteLiveEditProperties();
				createNewVersionAction();
				
				// type 5: report
				if (item.isA(5)) {
					AbstractActionMenuBuilder.addAction(this, "customize", createCustomizeReportAction());
				}
			}

			if (subject.getBaseline()==null) {
				// show lock and unlock icon on the index view only when user sees the current version of a file and not baselined
				createLockAndUnlockActions();
			}
			
			
			// buildNameClickAction inserts its own Browse, Run or export entries, so these come
			// before the fixed entries below in menu order.
			nameClickAction = buildNameClickAction();
			
			// The properties action is built regardless of permissions or deletion state.
			propertiesAction = createPropertiesAction();

			// Fixed menu order. Actions whose create method returned null, or whose field was
			// never set, are passed to addAction as null.
			AbstractActionMenuBuilder.addAction(this, "Edit", createEditWikiDocumentAction());
			AbstractActionMenuBuilder.addAction(this, "rtf", createEditWikiInWordAction());
			AbstractActionMenuBuilder.addAction(this, "New Version", newVersionAction);
			AbstractActionMenuBuilder.addAction(this, "Live Edit", liveEditAction);
			AbstractActionMenuBuilder.addAction(this, KEY_DELETE_ACTION, deleteDocumentAction);
			AbstractActionMenuBuilder.addAction(this, "Undelete", undeleteAction);
			AbstractActionMenuBuilder.addAction(this, "Lock",lockAction);
			AbstractActionMenuBuilder.addAction(this, "Unlock",unlockAction);
			AbstractActionMenuBuilder.addAction(this, KEY_PROPERTIES_ACTION, propertiesAction);

			// Only a wiki page shown as a modified entry of a directory diff gets a diff link.
			if (item.isWikiPage() && (subject instanceof DirectoryDiff.ArtifactDiff)) {
				DirectoryDiff.ArtifactDiff<?> diff = (DirectoryDiff.ArtifactDiff<?>) subject;
				
				if (diff.getType() == DirectoryDiff.ArtifactDiff.Type.Modified) {
					// Compares the old revision's version with the current one; for example, doc
					// 42 with old version 3 and current 5 gives
					// "...?doc_id=42&revision1=3&revision2=5".
					String wikiDiffURL = _request.getContextPath() + "/proj/wiki/compareWikiPageRevisions?doc_id=" + diff.getId()+"&revision1=" + diff.getOldRevision().getVersion() + "&revision2=" + diff.getVersion();

					// The href is "#" and the onclick returns false, so only launch_url opens the
					// page.
					ActionItem action = new ActionItem("baseline.diff.label", "#", "launch_url('" + wikiDiffURL + "'); return false;");
					action.setToolTip("baseline.diff.tooltip");
					
					AbstractActionMenuBuilder.addAction(this, "Show diff", action);
				}
			}
		}

		/**
		 * Reached only when canEdit is true.
		 */
		private void createActionsUndeleteLiveEditProperties() {
			if (item.isDeleted()) {
				undeleteAction = new ActionItem("document.undelete.label", target.getUrlLink(contextPath, UNDELETE_DOCUMENT + "?doc_id="));
			} else {
				liveEditAction = createLiveEditAction(); 

				displayWikiDocumentAction = createDisplayWikiDocumentAction();
				
				deleteDocumentAction = createDeleteDocumentAction();
			}
		}

		private void createLockAndUnlockActions() {

			// Lock and unlock share this element id, and at most one of the two is ever created.
			String htmlId = "LockUnlockAction_" + item.getId();
			// Unlock takes precedence: a user who can unlock is not offered Lock. If neither check
			// passes, both actions stay null.
			if (artifactManager.canUnlock(_user, item.getId())) {
				unlockAction = new ActionItem("document.unlock.label", "#");
				unlockAction.setToolTip("document.unlock.tooltip");
				unlockAction.setIcon(contextPath + ICON_URL_LOCKED);
				unlockAction.setOnClick("ajaxDocumentLock('" + item.getId() + "', false); return false;");
				unlockAction.getProperties().put("id", htmlId);
			} else if (artifactManager.canLock(_user, item.getId())) {
				lockAction = new ActionItem("document.lock.label", "#"); // $NON-NLS-1$
				lockAction.setToolTip("document.lock.label"); //$NON-NLS-1$
				lockAction.setIcon(contextPath + ICON_URL_NOT_LOCKED);
				lockAction.setOnClick("ajaxDocumentLock('" + item.getId() + "', true); return false;");
				lockAction.getProperties().put("id", htmlId);
			}

		}

		/**
		 * Deletion is possible if the user can edit this version, the item is deletable and the item is not deleted yet.
		 * @return the delete action
		 */
		public ActionItem createDeleteDocumentAction() {
			// All three conditions are checked here as well, so the method gives a correct answer
			// even when called outside the canEdit branch.
			if (!item.isDeleted() && item.isDeletable() && artifactManager.isArtifactVersionEditable(_user, target)) {
				ActionItem action = new ActionItem("action.delete.label", "#");
				// The name is HTML-escaped and then JavaScript-escaped, because it ends up inside
				// a single-quoted JS string in an onclick attribute.
				String itemName = StringEscapeUtils.escapeJavaScript(StringEscapeUtils.escapeHtml(item.getName()));
				action.setOnClick("deleteOneArtifact('" + item.getId() + "', '" + itemName + "', " + item.isDirectory() + "); return false;");
				action.setIcon("/images/trashbin.png");
				return action;
			}
			return null;
		}

		private ActionItem createLiveEditAction() {
			// Offered only for non-directories whose MIME type MimeTargetWindow reports as
			// live-editable.
			boolean showLiveEdit = !item.isDirectory() && MimeTargetWindow.isLiveEdit(mimeType) && canEdit(); 
			if (showLiveEdit) {
				// For example, "/cb/docs/jnlp/cbapplet.jnlp?doc_id=7".
				String liveEditURL = new StringBuilder().append(contextPath).append(EDIT_DOCUMENT).append("?doc_id=").append(item.getId()).toString();
				ActionItem action = new ActionItem("document.liveEdit.label", liveEditURL);
				action.setIcon(contextPath + "/images/live_edit.gif");
				action.setToolTip("document.liveEdit.tooltip");
				return action;
			}
			return null;
		}

		private void createNewVersionAction() {
			// Directories, reports (type 5) and wiki pages get no upload action. Item 7 at version
			// 2 yields ".../upload.do?upload=true&amp;doc_id=7&amp;revision=2".
			if (!item.isDirectory() && !item.isA(5) && !item.isWikiPage()) {
				// Starts with &amp; because NEW_VERSION already carries a query string; the
				// ampersand is HTML-escaped for use inside markup.
				String url = new StringBuilder().append(contextPath).append(NEW_VERSION).append("&amp;doc_id=").append(item.getId()).toString();
				if (item.getVersion() != null) {
					url += "&amp;revision=" + item.getVersion();
				}
				newVersionAction = new ActionItem("document.version.create.label", url);
				newVersionAction.setToolTip("document.update.title");
			}
		}

		private ActionItem createPropertiesAction() {
			String propertiesURL;
			// Wiki pages that are not wiki notes use the wiki properties page. Everything else
			// opens document details with the properties tab preselected.
			if (target.getDto().isWikiPage() && !target.getDto().isWikiNotes()) {
				propertiesURL = target.getUrlLink(contextPath, "/proj/wiki/displayWikiPageProperties.spr?doc_id=", ""); //$NON-NLS-1$
			} else {
				propertiesURL = target.getUrlLink(contextPath, DOCUMENT_DETAILS + "?doc_id=", "&amp;orgDitchnetTabPaneId=document-properties"); //$NON-NLS-1$
			}
			
			ActionItem action = new ActionItem("document.properties.label", propertiesURL);
			return action;
		}

		private ActionItem createDisplayWikiDocumentAction() {
			ActionItem action = new ActionItem("wiki.browse.title", contextPath + target.getUrlLink());
			action.setIcon(getIconURL());
			action.setToolTip(createTooltip());
			action.setDisabled(!item.isReadable());
			return action;
		}
		
		private ActionItem createDisplayBaselineAction() {
			// Looks up the artifact this baseline refers to. If it is found, the link points to
			// that artifact's version for this baseline's id; otherwise it falls back to the
			// baseline's own link.
			ArtifactDto subject = EntityCache.getInstance(_user).getArtifact(item.getGenericReferenceId());

			String url;
			if (subject != null) {
				url = contextPath + subject.getUrlLinkVersioned(item.getId());
			} else {
				url = contextPath + item.getUrlLink();
			}
			
			ActionItem action = new ActionItem("baseline.browse.title", url);
			action.setIcon(getIconURL());
			action.setToolTip(createTooltip());
			return action;
		}

		private ActionItem createCustomizeReportAction() {
			ActionItem action = new ActionItem("report.edit.title", target.getUrlLink(contextPath, "/proj/report/edit.do?doc_id=")); //$NON-NLS-1$
			action.setToolTip("report.edit.tooltip");
			action.setIcon("/images/Editor.gif");
			return action;
		}

		private ActionItem createExecuteReportAction() {
			// Running a report is just navigating to its link under "/report/".
			ActionItem action = new ActionItem("report.run.label", target.getUrlLink(contextPath, "/report/"));
			action.setToolTip("report.run.tooltip");
			action.setIcon(getIconURL());
			return action;
		}

		private ActionItem createExportReportAction() {
			ActionItem export = new ActionItem("report.export.label", target.getUrlLink(contextPath, "/proj/report/export.do?doc_id="));
			export.setToolTip("report.export.tooltip");
			export.setIcon("/images/external_link.png");
			return export;
		}
		
		/**
		 * Returns the mimeType of the artifact.
		 */
		public String getMimeType() {
			// An empty stored MIME type falls back to the servlet container's lookup by lowercased
			// name, so "Spec.PDF" is looked up as "spec.pdf". The result may be null if neither
			// source yields a type.
			String _mimeType = item.getMimeType();
			if (StringUtils.isEmpty(_mimeType) && StringUtils.isNotBlank(item.getName())) {
				_mimeType = getServletContext().getMimeType(item.getName().toLowerCase());
			}
			return _mimeType;
		}
		
		/**
		 * <p>Returns the servlet context.</p>
		 *
		 * @return servlet context
		 */
		private ServletContext getServletContext() {
			// getSession(true) creates a session if none exists yet.
			final HttpSession session = _request.getSession(true);
			final ServletContext ctx = session.getServletContext();
			return ctx;
		}
		
		/**
		 * Set action and enable/disable according to the permissions and artifact type.
		 */
		protected ActionItem buildNameClickAction() {
			ActionItem nameAction = null;
			// type 12: baseline
			if (item.isA(12)) {
				nameAction = createDisplayBaselineAction();
				AbstractActionMenuBuilder.addAction(this, "Browse", nameAction);
				return nameAction;
			}
			
			// type 5: report
			if (item.isA(5)) {
				nameAction = createExecuteReportAction();
				AbstractActionMenuBuilder.addAction(this, "Run", nameAction);
				AbstractActionMenuBuilder.addAction(this, "export", createExportReportAction());
				return nameAction;
			}
			
			if (item.isWikiPage()) {
				nameAction = createDisplayWikiDocumentAction();
				AbstractActionMenuBuilder.addAction(this, "Browse", nameAction);
				return nameAction;
			}
			
			if (item.isReadable() && !item.isDeleted()) {
				nameAction = new ActionItem();
					if (item.isDirectory()) {
						nameAction.setUrl(contextPath + target.getUrlLink());
						nameAction.setLabel("document.type.directory.browse");
					} else {
						// The URL-encoded file name becomes part of the path before the doc_id
						// query.
						nameAction.setUrl(target.getUrlLink(contextPath, DISPLAY_DOCUMENT + "/" + URLCoder.encodeString(item.getName()) + "?doc_id="));
						nameAction.setLabel("document.type.file.open");
						// Files may open in a popup or a named window depending on their MIME
						// type; directories always navigate in place.
						changeActionToPopup(nameAction);
					}
					nameAction.setIcon(getIconURL());
					nameAction.setToolTip(createTooltip());
				
					AbstractActionMenuBuilder.addAction(this, "Browse", nameAction);
			}

			return nameAction;
		}

		/**
		 * Starts with the interwiki link. Directories add "Go Into"; files add the version, a
		 * locale-formatted size such as "Size: 1,024 Bytes", and the locker's name when the file
		 * is locked.
		 */
		private String createTooltip() {
			StringBuffer nameTitle = new StringBuffer(item.getInterwikiLink());
			
			if (item.isDirectory()) {
				nameTitle.append(" ").append(getText("document.type.directory.browse", "Go Into")); //$NON-NLS-2$
			} else {
				nameTitle.append(" ").append(getText("document.version.info", "Version {0}", item.getVersion()));
				
				if (item.getFileSize() != null) {
					NumberFormat numberformat = NumberFormat.getIntegerInstance(_request.getLocale());
					nameTitle.append("; ")
					.append(getText("document.fileSize.label", "Size")).append(": ")  //$NON-NLS-1$
					.append(numberformat.format(item.getFileSize()))
					.append(" ")
					.append(getText("source.bytes.label", "Bytes"));  //$NON-NLS-1$
				}

				// The lock holder is looked up only for non-directories.
				UserDto lockedBy = artifactManager.getLocker(_user, item.getId());
				if (lockedBy!=null) {
					nameTitle.append("; ")
						.append(getText("document.lockedBy.label", "Locked By"))
						.append(": ")
						.append(lockedBy.getName());
				}
			}

			return nameTitle.toString();
		}

		public String getIconURL() {
			// Plain files take their icon from the MIME type, while directories, wiki notes, wiki
			// pages and reports use the item's own icon URL.
			if (!item.isDirectory() && !item.isWikiNotes() && !item.isWikiPage() && !item.isA(5)){
				return contextPath + MimeIcon.getIconName(mimeType);
			} else {
				return contextPath + item.getIconUrl();
			}
		}

		private ActionItem createEditWikiDocumentAction() {
			// The same predicate guards the edit-in-Word action below.
			boolean allowed = item.isWikiPage() && canEdit() && !item.isDeleted();
			if (!allowed) {
				return null;
			}
			
			ActionItem action = new ActionItem("action.edit.label", target.getUrlLink(contextPath, EDIT_WIKI_DOCUMENT + "?doc_id="));
			action.setIcon(contextPath + item.getIconUrl());
			setOnclickForPopup(action);
			return action;
		}
		
		private ActionItem createEditWikiInWordAction() {
			boolean allowed = item.isWikiPage() && canEdit() && !item.isDeleted();
			if (!allowed) {
				return null;
			}
			
			// The wiki page manager's licence code is passed through to the shared Word-editing
			// action.
			return WikiPageActionMenuBuilder.createEditWikiInWordAction(item, contextPath, wikiPageManager.getLicenseCode());
		}

		private void changeActionToPopup(ActionItem nameAction) {
			String nameTargetWindow = null;
			
			// Unless the target is "_top", the click runs launch_url instead of following the
			// link. A null target still gets the popup onclick, but no TARGET property.
			nameTargetWindow = MimeTargetWindow.getTarget(_request, mimeType);
			if (!"_top".equals(nameTargetWindow)) { //$NON-NLS-1$
				setOnclickForPopup(nameAction);
			}
			if (nameTargetWindow != null) {
				nameAction.getProperties().put("TARGET", nameTargetWindow);
			}
		}

		private void setOnclickForPopup(ActionItem nameAction) {
			// Returning false stops the browser from also following the href.
			String onClick = "launch_url('"+nameAction.getUrl()+"',null);return false;";
			nameAction.setOnClick(onClick);
		}
		
		public boolean canEdit() {
			return canEdit;
		}
		
		public void setWikiPageManager(WikiPageManager wikiPageManager) {
			this.wikiPageManager = wikiPageManager;
		}
		
		public void setArtifactManager(ArtifactManager artifactManager) {
			this.artifactManager = artifactManager;
		}

		/**
		 * @param messageSource the messageSource to set
		 */
		public void setMessageSource(MessageSource messageSource) {
			this.messageSource = messageSource;
		}
	}
}
