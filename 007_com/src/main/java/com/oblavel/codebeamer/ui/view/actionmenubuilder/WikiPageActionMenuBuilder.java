/*
 * Builds the ordered map of context-menu action items shown for a wiki page. doBuild reads the
 * "pageRevision" request attribute and asks ArtifactManager once whether that revision is
 * editable. It then has the inner Builder add entries one at a time into a LinkedHashMap, so
 * insertion order becomes menu order. Tracker home pages get a short set of items and every other
 * page gets the full set. Each build step may add nothing, depending on permissions, license
 * flags, clipboard contents or page flags, and entries are keyed by fixed strings.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.support.VersionUrlBuilder;
import com.oblavel.codebeamer.datatransfer.Clipboard;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.SubscriptionManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.servlet.webdav.officeedit.OfficeEditTarget;
import com.oblavel.codebeamer.servlet.webdav.officeedit.OfficeUtils;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

/**
 * Builds the "Action List", i.e. the "context menu" of the Wiki page
 *
 */
public class WikiPageActionMenuBuilder extends AbstractActionMenuBuilder<WikiPageDto> {

	/**
	 * Map key for the add-comment item, written by buildAddComment.
	 */
	private static final String KEY_ADD_COMMENT = "comment";
	/**
	 * Map key for the add-label item, written by buildAddTag.
	 */
	private static final String KEY_ADD_LABEL = "label";

	/**
	 * Used for the revision editability check, the lock and unlock permission checks, and the
	 * parent page lookup.
	 */
	@Autowired
	private ArtifactManager artifactManager;

	/**
	 * Supplies the child-page permission check and the license code used for the Word import and
	 * traceability items.
	 */
	@Autowired
	private WikiPageManager wikiPageManager;

	@Autowired
	private TrackerManager trackerManager;

	/**
	 * Read only by getText; when it is null, getText returns the caller's default value unchanged.
	 */
	@Autowired
	private MessageSource messageSource;

	/**
	 * A non-static inner class, so its methods can reach the outer managers and helper methods.
	 * Each method takes the shared actions map and adds its entries, or nothing when its
	 * conditions fail.
	 */
	private final class Builder {

		public void buildConfigureTrackersDefaults(Map<String, ActionItem> actions, final HttpServletRequest request, final WikiPageDto wikiPage) {

		}

		/**
		 * Delegates to the shared follow/unfollow factory, passing the artifact entity type and
		 * the subscription manager singleton.
		 */
		private void buildFollow(Map<String, ActionItem> actions, UserDto user, WikiPageDto wikiPage) {
			actions.put("Follow", ArtifactListContextActionMenuBuilder.createFollowUnfollowAction(user, SubscriptionManager.getInstance(), wikiPage, EntityCache.ARTIFACT_TYPE));
		}

		/**
		 * Links to the traceability browser scoped to the page's project id and shows it in icon
		 * mode.
		 */
		private void buildTraceabilityBrowser(Map<String, ActionItem> actions, WikiPageDto wikiPage, LicenseCode licenseCode, String contextPath) {
			ActionItem actionItem = new ActionItem("tracker.traceability.browser.label", contextPath + "/proj/tracker/traceabilitybrowser.spr?proj_id=" + wikiPage.getProject().getId()
			);
			actionItem.setToolTip("tracker.traceability.browser.label");
			actionItem.setIcon(contextPath + "/images/newskin/actionIcons/icon_traceability_browser.png");
			actionItem.setActionIconMode(true);
			actions.put("traceabilityBrowser", actionItem);
		}

		/**
		 * The href is only "#"; the real target is the classDiagram.spr URL with the project id,
		 * which the onClick script passes to showTrackerConfigurationDiagram.
		 */
		private void buildClassDiagram(Map<String, ActionItem> actions, WikiPageDto wikiPage, String contextPath) {
			ActionItem classDiagram = new ActionItem("tracker.class.diagram.label", "#");
			classDiagram.setToolTip("tracker.class.diagram.label");
			classDiagram.setIcon(contextPath + "/images/newskin/actionIcons/icon_config_diagram.png");
			classDiagram.setActionIconMode(true);
			classDiagram.setOnClick("javascript:showTrackerConfigurationDiagram('" + contextPath + "/proj/tracker/classDiagram.spr?proj_id=" + wikiPage.getProject().getId() + "');");

			actions.put("classDiagram", classDiagram);
		}

		/**
		 * The unlock check runs first, so at most one of the two items is added. A user who passes
		 * both checks only sees unlock. Permissions use the revision id, while the URLs use the
		 * page id.
		 */
		private void buildLockUnlock(Map<String, ActionItem> actions, UserDto user, WikiPageDto wikiPage, String contextPath, ArtifactRevision<?> pageRevision) {
			if (artifactManager.canUnlock(user, pageRevision.getId())) {
				ActionItem unlock = new ActionItem(
						"document.unlock.label",
						contextPath + "/proj/wiki/unlockWikiPage.spr?doc_id=" + wikiPage.getId()
				);
				unlock.setIcon(contextPath + "/images/newskin/action/unlock.png");
				actions.put("unlock", unlock);
			} else if (artifactManager.canLock(user, pageRevision.getId())) {
				ActionItem lock = new ActionItem(
						"document.lock.label",
						contextPath + "/proj/wiki/lockWikiPage.spr?doc_id=" + wikiPage.getId()
				);
				lock.setIcon(contextPath + "/images/newskin/action/lock.png");
				actions.put("lock", lock);
			}
		}

		/**
		 * Both child items are built even when the revision is not editable; they are then marked
		 * disabled rather than left out.
		 */
		private void buildNewChildPage(Map<String, ActionItem> actions, HttpServletRequest request, WikiPageDto wikiPage, boolean revisionEditable) {
			addAction(actions, "addChildPage", createAddNewChildPageAction(request, wikiPage, revisionEditable));
			addAction(actions, "addChildDashboard", createAddNewChildDashboardAction(request, wikiPage, revisionEditable));
		}

		/**
		 * The clipboard lives in the HTTP session, so a paste offer appears only after something
		 * pasteable to a wiki page was stored in the same session.
		 */
		private void buildPaste(Map<String, ActionItem> actions, HttpServletRequest request, WikiPageDto wikiPage, String contextPath) {
			Clipboard clipboard = Clipboard.getInstance(request.getSession());
			if (clipboard.canPasteToWikiPage()) {
				String url = contextPath + "/wiki/pasteWiki.spr?doc_id=" + wikiPage.getId();
				String popupScript = "launch_url('" + url + "',true); return false;";

				ActionItem pasteAction = new ActionItem("action.paste.label", "paste", popupScript);
				actions.put("paste", pasteAction);
			}
		}

		/**
		 * The second script argument is the baseline id when the revision belongs to a baseline,
		 * otherwise its version. For example, revision 42 at version 3 with no baseline gives
		 * "markPageForCopying(42, 3); return false;".
		 */
		private void buildCopy(Map<String, ActionItem> actions, ArtifactRevision<?> pageRevision) {
			ActionItem copyPageAction = new ActionItem("action.copy.label", "#");
			copyPageAction.setOnClick(String.format("markPageForCopying(%s, %s); return false;", pageRevision.getId(),
					pageRevision.getBaseline() != null ? pageRevision.getBaseline().getId() : pageRevision.getVersion()));
			actions.put("copyWiki", copyPageAction);
		}

		/**
		 * Stored under "viewWikiPage". A baselined or unversioned revision uses its own URL link;
		 * otherwise a versioned URL is built from the plain revision path.
		 */
		private void buildViewWiki(Map<String, ActionItem> actions, String contextPath, ArtifactRevision<?> pageRevision) {
			VersionUrlBuilder versionUrlBuilder = new VersionUrlBuilder(true);

			final String viewUrl;
			if (isBaselinedOrNoVersionParameterPresent(pageRevision)) {
				viewUrl = pageRevision.getUrlLink(contextPath, "/proj/wiki/displayWikiPageRevision.spr?doc_id=");
			} else {
				viewUrl = versionUrlBuilder.buildVersionUrl(contextPath, getRevisionLink(pageRevision), pageRevision.getVersion(), null);
			}
			WikiPageDto wikiPage = (pageRevision != null ? (WikiPageDto) pageRevision.getDto() : null);
			// A dashboard page gets the dashboard label; any other page gets the wiki page label.
			String linkLabel = wikiPage.isDashboard() ? "dashboard.page.show.label" : "wiki.page.show.label";
			actions.put("viewWikiPage", new ActionItem(linkLabel, viewUrl));
		}

		/**
		 * All three conditions must hold: the page is not already deleted, it is deletable, and
		 * the revision is editable.
		 */
		private void buildDelete(Map<String, ActionItem> actions, WikiPageDto wikiPage, String contextPath, ArtifactRevision<?> pageRevision, boolean revisionEditable) {
			if (!wikiPage.isDeleted() && wikiPage.isDeletable() && revisionEditable) {
				String deleteUrl = pageRevision.getUrlLink(contextPath, "/proj/wiki/deleteWikiPage.spr?doc_id=");
				// The href is "#" and the onClick hands the revision URL to the deleteWikiPage
				// script, then returns false so the browser does not follow the link.
				ActionItem deleteActionItem = new ActionItem("action.delete.label", "#", "deleteWikiPage('" + deleteUrl + "'); return false;");
				deleteActionItem.setHiddenFromSearchAgents(true);
				actions.put("delete", deleteActionItem);
			}
		}

		/**
		 * The parent is reloaded through artifactManager with the current user. If the result is
		 * null or not a wiki page, it fails the instanceof test and no item is added.
		 */
		private void buildShowParent(Map<String, ActionItem> actions, UserDto user, WikiPageDto wikiPage, String contextPath, ArtifactRevision<?> pageRevision) {
			if (wikiPage.getParent() != null) {
				ArtifactDto parent = artifactManager.findById(user, wikiPage.getParent().getId());
				if (parent instanceof WikiPageDto) {
					// The parent revision is created with no version but with the current
					// revision's baseline, so the link opens the parent in the same baseline.
					String parentUrl = new ArtifactRevision<>(parent, null, pageRevision.getBaseline()).getUrlLink(contextPath, "/proj/wiki/displayWikiPageRevision.spr?doc_id=");

					ActionItem showParent = new ActionItem("wiki.parent.label", parentUrl);
					showParent.setToolTip("wiki.parent.tooltip");
					actions.put("showParent", showParent);
				}
			}
		}

		/**
		 * The properties URL always carries just the revision id, with no version or baseline
		 * parameter.
		 */
		private void buildProperties(Map<String, ActionItem> actions, String contextPath, ArtifactRevision<?> pageRevision) {
			StringBuilder builder = new StringBuilder(contextPath);
			builder.append("/proj/wiki/displayWikiPageProperties.spr?doc_id=");
			builder.append(pageRevision.getId());
			actions.put("properties", new ActionItem("document.properties.label", builder.toString()));
		}

		/**
		 * Add "Edit Properties" to context action menu
		 *
		 */
		private void buildEditProperties(Map<String, ActionItem> actions, String contextPath, ArtifactRevision<?> pageRevision, boolean isRevisionEditable) {
			if (isRevisionEditable) {
				VersionUrlBuilder versionUrlBuilder = new VersionUrlBuilder(true);

				String editUrl;
				if (isBaselinedOrNoVersionParameterPresent(pageRevision)) {
					// Baselined or unversioned revision: the revision builds its own link to the
					// document edit action.
					editUrl = pageRevision.getUrlLink(contextPath, "/proj/doc/edit.do?doc_id=");
				} else {
					// Explicit version without a baseline: the version is added to the edit URL by
					// VersionUrlBuilder.
					editUrl = versionUrlBuilder.buildVersionUrl(contextPath, "/proj/doc/edit.do?doc_id=" + pageRevision.getId(), pageRevision.getVersion(), null);
				}
				actions.put("editWikiPageProperties", new ActionItem("document.propedit.title", editUrl));
			}
		}

		/**
		 * Add "Edit via MS Word" to context action menu
		 *
		 */
		private void buildEditViaOffice(Map<String, ActionItem> actions, HttpServletRequest request, UserDto user, String contextPath, ArtifactRevision<?> pageRevision, boolean isRevisionEditable) {
			// doBuild calls this only when office editing is enabled in Config, so the item needs
			// both that setting and this license flag.
			boolean editInWord = license.isEnabled("editInWord");
			if (isRevisionEditable && editInWord) {

				// The document file name is derived from the revision id; for example, revision 42
				// gives "wiki-42.docx".
				String fullpath = OfficeUtils.createLiveEditURI(OfficeEditTarget.EditWiki, "wiki-" + pageRevision.getId() + ".docx", user, pageRevision.getId());
				ActionItem action = new ActionItem("document.liveEdit.label", "#");
				action.setOnClick("OfficeEdit.doOfficeEditing("+pageRevision.getId()+",'" + fullpath + "', '"+contextPath+"'); return false;");
				action.setCssClass("editOfficeActionIcon");
				action.setToolTip("document.officeEdit.wiki.tooltip");
				actions.put("officeedit", action);
			}
		}

		/**
		 * Add "Edit" to context action menu
		 *
		 */
		private void buildEdit(Map<String, ActionItem> actions, HttpServletRequest request, ArtifactRevision<?> pageRevision, boolean isRevisionEditable) {
			if (isRevisionEditable) {
				// The same string serves as the item URL and as the second argument to the editor
				// script.
				String editUrlParams = pageRevision.getUrlLink(null, null);


				// pass the 'forward_doc_id' request parameter on to the edit page
				String forwardDocId = request.getParameter("forward_doc_id");
				if (forwardDocId != null) {
					// The value comes from the request and is placed inside a single-quoted
					// JavaScript string, so it is escaped for JavaScript first.
					editUrlParams += "&amp;forward_doc_id=" + StringEscapeUtils.escapeJavaScript(forwardDocId);
				}

				// With empty parameters the script gets only the id. For example, id 42 with
				// parameters "x" gives "javascript:wikiEditor.editWikiPage(42, 'x');return
				// false;".
				String editJavascript = "javascript:wikiEditor.editWikiPage(" + pageRevision.getId() + (StringUtils.isEmpty(editUrlParams) ? "" : ", '" + editUrlParams + "'") + ");return false;";
				ActionItem edit = new ActionItem("action.edit.label", editUrlParams, editJavascript, "action.edit.label");
				edit.setActionIconMode(true);
				edit.setIcon(request.getContextPath() + "/images/newskin/actionIcons/icon_edit_blue.png");
				actions.put("edit", edit);
			}
		}

		/**
		 * Add "Export Into tracker" to context action menu
		 */
		private void buildExportIntoTracker(Map<String, ActionItem> actions, HttpServletRequest request, WikiPageDto wikiPage) {
			// Only project pages offer export into a tracker; the export form opens in a
			// half-by-half inline popup.
			if (wikiPage.isProjectPage()) {
				ActionItem exportIntoTracker = new ActionItem("wiki.export.tracker.label", "#");
				String trackerExportUrl = request.getContextPath() + "/exportWikiIntoTracker.spr?doc_id=" + wikiPage.getId();
				String js = "inlinePopup.show('" + trackerExportUrl + "',{geometry : 'half_half'}); return false;";
				exportIntoTracker.setOnClick(js);
				actions.put("ExportToTracker", exportIntoTracker);
			}
		}

		/**
		 * Stored under "viewInOtherFormat" and toggles the format. Unless the request already asks
		 * for displayFormat "W", it links to the "W" view; when it does, it links back to the
		 * normal view.
		 */
		private void buildViewWiki(Map<String, ActionItem> actions, HttpServletRequest request, String contextPath, ArtifactRevision<?> pageRevision) {
			VersionUrlBuilder versionUrlBuilder = new VersionUrlBuilder(true);

			if (!"W".equals(request.getParameter("displayFormat"))) {
				String viewUrl;
				if (isBaselinedOrNoVersionParameterPresent(pageRevision)) {
					viewUrl = pageRevision.getUrlLink(contextPath, "/proj/wiki/displayWikiPageRevision.spr?doc_id=");

					// The separator depends on whether the link already has a query.
					// "/ctx/proj/wiki/displayWikiPageRevision.spr?doc_id=42" contains '?', so
					// "&displayFormat=W" is appended.
					String parSep = viewUrl.indexOf('?') == -1 ? "?" : "&";
					viewUrl += parSep+ "displayFormat" + "=" + "W";
				} else {
					// On the versioned path, the format parameter is handed to VersionUrlBuilder
					// as an extra parameter instead of being appended by hand.
					viewUrl = versionUrlBuilder.buildVersionUrl(contextPath, getRevisionLink(pageRevision), pageRevision.getVersion(), "displayFormat=W");
				}
				actions.put("viewInOtherFormat", new ActionItem("wiki.markup.show.label", viewUrl));
			} else {
				final String viewUrl;
				if (isBaselinedOrNoVersionParameterPresent(pageRevision)) {
					viewUrl = pageRevision.getUrlLink(contextPath, "/proj/wiki/displayWikiPageRevision.spr?doc_id=");
				} else {
					viewUrl = versionUrlBuilder.buildVersionUrl(contextPath, getRevisionLink(pageRevision), pageRevision.getVersion(), null);
				}
				WikiPageDto wikiPage = (pageRevision != null ? (WikiPageDto) pageRevision.getDto() : null);
				// Same label rule as the other view item: dashboards get the dashboard label.
				String linkLabel = wikiPage.isDashboard() ? "dashboard.page.show.label" : "wiki.page.show.label";
				actions.put("viewInOtherFormat", new ActionItem(linkLabel, viewUrl));
			}
		}

		private void buildMultiPageExport(Map<String, ActionItem> actions, String contextPath, ArtifactRevision<?> pageRevision) {
			String multiPageExportActionUrl = pageRevision.getUrlLink(contextPath, "/proj/wiki/exportWikiPageFromTree.spr?doc_id=");
			ActionItem action = new ActionItem("wiki.export.multi.label", multiPageExportActionUrl);
			// Opens the multi-page export in an overlay instead of navigating away.
			action.convertToOverlay(null);
			action.setToolTip("wiki.export.multi.tooltip");
			addWordIcon(contextPath, action);
			actions.put("exportWikiPages", action);
		}

		private void buildImportFromWord(Map<String, ActionItem> actions, String contextPath, WikiPageDto wikiPage, boolean isRevisionEditable) {
			// The helper returns null when the revision is not editable or the license lacks
			// "editInWord"; in that case the map gets no entry.
			ActionItem importFromWordActionItem = buildImportOneWikiFromWord(contextPath, wikiPage, isRevisionEditable);
			if (importFromWordActionItem != null) {
				actions.put("importOneWikiPage", importFromWordActionItem);
			}
		}

		private void buildExportToWord(Map<String, ActionItem> actions, String contextPath, ArtifactRevision<?> pageRevision) {
			ActionItem exportToWordActionItem = buildExportOneWikiToWord(contextPath, pageRevision);
			// Export to Word has no permission or license check here and is always added.
			actions.put("exportOneWikiPage", exportToWordActionItem);
		}

		private void buildAddTag(Map<String, ActionItem> actions, HttpServletRequest request, WikiPageDto wikiPage) {
			// Tracker pages get neither the label action nor the favourite action.
			if (!wikiPage.isTrackerPage()) {
				actions.put(KEY_ADD_LABEL, createAddLabelAction(request, wikiPage));
				addAction(actions, "Favourite", createFavouriteAction(wikiPage, request));
			}
		}

		private void buildAddAssociation(Map<String, ActionItem> actions, HttpServletRequest request, WikiPageDto wikiPage) {
			// Added unconditionally, unlike add-comment, which needs a writable page.
			actions.put("Add Association", createAddAssociationAction(request, wikiPage));
		}

		private void buildAddComment(Map<String, ActionItem> actions, HttpServletRequest request, WikiPageDto wikiPage) {
			// Only writable pages offer adding a comment.
			if (wikiPage.isWritable()) {
				actions.put(KEY_ADD_COMMENT, createAddCommentAction(request, wikiPage));
			}
		}
	}

	/**
	 * A null page yields an empty map. Otherwise the request must carry a "pageRevision"
	 * attribute, because most build steps call methods on it.
	 */
	@Override
	public Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, WikiPageDto wikiPage) throws Exception {
		// LinkedHashMap keeps the order of the builder calls below, which is the order of the menu
		// entries.
		Map<String, ActionItem> actions = new LinkedHashMap<>();

		if (wikiPage != null) {
			String contextPath = request.getContextPath();
			ArtifactRevision<?> pageRevision = (ArtifactRevision<?>) request.getAttribute("pageRevision");
			// Editability is computed once and shared by every step that edits, deletes, imports
			// or creates children.
			boolean isRevisionEditable = artifactManager.isArtifactVersionEditable(user, pageRevision);
			Builder builder = new Builder();

			// Tracker home pages skip the ordinary page actions and get the tracker configuration
			// tools instead.
			if (!wikiPage.isTrackerHomePage()) {
				builder.buildAddComment(actions, request, wikiPage);

				builder.buildAddAssociation(actions, request, wikiPage);

				builder.buildAddTag(actions, request, wikiPage);

				builder.buildExportToWord(actions, contextPath, pageRevision);

				builder.buildImportFromWord(actions, contextPath, wikiPage, isRevisionEditable);

				builder.buildMultiPageExport(actions, contextPath, pageRevision);

				builder.buildViewWiki(actions, request, contextPath, pageRevision);

				builder.buildExportIntoTracker(actions, request, wikiPage);

				builder.buildEdit(actions, request, pageRevision, isRevisionEditable);

				// The office edit item needs the global office-edit setting here and the
				// "editInWord" license flag inside the builder.
				if (Config.getOfficeEditConfig().isEnabled()) {
					builder.buildEditViaOffice(actions, request, user, contextPath, pageRevision, isRevisionEditable);
				}

				builder.buildEditProperties(actions, contextPath, pageRevision, isRevisionEditable);

				builder.buildProperties(actions, contextPath, pageRevision);

				builder.buildShowParent(actions, user, wikiPage, contextPath, pageRevision);

				builder.buildDelete(actions, wikiPage, contextPath, pageRevision, isRevisionEditable);

				// This second view link uses the key "viewWikiPage", so it does not replace the
				// "viewInOtherFormat" entry added above.
				builder.buildViewWiki(actions, contextPath, pageRevision);

				builder.buildCopy(actions, pageRevision);

				// Paste and the new child page and dashboard items all depend on the manager
				// allowing child pages under this page.
				if (wikiPageManager.canAddNewChildWikiPage(request, wikiPage)) {
					builder.buildPaste(actions, request, wikiPage, contextPath);

					builder.buildNewChildPage(actions, request, wikiPage, isRevisionEditable);
				}

				builder.buildLockUnlock(actions, user, wikiPage, contextPath, pageRevision);

				builder.buildFollow(actions, user, wikiPage);
			} else {
				builder.buildClassDiagram(actions, wikiPage, contextPath);

				builder.buildTraceabilityBrowser(actions, wikiPage, wikiPageManager.getLicenseCode(), contextPath);

				builder.buildEdit(actions, request, pageRevision, isRevisionEditable);

				// Same office-edit gate as on ordinary pages.
				if (Config.getOfficeEditConfig().isEnabled()) {
					builder.buildEditViaOffice(actions, request, user, contextPath, pageRevision, isRevisionEditable);
				}

				builder.buildConfigureTrackersDefaults(actions, request, wikiPage);

				builder.buildExportToWord(actions, contextPath, pageRevision);
			}
		}

		return actions;
	}

	/**
	 * Opens the create form for a child of this page in a 1152 by 648 inline popup; the item is
	 * disabled, not removed, when the revision is read-only.
	 */
	private ActionItem createAddNewChildPageAction(HttpServletRequest request, WikiPageDto wikiPage, boolean editable) {
		String addChildPageURL = request.getContextPath() + "/proj/wiki/createWikiPage.spr?overlay=true&parent_id=" + wikiPage.getId();
		String onclick = "showPopupInline('" + addChildPageURL + "',{width: 1152, height: 648})";

		ActionItem actionItem = new ActionItem("wiki.child.create.label","#").setDisabled(!editable);
		actionItem.setOnClick(onclick);
		actionItem.setActionIconMode(true);
		actionItem.setToolTip("wiki.child.create.label");
		actionItem.setIcon(request.getContextPath() + "/images/newskin/actionIcons/icon_new_childpage_blue.png");
		return actionItem;
	}

	/**
	 * Same as the child page action but targets the dashboard creation form, with its own label
	 * and icon.
	 */
	private ActionItem createAddNewChildDashboardAction(HttpServletRequest request, WikiPageDto wikiPage, boolean editable) {
		String addChildPageURL = request.getContextPath() + "/dashboard/create.spr?overlay=true&parent_id=" + wikiPage.getId();
		String onclick = "showPopupInline('" + addChildPageURL + "',{width: 1152, height: 648})";

		ActionItem actionItem = new ActionItem("wiki.child.dashboard.create.label","#").setDisabled(!editable);
		actionItem.setOnClick(onclick);
		actionItem.setActionIconMode(true);
		actionItem.setToolTip("wiki.child.dashboard.create.label");
		actionItem.setIcon(request.getContextPath() + "/images/newskin/actionIcons/icon_new_dashboard_blue_v2.png");
		return actionItem;
	}

	/**
	 * Opens the comment editor for this page in an 800 by 470 inline popup and returns false to
	 * stop navigation.
	 */
	private ActionItem createAddCommentAction(HttpServletRequest request, WikiPageDto wikiPage) {
		String url = request.getContextPath() + "/proj/wiki/editComment.do?doc_id=" + wikiPage.getId();
		String js = "showPopupInline('" + url + "',{geometry : '800_470'}); return false;";
		return new ActionItem("comment.add.label", "#", js);
	}

	private ActionItem createAddAssociationAction(HttpServletRequest request, WikiPageDto wikiPage) {
		// The shared helper builds the base URL with the properties page as the return page; the
		// doc id and an inline flag are then appended.
		String associationsURL = AssociationListContextActionMenuBuilder.createAddAssociationURL(request.getContextPath(), null, null, EntityCache.ARTIFACT_TYPE, wikiPage.getId(), getThisPageUrl(wikiPage));
		associationsURL += "&amp;doc_id=" + wikiPage.getId() + "&inline=true";

		ActionItem action = new ActionItem("association.add.label", "#");
		action.setOnClick("inlinePopup.show('" + associationsURL + "', {'geometry': 'large'});return false;");
		return action;
	}

	private ActionItem createAddLabelAction(HttpServletRequest request, WikiPageDto wikiPage) {
		// The page's own link is passed as the return page for the label dialog.
		String thisPage = wikiPage.getUrlLink();
		return AbstractActionMenuBuilder.createAddLabelAction(EntityCache.ARTIFACT_TYPE, wikiPage.getId(), thisPage, request.getContextPath());
	}

	private String getThisPageUrl(WikiPageDto page) {
		// A path relative to the context path; callers that need a full URL add the context path
		// themselves.
		return "/proj/wiki/displayWikiPageProperties.spr?doc_id=" + page.getId();
	}

	/**
	 * Resolves a message key through Spring's MessageSource with the given arguments and locale.
	 * The passed value acts as the default, and it is returned as is when the key or the message
	 * source is null.
	 */
	public String getText(Locale locale, String key, String value, Object... args) {
		if (key != null && messageSource != null) {
			value = messageSource.getMessage(key, args, value, locale);
		}

		return value;
	}

	public void setArtifactManager(ArtifactManager artifactManager) {
		this.artifactManager = artifactManager;
	}

	public void setWikiPageManager(WikiPageManager wikiPageManager) {
		this.wikiPageManager = wikiPageManager;
	}

	public void setTrackerManager(TrackerManager trackerManager) {
		this.trackerManager = trackerManager;
	}

	public TrackerManager getTrackerManager() {
		return trackerManager;
	}

	public void setMessageSource(MessageSource messageSource) {
		this.messageSource = messageSource;
	}

    private static void addWordIcon(final String contextPath, final ActionItem action) {
    	// Delegates to addIcon with the content type "text".
    	addIcon(contextPath, action, "text");
    }

    private static void addIcon(final String contextPath, final ActionItem action, final String contentType) {
    }

	public ActionItem buildExportOneWikiToWord(String contextPath, ArtifactRevision<?> pageRevision) {
		// Builds the single-page export URL from the revision's own link, so baseline and version
		// information comes from the revision.
		String exportUrl = pageRevision.getUrlLink(contextPath, "/proj/wiki/exportWikiPage.spr?singlePageExport=true&wikiPageId=");
        ActionItem exportToWord = new ActionItem("wiki.export.to.word.label", exportUrl);
        exportToWord.setToolTip("wiki.export.to.word.tooltip");
        addWordIcon(contextPath, exportToWord);
		return exportToWord;
	}

	/**
	 * Returns null unless the revision is editable and the license enables "editInWord"; callers
	 * must check for null.
	 */
	public ActionItem buildImportOneWikiFromWord(String contextPath, ArtifactDto wikiPage, boolean isRevisionEditable) {
		ActionItem importFromWord = null;
		if (isRevisionEditable && isWordToWikiImportEnabled()) {
			// The import form opens in an inline popup 500 pixels high, keyed by the page id.
			String jsCode = "showPopupInline('"+contextPath+"/proj/wiki/import.spr?wikiPageId=" + wikiPage.getId()+"', {'height': 500})";
			importFromWord = new ActionItem("wiki.import.from.word.label", "#", jsCode);
			importFromWord.setToolTip("wiki.export.to.word.tooltip");
			addWordIcon(contextPath, importFromWord);
		}
		return importFromWord;
	}

	public boolean isWordToWikiImportEnabled() {
		// Reads the "editInWord" flag from the wiki page manager's license code;
		// buildEditViaOffice checks the same flag name on the builder's license object.
		return wikiPageManager.getLicenseCode().isEnabled("editInWord");
	}

	/**
	 * True when the revision has a baseline or no version. Only a non-baselined revision with an
	 * explicit version (for example, baseline null and version 5) gets a VersionUrlBuilder URL.
	 */
	private boolean isBaselinedOrNoVersionParameterPresent(ArtifactRevision<?> pageRevision) {
		boolean result = false;

		if (pageRevision.getBaseline() != null || pageRevision.getVersion() == null) {
			result = true;
		}

		return result;
	}

	private String getRevisionLink(ArtifactRevision<?> pageRevision) {
		// Returns a path without the context path, because buildVersionUrl receives the context
		// path as a separate argument.
		return "/proj/wiki/displayWikiPageRevision.spr?doc_id=" + pageRevision.getId();
	}
}
