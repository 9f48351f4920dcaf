/*
 * Builds the ordered map of menu entries (ActionItem by key) that list views show for one
 * artifact, and adds helpers that put tracker view and tool entries into any action map passed in.
 * doBuild turns the subject, which may be an ArtifactRevision, a bare ArtifactDto or
 * TrackerMenuData, into a revision, hands it to a fresh ArtifactActions bound to the request and
 * user, and returns that map. ArtifactActions.buildActions first caches the item, context path,
 * MIME type and edit rights in fields, then calls its create methods, which read those fields, so
 * they depend on it having run first. The protected view helpers on the builder read the request's
 * branchId and revision parameters and the injected view, tracker and licence managers, and write
 * entries straight into the given map.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.BaselineArtifactCategorizingPredicates;
import com.oblavel.codebeamer.controller.support.TestLibrarySupport;
import com.oblavel.codebeamer.controller.support.riskmatrix.RiskMatrixDiagramManager;
import com.oblavel.codebeamer.controller.support.traceability.TraceabilityUISupport;
import com.oblavel.codebeamer.datatransfer.MimeTargetWindow;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.CbQLManager;
import com.oblavel.codebeamer.manager.SubscriptionManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.TrackerViewManager;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.CbQLDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.SubscriptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.DirectoryDiff;
import com.oblavel.codebeamer.servlet.bugs.TrackerMenuData;
import com.oblavel.codebeamer.servlet.docs.DisplayDocument;
import com.oblavel.codebeamer.servlet.webdav.officeedit.OfficeEditTarget;
import com.oblavel.codebeamer.servlet.webdav.officeedit.OfficeUtils;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.ui.view.ColoredEntityIconProvider;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.ICloneable;

import java.text.NumberFormat;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

/**
 * Builds the context menu actions for artifacts shown in lists.
 */
public class ArtifactListContextActionMenuBuilder extends AbstractActionMenuBuilder<Object> {

	/**
	 * Name of the request parameter that carries a branch id, also reused as the query parameter
	 * name when branch links are built below.
	 */
	protected static final String BRANCH_ID = "branchId";

	private static final String UNDELETE_DOCUMENT = "/proj/doc/undelete.do";

	private static final String DOCUMENT_DETAILS = "/proj/doc/details.do";

	public static final String EDIT_WIKI_DOCUMENT = "/proj/doc/editWikiPage.do";

	private static final String NEW_VERSION = "/proj/doc/upload.do?upload=true";

	/**
	 * Icon paths here are relative to the web application; createLockAndUnlockActions prefixes the
	 * context path before use.
	 */
	public static final String ICON_URL_LOCKED = "/images/newskin/action/lock.png";

	public static final String ICON_URL_NOT_LOCKED = "/images/newskin/action/unlock.png";

	public static final String ICON_URL_SOFT_LOCKED = "/images/wip.gif";

	public static final String FOLLOW_KEY = "Follow";

	/*
	* Action menu key for the Show diff action.
	*/
	public static final String SHOW_DIFF_KEY = "Show diff";

	protected static final String KEY_PREFIX_SWITCH_TO_DOCUMENT_TRACKERVIEW = "switchToDocumentTrackerView";

	protected static final String KEY_PREFIX_SWITCH_TO_DASHBOARD_TRACKERVIEW = "switchToDashboardTrackerView";

	protected static final String DOCUMENT_VIEW_ICON = "/images/newskin/item/document-view-s.png";

	protected static final String DOCUMENT_VIEW_ICON_TOOLBAR = "/images/newskin/item/toolbar/document-view.png";

	protected static final String DASHBOARD_VIEW_ICON = "/images/newskin/item/dashboard-view-s.png";

	protected static final String REFERENCE_SETTINGS_ICON = "/images/newskin/item/reference-small.png";

	protected static final String REFERENCE_SETTINGS = "referenceSettings";

	protected static final String COVERAGE_ICON = "/images/newskin/action/agile/icon_testcoverage_submenu.png";

	protected static final String COVERAGE_ICON_TOOLBAR = "/images/newskin/action/agile/icon_testcoverage_grey.png";

	protected static final String TRACEABILITY_BROWSER_ICON = "/images/newskin/action/icon_tb_submenu.png";

	protected static final String TRACEABILITY_BROWSER_ICON_TOOLBAR = "/images/newskin/action/agile/icon_tb_grey.png";

	protected static final String TABLE_VIEW_ICON = "/images/newskin/item/table-view-s.png";

	protected static final String TABLE_VIEW_ICON_TOOLBAR = "/images/newskin/item/toolbar/table-view.png";

	/*
	 * Action menu icon provider of the current actionbuilder.
	 */
	protected ArtifactIconProvider artifactIconProvider = new ArtifactIconProvider();
	
	/**
	 * The injected collaborators below serve the tracker lookup in doBuild and the tracker view
	 * helpers; ControllerUtils.autoWire in doBuild runs against this builder as well.
	 */
	@Autowired
	protected DefaultTrackerViewManager defaultTrackerViewManager;

	@Autowired
	protected TrackerViewManager trackerViewManager;

	@Autowired
	protected LicenseCode licenseCode;
	
	@Autowired
	protected TrackerItemManager trackerItemManager;

	@Autowired
	protected TrackerManager trackerManager;

	@Autowired
	protected RiskMatrixDiagramManager riskMatrixDiagramManager;
	
	/**
	 * Used only by addTableView, to check that a positive default view id still resolves to a
	 * stored query.
	 */
	@Autowired
	private CbQLManager cbQLManager;
	
	/**
	 * Builds the menu actions for the given subject.
	 * 
	 * @param request HttpServletRequest of the actual View.
	 * @param user UserDto of the user.
	 * @param subject which is the subject of the actions.
	 * @return the actions to be drawn on the View.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, Object subject) throws Exception {
		// Wires this builder from the request before trackerManager is used in the TrackerMenuData
		// branch below.
		ControllerUtils.autoWire(this, request);

		// A new ArtifactActions per call, so entries of one subject never leak into another; it is
		// returned empty when the subject type is not handled.
		ArtifactActions actions = getArtifactActions(request);

		ArtifactRevision<? extends ArtifactDto> artifact = null;
		// The subject is normalised to an ArtifactRevision: a revision is used as is, a bare
		// ArtifactDto is wrapped with the two other constructor arguments null, and
		// TrackerMenuData is turned into its tracker.
		if (subject instanceof ArtifactRevision) {
			artifact = (ArtifactRevision<ArtifactDto>) subject;
		} else if (subject instanceof ArtifactDto) {
			artifact = new ArtifactRevision<ArtifactDto>((ArtifactDto) subject, null, null);
		} else if (subject instanceof TrackerMenuData) {
			TrackerMenuData trackerMenuData = (TrackerMenuData) subject;

			// With a branch id the tracker is reloaded by that id for the user as passed in, which
			// is still the argument value because the null fallback below runs later; without it
			// the menu data's own tracker is used.
			TrackerDto tracker = trackerMenuData.getBranchId() != null ?
					trackerManager.findById(user, trackerMenuData.getBranchId()) : trackerMenuData.getTracker();
			
			artifact = new ArtifactRevision<TrackerDto>(tracker, null, null);
		} else {
			// Unknown subject types, null included, get an empty map and no user lookup.
			return actions;
		}

		// A null user is taken from the request, so callers may pass null and let the request
		// decide.
		if (user == null) {
			user = getUser(request);
		}

		// _user must be set before buildActions, which passes it to artifactManager, EntityCache
		// and the subscription lookup.
		actions._user = user;
		actions.buildActions(artifact);

		return actions;
	}

	/**
	 * Hook that subclasses can override to supply their own ArtifactActions; the builder's icon
	 * provider replaces the default one each ArtifactActions creates, so setArtifactIconProvider
	 * affects the delete icons.
	 */
	protected ArtifactActions getArtifactActions(HttpServletRequest request) {
		ArtifactActions artifactActions = new ArtifactActions(request);
		artifactActions.artifactIconProvider = artifactIconProvider;
		return artifactActions;
	}
	
	/**
	 * Joins the request's context path with the artifact's own link, e.g. "/cb" and "/doc/42" give
	 * "/cb/doc/42".
	 */
	public static String getOpenDirectoryURL(HttpServletRequest request, ArtifactDto artifact) {
		return request.getContextPath() + artifact.getUrlLink();
	}

	/**
	 * This class holds the menu actions built for one artifact.
	 */
	public static class ArtifactActions extends LinkedHashMap<String, ActionItem> implements ICloneable<ArtifactActions> {

		/**
		 * Keys under which buildActions stores the properties and delete entries, public so
		 * callers can fetch those entries from the map.
		 */
		public static final String KEY_PROPERTIES_ACTION = "Properties";

		public static final String KEY_DELETE_ACTION = "Delete...";

		/**
		 * Request of the current view; its locale drives getText and number formatting, and its
		 * context path prefixes the URLs.
		 */
		protected HttpServletRequest _request;

		/**
		 * artifactManager, trackerDao and messageSource are assigned only through the setters at
		 * the end of this class, so they arrive via the autoWire call in the constructor or from a
		 * caller.
		 */
		protected MessageSource messageSource;

		protected ArtifactManager artifactManager;

		protected TrackerDao trackerDao;

		/**
		 * Set by doBuild before buildActions; the permission checks below run for this user.
		 */
		protected UserDto _user;

		/**
		 * target and item are filled by buildActions and read by the create methods; item is the
		 * DTO inside target.
		 */
		private ArtifactRevision<? extends ArtifactDto> target;
		private ArtifactDto item;

		/**
		 * The action fields hold entries built earlier in buildActions so that later steps can add
		 * them to the map in a fixed order, and so the getters can hand single entries to callers.
		 */
		ActionItem propertiesAction;

		ActionItem undeleteAction;
		
		ActionItem followAction;

		private ActionItem displayWikiDocumentAction;
		
		private ActionItem nameClickAction;

		private ActionItem nameClickActionWithIcon;

		private ActionItem lockAction;

		private ActionItem unlockAction;

		private ActionItem deleteDocumentAction;
		
		private String contextPath;

		private String mimeType;

		private ActionItem newVersionAction;

		/**
		 * canEdit, isBaseLineAdmin and isBaseLine are computed once per buildActions call and then
		 * only read.
		 */
		private boolean canEdit;

		private boolean isBaseLineAdmin;

		private boolean isBaseLine;

		private ColoredEntityIconProvider coloredEntityIconProvider = ColoredEntityIconProvider.getInstance();

		private ArtifactIconProvider artifactIconProvider = new ArtifactIconProvider();

		private SubscriptionManager subscriptionManager = SubscriptionManager.getInstance();
		
		/**
		 * HashMap.clone is shallow: the copy shares its ActionItem values and fields such as the
		 * request and target with this instance, so changing an ActionItem through the copy
		 * changes it here too.
		 */
		@Override
		public ArtifactActions clone() {
			return (ArtifactActions) super.clone();
		}

		/**
		 * autoWire runs on construction, so the managers are in place before buildActions; getText
		 * still works without a messageSource by returning the default text.
		 */
		public ArtifactActions(HttpServletRequest request) {
			this._request = request;

			ControllerUtils.autoWire(this, request);
		}

		/**
		 * Returns value unchanged when key or messageSource is null; otherwise the message for the
		 * request locale, with value as the fallback and args filling placeholders. Without a
		 * messageSource the default is returned unformatted, e.g. "Version {0}" stays as written.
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
		 * Reads through target rather than the item field, so it throws NullPointerException until
		 * buildActions has set a target.
		 */
		public ArtifactDto getItem() {
			return target.getDto();
		}

		public ActionItem getNameClickAction() {
			return nameClickAction;
		}

		public ActionItem getNameClickActionWithIcon() {
			return nameClickActionWithIcon;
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
		 * Does nothing when the revision or its DTO is null, leaving the map as it was.
		 */
		public void buildActions(ArtifactRevision<? extends ArtifactDto> subject) {
			if (subject == null || subject.getDto() == null) {
				return;
			}

			// These fields must be set before any create method runs, since each reads item,
			// target, contextPath or mimeType.
			this.target = subject;
			this.item = subject.getDto();
			this.contextPath = _request.getContextPath();
			this.mimeType = getMimeType();
			
			// Edit rights need both a writable item and an editable version of this revision for
			// the user.
			this.canEdit = item.isWritable() && artifactManager.isArtifactVersionEditable(_user, target);

			this.isBaseLineAdmin = EntityCache.getInstance(_user).hasPermission(item.getProject(), ProjectPermission.baseline_admin);
			// For items of type 12 editing also needs the project's baseline_admin permission; for
			// other items that permission is consulted nowhere in buildActions.
			this.isBaseLine = item.isA(12);

			if (isBaseLine) {
				this.canEdit = isBaseLineAdmin && canEdit;
			}
			
			// Properties comes first so it leads the insertion-ordered map; it may be null for
			// type ids 16, 17 and 36 or for items without an id.
			this.propertiesAction = createPropertiesAction();
			addAction(this, KEY_PROPERTIES_ACTION, this.propertiesAction);

			// Undelete, delete, wiki display and new version entries are only prepared for
			// editors; for others these fields stay null and are handed to addAction as null
			// below.
			if (canEdit()) {
				createActionsUndeleteLiveEditProperties();
				
				createNewVersionAction();
				
				// Type 5 items also get a customize entry, added here ahead of the name click
				// entries.
				if (this.item.isA(5)) {
					addAction(this, "customize", createCustomizeReportAction());
				}
			}

			// Lock and unlock are offered only for the revision without a baseline; type 12 items
			// additionally need baseline_admin.
			if (subject.getBaseline() == null) {
				if (isBaseLine) {
					if (isBaseLineAdmin) {
						createLockAndUnlockActions();
					}
				} else {
					createLockAndUnlockActions();
				}
			}

			// Builds and registers the name click entry for the item kind, which may add Diagram,
			// Browse, Run, export, customizeTracker or transitionsGraph keys at this point in the
			// order.
			nameClickAction = buildNameClickAction(subject);

			// The clone is taken before the icon is removed, so nameClickActionWithIcon keeps the
			// icon while nameClickAction has none.
			if (nameClickAction != null) {
				nameClickActionWithIcon = nameClickAction.clone();
				nameClickAction.setIcon(null);
			} else {
				nameClickActionWithIcon = null;
			}

			// For trackers a fresh tracker view action goes under Browse; other items pass null
			// here.
			addAction(this, "Browse", this.item instanceof TrackerDto ? createTrackerViewAction((TrackerDto) this.item) : null);

			// The remaining entries follow a fixed order: edit, new version, delete, branch delete
			// for type 36, undelete, live edit, lock, unlock, follow, diff and finally favourite.
			addAction(this, "Edit", createEditWikiDocumentAction());
			addAction(this, "New Version", newVersionAction);
			addAction(this, KEY_DELETE_ACTION, deleteDocumentAction);
			if (this.item.isA(36)) {
				addAction(this, "deleteBranch", createDeleteBranchAction());
			}

			addAction(this, "Undelete", undeleteAction);
			addAction(this, "Live Edit", createLiveEditAction());

			addAction(this, "Lock", lockAction);
			addAction(this, "Unlock", unlockAction);

			// followAction is only built when experimental advanced tracker notification support
			// is off; otherwise null is passed.
			createFollowUnfollowAction();
			addAction(this, FOLLOW_KEY, followAction);

			createArtifactDiffAction(subject);

			// Favourite is offered under the same edit rule as the other editing entries and comes
			// last.
			if (canEdit()) {
				addAction(this, "Favourite", AbstractActionMenuBuilder.createFavouriteAction(item, _request));
			}
		}

		/**
		 * Returns null for directories, for non editors, when office editing is disabled in the
		 * config, or when the MIME type is not an office type.
		 */
		private ActionItem createLiveEditAction() {
			final boolean editable = !item.isDirectory() && canEdit();

			if (editable) {
				ActionItem action = null;

				if (Config.getOfficeEditConfig().isEnabled() && MimeTargetWindow.isOfficeType(mimeType)) {
					// Wiki pages go through the wiki target with ".docx" appended to the name,
					// e.g. a wiki page named Spec is offered as Spec.docx; other documents keep
					// their name.
					boolean isWiki = mimeType.equals("text/wiki");
					final String fullpath = OfficeUtils.createLiveEditURI(isWiki ? OfficeEditTarget.EditDocumentWiki : OfficeEditTarget.EditDocument, item.getName() + (isWiki ? ".docx" : ""), _user, item.getId());

					action = new ActionItem("document.liveEdit.label", "#");
					// The href is "#" and the handler returns false, so only the OfficeEdit script
					// navigates, receiving the item id, the live edit URI and the context path.
					action.setOnClick("OfficeEdit.doOfficeEditing(" + item.getId() + ",'" + fullpath + "', '" + contextPath + "'); return false;");
					action.setToolTip("document.liveEdit.tooltip");
				}

				return action;
			}
			return null;
		}
		
		/**
		 * Adds Show diff only when the subject is an ArtifactDiff marked Modified or Moved, the
		 * item is a wiki page or of type 16, and an old revision exists.
		 */
		private void createArtifactDiffAction(ArtifactRevision<? extends ArtifactDto> subject) {
			if (subject instanceof DirectoryDiff.ArtifactDiff) {
				final DirectoryDiff.ArtifactDiff<?> diff = (DirectoryDiff.ArtifactDiff<?>) subject;
				if (diff.getType() == DirectoryDiff.ArtifactDiff.Type.Modified || diff.getType() == DirectoryDiff.ArtifactDiff.Type.Moved) {

					String diffUrl = null;
					if (item.isWikiPage()) {
						diffUrl = "/proj/wiki/compareWikiPageRevisions.spr?doc_id=";
					} else if (item.isA(16)) {
						diffUrl = "/proj/tracker/compareBaselines.spr?tracker_id=";
					}
					if (diffUrl != null && diff.getOldRevision() != null) {
						// Example: diff id 42 with old baseline 7 and new baseline 9 for a wiki
						// page gives
						// <context>/proj/wiki/compareWikiPageRevisions.spr?doc_id=42&revision1=7&revision2=9;
						// a null new baseline id leaves revision2 empty.
						final String diffPath =
							_request.getContextPath() + diffUrl + diff.getId() +
							"&revision1=" + diff.getOldRevision().getBaseline().getId() +
							"&revision2=" + (diff.getBaseline().getId() != null ? diff.getBaseline().getId() : "");

						final ActionItem action = new ActionItem("baseline.diff.label", diffPath);
						action.setToolTip("baseline.diff.tooltip");
						// Opens the comparison in a new browser window.
						action.addAttribute("target", "_blank");
						addAction(this, SHOW_DIFF_KEY, action);
					}
				}
			}
		}

		/**
		 * Called only when canEdit holds; a deleted item gets only the undelete entry, a live item
		 * gets the wiki display and delete entries instead.
		 */
		private void createActionsUndeleteLiveEditProperties() {
			if (item.isDeleted()) {
				undeleteAction = new ActionItem("document.undelete.label", target.getUrlLink(contextPath, "/proj/doc/undelete.do?doc_id="));
			}
			else {
				displayWikiDocumentAction = createDisplayWikiDocumentAction();
				deleteDocumentAction = createDeleteDocumentAction();
			}
		}

		/**
		 * At most one of the two entries is built and unlock is checked first, so an item the user
		 * may unlock never also shows Lock.
		 */
		protected void createLockAndUnlockActions() {
			// Both entries carry the same HTML id, e.g. LockUnlockAction_42, so whichever is
			// rendered is found under that id on the page.
			String htmlId = "LockUnlockAction_" + item.getId();

			if (artifactManager.canUnlock(_user, item.getId())) {
				unlockAction = new ActionItem("document.unlock.label", "#");
				unlockAction.setToolTip("document.unlock.tooltip");
				unlockAction.setIcon(contextPath + ICON_URL_NOT_LOCKED);
				// The last ajaxDocumentLock argument is false to unlock and true to lock.
				unlockAction.setOnClick("ajaxDocumentLock(this,'" + item.getId() + "', false); return false;");
				unlockAction.getProperties().put("id", htmlId);
				unlockAction.setCssClass("unlock");
			} else if (artifactManager.canLock(_user, item.getId())) {
				lockAction = new ActionItem("document.lock.label", "#");
				lockAction.setToolTip("document.lock.label");
				lockAction.setIcon(contextPath + ICON_URL_LOCKED);
				lockAction.setOnClick("ajaxDocumentLock(this,'" + item.getId() + "', true); return false;");
				lockAction.getProperties().put("id", htmlId);
				lockAction.setCssClass("lock");
			}
		}

		protected void createFollowUnfollowAction() {
			if (!Config.isExperimentalAdvancedTrackerNotificationSupport()) {
				// Delegates to the static builder shared with other callers; the result may still
				// be null.
				followAction = ArtifactListContextActionMenuBuilder.createFollowUnfollowAction(_user, subscriptionManager, item, EntityCache.ARTIFACT_TYPE);
			}
		}
		
		/*
		 * Creates the delete action if needed
		 */
		public ActionItem createDeleteDocumentAction() {
			// Returns null for deleted, non deletable or non editable versions; it checks version
			// editability itself rather than reading canEdit.
			ActionItem action = null;

			if (!item.isDeleted() && item.isDeletable() && artifactManager.isArtifactVersionEditable(_user, target)) {
				action = new ActionItem("action.delete.label", "#");

				// The name is HTML escaped and then JavaScript escaped so that it can sit inside
				// the single-quoted string of the onclick script.
				final String itemName = StringEscapeUtils.escapeJavaScript(StringEscapeUtils.escapeHtml(item.getName()));
				final boolean isBranch = item.isA(36);

				// The script receives the id, the escaped name, the directory flag and whether the
				// item is of type 36.
				action.setOnClick("deleteOneArtifact('" + item.getId() + "', '" + itemName + "', " + item.isDirectory() + ", " + isBranch + "); return false;");
				action.setIcon(artifactIconProvider.getDeleteIconName());
				action.setToolTip("button.delete");
				action.setCssClass("delete");
			}

			return action;
		}

		/**
		 * Needs the branch_admin project permission and a live item; edit rights are not checked
		 * here.
		 */
		public ActionItem createDeleteBranchAction() {
			ActionItem action = null;

			final boolean isBranchAdmin = 
				EntityCache.getInstance(_user).hasPermission(item.getProject(), ProjectPermission.branch_admin);

			if (!item.isDeleted() && isBranchAdmin) {
				action = new ActionItem("action.delete.label", "#");
				action.setIcon(artifactIconProvider.getDeleteIconName());
				action.setToolTip("button.delete");
				action.setCssClass("delete");

				// only a numeric id may be written into the script
				final Integer branchId = Common.tryToCreateInteger(_request.getParameter(BRANCH_ID));
				final String itemName = StringEscapeUtils.escapeJavaScript(StringEscapeUtils.escapeHtml(item.getName()));

				// Example: item 42 named B with no parseable branchId parameter yields
				// deleteBranch(42,'B',null); return false;.
				action.setOnClick("deleteBranch(" + item.getId() + ",'" + itemName + "'," + (branchId == null ? "null" : branchId) + "); return false;");
			}

			return action;
		}

		/*
		 * Creates the new version action if needed.
		 */
		private void createNewVersionAction() {
			// Directories, wiki pages and items of type 5 or 16 get no new version entry, and
			// newVersionAction stays null.
			if (item.isDirectory() ||
				item.isA(5) ||
				item.isA(16) ||
				item.isWikiPage()) {
				return;
			}

			// NEW_VERSION already holds a query string, so further parameters start with &; e.g.
			// context /cb, id 42 and version 3 give
			// /cb/proj/doc/upload.do?upload=true&doc_id=42&revision=3.
			String url = contextPath + NEW_VERSION + "&doc_id=" + item.getId();
			if (item.getVersion() != null) {
				url += "&revision=" + item.getVersion();
			}
			newVersionAction = new ActionItem("document.version.create.label", url);
			newVersionAction.setToolTip("document.update.title");
		}

		/*
		 * This method creates the properties ActionItem
		 */
		protected ActionItem createPropertiesAction() {
			// Returns null without a DTO or id and for type ids 16, 17 and 36.
			final ArtifactDto artifact = target.getDto();
			if (artifact == null || artifact.getId() == null) {
				return null;
			}
			
			if (artifact.getTypeId() != null) {
				final int type = artifact.getTypeId().intValue();
				if (type == 16 || type == 17 || type == 36) {
					// not applicable
					return null;
				}
			}

			final String propertiesURL;

			// Wiki pages other than notes open their wiki properties page, items of type 36 the
			// tracker configuration page, and everything else the document details page.
			if (artifact.isWikiPage() && !artifact.isWikiNotes()) {
				propertiesURL = target.getUrlLink(contextPath, "/proj/wiki/displayWikiPageProperties.spr?doc_id=", "");
			} else if (artifact.isA(36)) {
				propertiesURL = target.getUrlLink(contextPath, "/proj/tracker/configuration.spr?tracker_id=", "");
			} else {
				propertiesURL = target.getUrlLink(contextPath, "/proj/doc/details.do?doc_id=");
			}

			final ActionItem actionItem = new ActionItem("document.properties.label", "#");
			// The href stays "#" and the click sets parent.location.href, so the properties page
			// loads in the parent window.
			actionItem.setOnClick("parent.location.href = '" + propertiesURL +"'");
			actionItem.setCssClass("properties");
			if (artifact.isA(36)) {
				actionItem.setToolTip("tracker.customize.label");
			} else {
				actionItem.setToolTip("document.properties.label");
			}
			return actionItem;
		}

		/*
		 * This method creates the wiki document action ActionItem
		 */
		private ActionItem createDisplayWikiDocumentAction() {
			// Disabled rather than omitted when the item is not readable; icon and tooltip come
			// from the shared helpers.
			ActionItem action = new ActionItem("wiki.browse.title", contextPath + target.getUrlLink());
			action.setIcon(getIconURL());
			action.setToolTip(createTooltip());
			action.setDisabled(!item.isReadable());
			return action;
		}

		/*
		 * This method creates the display baseline action ActionItem
		 */
		private ActionItem createDisplayBaselineAction() {
			// The item's generic reference id is resolved through EntityCache; when that artifact
			// is found the URL is its baselined link for this item's id, otherwise the item's own
			// link.
			final ArtifactDto subject = EntityCache.getInstance(_user).getArtifact(item.getGenericReferenceId());
			final String url;
			if (subject != null) {
				url = contextPath + subject.getUrlLinkBaselined(item.getId());
			} else {
				url = contextPath + item.getUrlLink();
			}

			ActionItem action = new ActionItem("baseline.browse.title",url);
			action.setIcon(getIconURL());
			action.setToolTip(createTooltip());
			return action;
		}

		/**
		 * Used for type 5 items; their run and export entries are added from buildNameClickAction.
		 */
		private ActionItem createCustomizeReportAction() {
			final ActionItem action = new ActionItem("report.edit.title", target.getUrlLink(contextPath, "/proj/report/edit.do?doc_id="));
			action.setToolTip("report.edit.tooltip");
			return action;
		}

		private ActionItem createExecuteReportAction() {
			final ActionItem action = new ActionItem("report.run.label", target.getUrlLink(contextPath, "/report/"));
			action.setToolTip("report.run.tooltip");
			action.setIcon(getIconURL());
			return action;
		}

		private ActionItem createExportReportAction() {
			final ActionItem export = new ActionItem("report.export.label", target.getUrlLink(contextPath, "/proj/report/export.do?doc_id="));
			export.setToolTip("report.export.tooltip");
			return export;
		}

		/**
		 * Categories link under /category/, other trackers under /tracker/; trackers with an
		 * outline get the document view label and view id, others the table view label and the
		 * plain link.
		 */
		private ActionItem createTrackerViewAction(TrackerDto tracker) {
			final StringBuilder urlLink= new StringBuilder(target.getUrlLink(contextPath, tracker.isCategory() ? "/category/" : "/tracker/"));
			ActionItem action = null;
			if (trackerDao.hasOutline(tracker)) {
				// A tracker with an outline opens in document view. The "&amp;" separator assumes
				// the URL is written into HTML unescaped.
				urlLink.append(urlLink.indexOf("?") == -1 ? "?" : "&amp;").append("view_id=").append(TrackerViewManager.ATV_DOCUMENT_VIEW);
				action = new ActionItem("tracker.view.layout.document", urlLink.toString());
			} else {
				action = new ActionItem("tracker.view.Tableview.label", urlLink.toString());
			}
			// The tooltip key is built from the tracker's item name, e.g. item name Bug gives
			// tracker.type.Bug.plural.
			action.setToolTip("tracker.type." + tracker.getItemName() + ".plural");
			action.setIcon(getIconURL());
			return action;
		}

		/**
		 * Prefers the DTO's stored type and, when that is empty, asks the servlet context for one
		 * from the lower-cased name, e.g. Report.PDF is looked up as report.pdf; the result can
		 * still be null or empty.
		 */
		public String getMimeType() {
			String _mimeType = item.getMimeType();
			if (StringUtils.isEmpty(_mimeType) && StringUtils.isNotBlank(item.getName())) {
				_mimeType = getServletContext().getMimeType(item.getName().toLowerCase());
			}
			return _mimeType;
		}

		/**
		 * getSession(true) creates a session when the request has none, so looking up a MIME type
		 * can start a session.
		 */
		private ServletContext getServletContext() {
			return _request.getSession(true).getServletContext();
		}

		/**
		 * The branches are tried in order and the first match wins, so a .cbmxml name gets the
		 * diagram entry even when its type would match a later branch; returns null when none
		 * applies, e.g. for a deleted plain file.
		 */
		protected ActionItem buildNameClickAction(ArtifactRevision<? extends ArtifactDto> subject) {
			ActionItem nameAction = null;
			if (item == null || item.getId() == null) {
				return nameAction;
			}

			if (StringUtils.isNotEmpty(item.getName()) && item.getName().endsWith(".cbmxml")) {
				// Display Diagram ActionItem
				String revision = "";
				// Only a baseline with an id adds the revision parameter, e.g. baseline 9 gives
				// &revision=9 after the doc id.
				if (subject != null && subject.getBaseline() != null && subject.getBaseline().getId() != null) {
					revision = String.format("&revision=%s", subject.getBaseline().getId());
				}

				nameAction = new ActionItem("Diagram", "javascript:showDocumentDiagramEditor('" + contextPath + "/mxGraph/documentEditor.spr?doc_id=" + item.getId() + revision + "');");
				nameAction.setToolTip("Edit Diagram");
				nameAction.setIcon(getIconURL());
				nameAction.setIconBgColor(ColoredEntityIconProvider.getInstance().getIconBgColor(item));
				addAction(this, "Diagram", nameAction);
			} else if (item.isA(12)) {
				nameAction = createDisplayBaselineAction();
				addAction(this, "Browse", nameAction);

				nameAction.setIconBgColor(ColoredEntityIconProvider.getInstance().getIconBgColor(item));
			} else if (item.isA(5)) {
				nameAction = createExecuteReportAction();
				addAction(this, "Run", nameAction);
				addAction(this, "export", createExportReportAction());
			} else if (item instanceof TrackerDto) {
				final TrackerDto tracker = (TrackerDto) item;

				ProjectDto project = tracker.getProject();
				// Boolean.TRUE.equals treats a null disabled flag as enabled; a missing, disabled,
				// closed or deleted project suppresses the customize and workflow graph entries
				// but not the tracker view action.
				boolean disabled = (project == null) || Boolean.TRUE.equals(project.isDisabled()) || project.isClosed() || project.isDeleted();

				// The tracker view action is returned here but not added to the map; buildActions
				// adds its own tracker view action under Browse.
				nameAction = createTrackerViewAction(tracker);

				if (!disabled) {
					ActionItem customizeAction = new ActionItem("tracker.customize.label",
							target.getUrlLink(contextPath, "/proj/tracker/configuration.spr?tracker_id=", "&orgDitchnetTabPaneId=tracker-customize-general"));
					customizeAction.setToolTip("tracker.customize.tooltip");
					customizeAction.setIcon("/images/newskin/action/customize-s.png");

					addAction(this, "customizeTracker", customizeAction);
					if (tracker.isUsingWorkflow()) {
						ActionItem stateChartAction = new ActionItem("tracker.state.transition.chart.label",
								target.getUrlLink(contextPath, "/proj/tracker/workflowGraph.spr?tracker_id="));
						stateChartAction.setIcon("/images/newskin/item/graph-s.png");
						addAction(this, "transitionsGraph", stateChartAction);
					}
				}
			} else if (item.isWikiPage()) {
				nameAction = createDisplayWikiDocumentAction();
				addAction(this, "Browse", nameAction);
			} else if (item.isReadable() && !item.isDeleted() && !isProjectOrTrackerType()) {
				nameAction = new ActionItem();
				if (item.isDirectory()) {
					nameAction.setUrl(contextPath + target.getUrlLink());
					nameAction.setLabel("document.type.directory.browse");
				} else {
					// Files link to the raw download URL built from their name and open as a popup
					// or in a target window chosen from the MIME type.
					nameAction.setUrl(target.getUrlLink(contextPath, DisplayDocument.buildUrl(item.getName()) + "?raw=true&doc_id="));
					nameAction.setLabel("sourceFile.download.label");
					changeActionToPopup(nameAction);
				}
				nameAction.setIcon(getIconURL());
				nameAction.setToolTip(createTooltip());
				nameAction.setIconBgColor(ColoredEntityIconProvider.getInstance().getIconBgColor(item));
				addAction(this, "Browse", nameAction);
			}

			return nameAction;
		}

		/**
		 * Builds the union of both type id sets on each call; a null type id matches only if one
		 * of the sets contains null.
		 */
		private boolean isProjectOrTrackerType() {
			BaselineArtifactCategorizingPredicates predicates = BaselineArtifactCategorizingPredicates.getInstance();
			Set<Integer> ids = new HashSet<>();
			ids.addAll(predicates.getProjectTypes());
			ids.addAll(predicates.getTrackerTypes());
			return ids.contains(item.getTypeId());
		}

		private String createTooltip() {
			return createTooltip(false);
		}

		/**
		 * Joins the interwiki link with either the directory browse text or the version, an
		 * optional locale formatted size and an optional locker, e.g. with default texts in an
		 * English locale: <link> Version 3; Size: 1,024 Bytes; Locked By: <user name>.
		 */
		private String createTooltip(boolean withOfficeEdit) {
			StringBuffer nameTitle = new StringBuffer( (withOfficeEdit ? getText("document.liveEdit.label", "Edit via Office") + " " : "") + item.getInterwikiLink());
			if (item.isDirectory()) {
				nameTitle.append(" ").append(getText("document.type.directory.browse", "Go Into"));
			} else {
				nameTitle.append(" ").append(getText("document.version.info", "Version {0}", item.getVersion()));
				if (item.getFileSize() != null) {
					final NumberFormat numberformat = NumberFormat.getIntegerInstance(_request.getLocale());
					nameTitle.append("; ").append(getText("document.fileSize.label", "Size")).append(": ")
					                      .append(numberformat.format(item.getFileSize())).append(" ").append(getText("source.bytes.label", "Bytes"));
				}
				// The locker lookup calls artifactManager for every non-directory tooltip built.
				final UserDto lockedBy = artifactManager.getLocker(_user, item.getId());
				if (lockedBy != null) {
					nameTitle.append("; ").append(getText("document.lockedBy.label", "Locked By")).append(": ").append(lockedBy.getName());
				}
			}

			return nameTitle.toString();
		}

		/**
		 * Icon URLs from the provider are context relative, so the context path is prefixed here.
		 */
		public String getIconURL() {
			return contextPath + coloredEntityIconProvider.getIconUrl(item);
		}

		/*
		 * Creates the edit wiki document action ActionItem
		 */
		private ActionItem createEditWikiDocumentAction() {
			// Edit is offered only for live wiki pages the user may edit; the URL stays as the
			// href while the click opens it in a large inline popup.
			boolean allowed = item.isWikiPage() && canEdit() && !item.isDeleted();
			
			if (!allowed) {
				return null;
			}

			ActionItem action = new ActionItem("action.edit.label", target.getUrlLink(contextPath, EDIT_WIKI_DOCUMENT + "?doc_id="));
			action.setIconBgColor(ColoredEntityIconProvider.getInstance().getIconBgColor(item));
			action.setOnClick("inlinePopup.show('" + action.getUrl() + "', { dialogClass: 'inlinePopupDialog', geometry : 'large'}); return false;");
			return action;
		}

		/*
		 * Makes the action open in a popup window or target window depending on the mime type.
		 */
		private void changeActionToPopup(ActionItem nameAction) {
			// Does nothing without a MIME type. Any target other than _top, null included, gets
			// the launch_url onclick; a non-null target is also stored as the TARGET property.
			if (mimeType != null) {
				String nameTargetWindow = null;
				nameTargetWindow = MimeTargetWindow.getTarget(_request, mimeType);
				if (!"_top".equals(nameTargetWindow)) {
					setOnclickForPopup(nameAction);	
				}
				if (nameTargetWindow != null) {
					nameAction.getProperties().put("TARGET", nameTargetWindow);
				}
			}
		}

		private void setOnclickForPopup(ActionItem nameAction) {
			// Returning false from the handler stops the browser from following the href after
			// launch_url has opened it.
			nameAction.setOnClick("launch_url('" + nameAction.getUrl() + "',null);return false;");
		}


		public boolean canEdit() {
			return canEdit;
		}

		public boolean isBaseLineAdmin() {
			return isBaseLineAdmin;
		}

		public boolean isBaseline() {
			return isBaseLine;
		}
		
		/**
		 * Setters for the collaborators, which are first read when buildActions or getText runs.
		 */
		public void setArtifactManager(ArtifactManager artifactManager) {
			this.artifactManager = artifactManager;
		}

		public void setTrackerDao(TrackerDao trackerDao) {
			this.trackerDao = trackerDao;
		}

		public void setMessageSource(MessageSource messageSource) {
			this.messageSource = messageSource;
		}
	}

	/**
	 * Artifact specific icon provider class for the actionmenus.
	 */
	public static class ArtifactIconProvider {
		
		/*
		 * Gets the name of the artifact specific delete icon.
		 */
		public String getDeleteIconName() {
			// Paths returned here are used as given, without the context path prefix that
			// getIconURL adds.
			return "/images/trashbin.png";
		}
		
		/*
		 * Gets the name of the artifact specific lock icon.
		 */
		public String getLockIconName() {
			return ICON_URL_NOT_LOCKED;
		}
		
	}
	
	/**
	 * Replaces the provider handed to ArtifactActions created afterwards by getArtifactActions.
	 */
	public void setArtifactIconProvider(ArtifactIconProvider artifactIconProvider) {
		this.artifactIconProvider = artifactIconProvider;
	}

	/**
	 * Returns null when the user has no subscription to the entity or its write-event setting is
	 * not editable.
	 */
	public static ActionItem createFollowUnfollowAction(final UserDto user, SubscriptionManager subscriptionManager, final NamedDto artifact, final Integer entityTypeId) {
		SubscriptionDto subscription = subscriptionManager.findSubscriptionByUserAndEntity(user, entityTypeId, artifact);

		ActionItem followAction = null;
		if (subscription != null) {
			SubscriptionDto.Setting writeSettings = subscription.getWriteEventSetting();

			if (writeSettings.isEditable()) {
				// Subscribed users get the unsubscribe entry with true as the last script
				// argument, others the subscribe entry with false; e.g. type 7 and id 42 give
				// javascript:setNotificationsWithDefaults(7,42, true).
				if (writeSettings.isSubscribed()) {
					followAction = new ActionItem("subscription.unsubscribe.label", "javascript:setNotificationsWithDefaults("+entityTypeId+","+artifact.getId()+", true)");
					followAction.setToolTip("subscription.unsubscribe.label");
				} else {
					followAction = new ActionItem("subscription.subscribe.label", "javascript:setNotificationsWithDefaults("+entityTypeId+","+artifact.getId()+", false)");
					followAction.setToolTip("subscription.subscribe.label");
				}
			}
		}
		return followAction;
	}

	protected static void addWorkflowGraph(Map<String, ActionItem> actions, HttpServletRequest request, TrackerDto tracker) {
		// Skipped when the request has a non-blank revision parameter, so the graph link appears
		// only for workflow trackers viewed without a revision.
		if (tracker.isUsingWorkflow() && StringUtils.trimToNull(request.getParameter("revision")) == null) {
			ActionItem action = new ActionItem("tracker.state.transition.chart.label", request.getContextPath() + "/proj/tracker/workflowGraph.spr?tracker_id=" + tracker.getId());
			action.setIcon("/images/newskin/item/graph-s.png");
			addAction(actions, "transitionsGraph", action);
		}
	}

	/**
	 * Adds nothing in this class.
	 */
	protected void addViewContextMenus(Map<String, ActionItem> actions, HttpServletRequest request, UserDto user, TrackerDto tracker, TrackerViewDto view, Baseline baseline) throws Exception {
	}

	protected void addDuplicateThisView(Map<String, ActionItem> actions, HttpServletRequest request, UserDto user, final TrackerDto tracker, final TrackerViewDto view) {
		// Only for a view and a user other than the anonymous one. A view qualifies when it is a
		// positive-id table or document layout view, a default tracker view definition other than
		// the trash view, or the document view.
		if (view != null && user != null && !Config.isAnonymousUser(user)) {
			final boolean isCustomView = view.getId() != null && view.getId().intValue() > 0 && (TrackerViewDto.TABLE_LAYOUT.equals(view.getLayout()) || TrackerViewDto.DOCUMENT_LAYOUT.equals(view.getLayout()));
			final boolean isDefaultTrackerViewExceptTrash = !TrackerViewManager.ATV_TRASH.equals(view.getId()) && TrackerViewManager.findDefaultTrackerViewDefinitionById(view.getId()) != null;
			final boolean isDocumentView = TrackerViewManager.ATV_DOCUMENT_VIEW.equals(view.getId());
			final boolean viewCanBeDuplicated = isCustomView || isDefaultTrackerViewExceptTrash || isDocumentView;

			if (viewCanBeDuplicated) {
				// Example: context /cb, tracker 5 and view 12 give
				// /cb/proj/tracker/view.spr?tracker_id=5&view_id=12&save_as=1.
				String url = String.format("%s/proj/tracker/view.spr?tracker_id=%s&view_id=%s&save_as=1", request.getContextPath(), tracker.getId(), view.getId());
				ActionItem duplicateView = new ActionItem("tracker.view.duplicate.label", url);
				actions.put("duplicateView", duplicateView);
			}
		}
	}

	protected void addDefaultViewManagement(Map<String, ActionItem> actions, HttpServletRequest request, UserDto user, final TrackerDto tracker, final TrackerViewDto view) {
		// Offers one of two entries: unset when the shown view is the user's default for the
		// tracker, set otherwise, including when no default exists.
		if (view != null && user != null && !Config.isAnonymousUser(user)) {
			final Integer defaultViewIdForTracker = defaultTrackerViewManager.getDefaultViewForTracker(user, tracker);
			if (defaultViewIdForTracker != null && defaultViewIdForTracker.equals(view.getId())) {
				String url = String.format("%s/proj/tracker/unsetViewAsDefault.spr?tracker_id=%s&view_id=%s", request.getContextPath(), tracker.getId(), view.getId());
				ActionItem unsetAsDefaultView = new ActionItem("tracker.view.unsetasdefault.label", url);
				actions.put("unsetAsDefault", unsetAsDefaultView);
			} else {
				String url = String.format("%s/proj/tracker/setViewAsDefault.spr?tracker_id=%s&view_id=%s", request.getContextPath(), tracker.getId(), view.getId());
				ActionItem setAsDefaultView = new ActionItem("tracker.view.setasdefault.label", url);
				actions.put("setAsDefault", setAsDefaultView);
			}
		}
	}

	protected void addDifferentViews(Map<String, ActionItem> actions, HttpServletRequest request, final UserDto user, Baseline baseline, TrackerDto tracker) {
		// Parses branchId once and passes it to both view helpers, table view first.
		Integer branchId = Common.tryToCreateInteger(request.getParameter("branchId"));
		addTableView(actions, request, baseline, tracker, branchId);
		addDocumentView(actions, request, user, tracker, baseline, branchId);
	}

	protected void addViewManagement(Map<String, ActionItem> actions, HttpServletRequest request, final UserDto user, final TrackerDto tracker,
			final TrackerViewDto view) {
		addNewView(actions, tracker, request);
		addEditView(actions, request, user, tracker, view);
	}

	protected void addTableView(Map<String, ActionItem> actions, HttpServletRequest request, Baseline baseline, TrackerDto tracker) {
		// Reads branchId from the request before delegating to the full form.
		Integer branchId = Common.tryToCreateInteger(request.getParameter("branchId"));
		addTableView(actions, request, baseline, tracker, branchId);
	}

	/**
	 * Builds the table view link from the tracker link, choosing ? or & by whether the link
	 * already has a query, then adds revision, view_id and branchId in that order.
	 */
	protected void addTableView(Map<String, ActionItem> actions, HttpServletRequest request, Baseline baseline, TrackerDto tracker, Integer branchId) {
		StringBuilder tableViewUrlBuilder = new StringBuilder(request.getContextPath());
		tableViewUrlBuilder.append(tracker.getUrlLink());

		String prefix = "?";
		if (tableViewUrlBuilder.indexOf("?") >= 0) {
			prefix = "&";
		}
		tableViewUrlBuilder.append(prefix);
		if (baseline != null) {
			tableViewUrlBuilder.append("revision=");
			tableViewUrlBuilder.append(baseline.getId());
			tableViewUrlBuilder.append("&");
		}

		// The user here comes from the request, not from a parameter.
		UserDto user = ControllerUtils.getCurrentUser(request);
		Integer defaultViewId = defaultTrackerViewManager.getDefaultViewForTracker(user, tracker);
		// A positive default view id must still resolve to a stored query, else it is dropped; ids
		// of zero or below skip this check.
		if (defaultViewId != null && defaultViewId > 0) {
			CbQLDto view = cbQLManager.findById(user, defaultViewId);

			if (view == null) {
				defaultViewId = null; // No default view
			}
		}

		TrackerViewDto defaultDocumentView = null;
		if (defaultViewId != null) {
			// The document view cannot be the target of a table view link, so it is mapped to all
			// items before the lookup.
			if (defaultViewId.equals(TrackerViewManager.ATV_DOCUMENT_VIEW)) {
				defaultViewId = TrackerViewManager.ATV_ALL_ITEMS; // When switching from doc view we cannot use doc view
			}
			TrackerViewDto tmpTracker = trackerViewManager.findById(user, defaultViewId);
			// The stored view is used only if it has the table layout; otherwise a predefined view
			// is created for defaultViewId, or for all items when there is none.
			if (tmpTracker != null && tmpTracker.getLayoutId().equals(TrackerViewDto.TABLE_LAYOUT.getId())) {
				defaultDocumentView = tmpTracker;
			}
		}

		if (defaultDocumentView == null) {
			defaultDocumentView = TrackerViewManager.createPredefinedTrackerView(user, tracker, defaultViewId == null ? TrackerViewManager.ATV_ALL_ITEMS : defaultViewId, request);
		}

		// Example: context /cb, tracker link /tracker/5, baseline 9, view 12 and branch 3 give
		// /cb/tracker/5?revision=9&view_id=12&branchId=3.
		tableViewUrlBuilder.append("view_id=" + defaultDocumentView.getId());

		if (branchId != null) {
			tableViewUrlBuilder.append("&branchId=" + branchId);
		}
		ActionItem tableView = new ActionItem("tracker.view.Tableview.label", tableViewUrlBuilder.toString());
		tableView.setIcon(TABLE_VIEW_ICON);
		tableView.setToolbarIcon(TABLE_VIEW_ICON_TOOLBAR);
		tableView.setCssClass("tableViewActionIcon");
		actions.put("showTableView", tableView);
	}

	protected void addNewView(Map<String, ActionItem> actions, TrackerDto tracker, HttpServletRequest request) {
		// Always added; the link opens the view page for this tracker with view_id=-1.
		String createTrackerViewURL = request.getContextPath() + "/proj/tracker/view.spr?tracker_id=" + tracker.getId() + "&view_id=-1";
		ActionItem createView = new ActionItem("tracker.view.create.label", createTrackerViewURL);
		actions.put("createView", createView);
	}

	protected void addEditView(Map<String, ActionItem> actions, HttpServletRequest request, final UserDto user, final TrackerDto tracker, final TrackerViewDto view) {
		// Needs ids for both view and tracker and a view the user may edit; otherwise no entry is
		// added.
		if (view != null && view.getId() != null &&
				tracker != null && tracker.getId() != null &&
				trackerViewManager.isEditableViewId(user, view.getId(), tracker.getId())) {
			String editTrackerViewURL = request.getContextPath() + "/proj/tracker/view.spr?tracker_id=" + tracker.getId() + "&view_id=" + view.getId();
			ActionItem editView = new ActionItem("tracker.view.edit.label", editTrackerViewURL);
			actions.put("editView", editView);
		}
	}

	protected void addDocumentView(Map<String, ActionItem> actions, HttpServletRequest request, UserDto user, TrackerDto tracker, Baseline baseline, Integer branchId) {
		// Only trackers with a document view get the entry; the user's default is used when it has
		// the document layout, else the predefined document view.
		if (trackerViewManager.hasDocumentView(user, tracker.getId(), TrackerViewDto.TRACKER_VIEW_TYPE)) {
			Integer defaultViewId = defaultTrackerViewManager.getDefaultViewForTracker(user, tracker);
			TrackerViewDto defaultDocumentView = null;
			if (defaultViewId != null) {
				TrackerViewDto tmpTracker = trackerViewManager.findById(user, defaultViewId);
				if (tmpTracker != null && tmpTracker.getLayoutId().equals(TrackerViewDto.DOCUMENT_LAYOUT.getId())) {
					defaultDocumentView = tmpTracker;
				}
			}
			if (defaultDocumentView == null) {
				defaultDocumentView = TrackerViewManager.createPredefinedTrackerView(user, tracker, TrackerViewManager.ATV_DOCUMENT_VIEW, request);
			}
			Integer baselineId = (baseline != null) ? baseline.getId() : null;
			createAndAddActionItem(actions, request, tracker, defaultDocumentView, "showDocumentView", TrackerViewManager.DEFAULT_DOCUMENT_VIEW.getName(), baselineId, branchId);
		}
	}

	protected void createAndAddActionItem(Map<String, ActionItem> actions, HttpServletRequest request, TrackerDto tracker, TrackerViewDto view, String key, String defaultViewName,
			Integer baselineId, Integer branchId) {
		// The label is looked up under tracker.view.<name>.label with the name itself as fallback,
		// using the view's name or, if empty, defaultViewName.
		String viewName = StringUtils.isNotEmpty(view.getName()) ? view.getName() : defaultViewName;
		viewName = trackerViewManager.getText(request, "tracker.view." + viewName + ".label", viewName);

		String trackerUrl = tracker.getUrlLink();
		String separator = trackerUrl.contains("?") ? "&" : "?";
		// Example: tracker link /tracker/5, view 12, baseline 9, branch 3 and context /cb give
		// /cb/tracker/5?view_id=12&revision=9&branchId=3.
		String url = request.getContextPath() + trackerUrl + separator + "view_id=" + view.getId() + (baselineId != null ? "&revision=" + baselineId : "");

		if (branchId != null) {
			url += "&" + BRANCH_ID + "=" + branchId;
		}

		ActionItem action = new ActionItem(viewName, url);
		if (TrackerViewDto.DOCUMENT_LAYOUT.equals(view.getLayout())) {
			action.setIcon(DOCUMENT_VIEW_ICON);
			action.setToolbarIcon(DOCUMENT_VIEW_ICON_TOOLBAR);
			action.setCssClass("documentViewActionIcon");

			// The extended edit entry is offered only without a baseline and for tracker types
			// that allow the doc edit view; it reuses the URL with &extended=true and is put under
			// key plus Extended before the main key, so it comes first in an insertion-ordered
			// map.
			if (baselineId == null && tracker.getType().isDocEditView()) {
				String extendedViewName = trackerViewManager.getText(request, "tracker.view.Documentview.extended.label", "Document Edit View");
				ActionItem extendedAction = new ActionItem(extendedViewName, url + "&extended=true");
				extendedAction.setIcon(DOCUMENT_VIEW_ICON);
				extendedAction.setToolbarIcon(DOCUMENT_VIEW_ICON_TOOLBAR);
				extendedAction.setCssClass("documentViewEditActionIcon");
				extendedAction.setToolTip("tracker.view.Documentview.extended.label");

				actions.put(key + "Extended", extendedAction);
			}
		}
		actions.put(key, action);
	}

	/**
	 * Same as the full form with no baseline and no branch.
	 */
	protected void createAndAddActionItem(Map<String, ActionItem> actions, HttpServletRequest request, TrackerDto tracker, TrackerViewDto view, String key, String defaultViewName) {
		createAndAddActionItem(actions, request, tracker, view, key, defaultViewName, null, null);
	}

	/**
	 * Adds traceability and coverage tools, then the workflow graph, then the class diagram, in
	 * that order.
	 */
	protected void addViewRelatedTools(Map<String, ActionItem> actions, HttpServletRequest request, final UserDto user, TrackerDto tracker, TrackerViewDto view, Baseline baseline) {
		addTraceabilityMatrixAndCoverageBrowser(user, actions, request, tracker, view, baseline);
		addWorkflowGraph(actions, request, tracker);
		addClassDiagram(actions, request, tracker);
	}

	protected void addTraceabilityMatrixAndCoverageBrowser(UserDto user, Map<String, ActionItem> actions, HttpServletRequest request, TrackerDto tracker, TrackerViewDto view, Baseline baseline) {
		// The traceability browser is skipped for excluded tracker types; the matrix depends only
		// on the licence.
		if (!TraceabilityUISupport.EXCLUDE_PREVIOUS_LEVEL_TYPES.contains(tracker.getType())) {
			actions.put("traceabilityBrowser", createTraceabilityBrowserAction(request, tracker, view));
		}
		if (licenseCode.isEnabled(LicenseCode.TRACEABILITY_MATRIX)) {
			actions.put("traceabilityMatrix", createTraceabilityMatrixAction(request.getContextPath(), tracker));
		}

		Integer branchId = Common.tryToCreateInteger(request.getParameter(BRANCH_ID));

		// Coverage, test run and risk matrix entries are added only without a baseline. With a
		// branchId parameter the branch is loaded, and if that lookup finds nothing the method
		// returns after the traceability entries.
		if (baseline == null) {
			TrackerDto trackerOrBranch = branchId == null ? tracker : trackerManager.findById(user, branchId);
			if (trackerOrBranch == null) {
				return;
			}

			boolean testManagementEnabled = trackerItemManager.getLicenseCode().isEnabled("TM");
			// Test management support is decided from the tracker, while the link is built for the
			// branch when one is selected.
			if (TestLibrarySupport.supportsTestManagement(tracker)) {
				actions.put("coverageBrowser", createCoverageBrowserAction(request, trackerOrBranch));
			}

			// Needs a test set or test run tracker and the TM licence code.
			if (tracker.isA(TrackerTypeDto.TESTSET, TrackerTypeDto.TESTRUN) && testManagementEnabled) {
				actions.put("testRunBrowser", createTestRunBrowserAction(request.getContextPath(), tracker));
			}
			// createRiskMatrixDiagramAction returns null without the RM licence, in which case the
			// key is put with a null value.
			if ( ( RiskMatrixDiagramManager.allowedRequirementTrackerTypes.contains(tracker.getType()) && riskMatrixDiagramManager.hasTrackerRiskRelation(user, tracker)) || tracker.isRisk()) {
				actions.put("riskMatrixDiagram", createRiskMatrixDiagramAction(request.getContextPath(), trackerOrBranch));
			}
		}
	}

	protected void addClassDiagram(Map<String, ActionItem> actions, HttpServletRequest request, TrackerDto tracker) {
		// No entry is added while createTrackerClassDiagram returns null, which it does in this
		// class.
		ActionItem classDiagram = createTrackerClassDiagram(request, tracker);
		if (classDiagram != null) {
			actions.put("classDiagram", classDiagram);
		}
	}

	protected ActionItem createCoverageBrowserAction(HttpServletRequest request, TrackerDto tracker) {
		String contextPath = request.getContextPath();
		String url = "/trackers/coverage/coverage.spr";
		String label = "tracker.coverage.browser.label";
		String tooltip = "tracker.coverage.browser.tooltip";

		// Test set and test run trackers link to the test run browser with their own label and
		// tooltip; all others to the coverage browser.
		if (tracker.isA(TrackerTypeDto.TESTSET)) {
			url = "/trackers/coverage/testRunBrowser.spr";
			label = "tracker.test.set.browser.label";
			tooltip = "tracker.test.set.browser.tooltip";
		} else if (tracker.isA(TrackerTypeDto.TESTRUN)) {
			url = "/trackers/coverage/testRunBrowser.spr";
			label = "tracker.test.run.browser.label";
			tooltip = "tracker.test.run.browser.tooltip";
		}
		// A branch links with its source tracker id and passes its own id as branchId, which takes
		// precedence over the request parameter; e.g. branch 77 of tracker 5 gives
		// ?tracker_id=5&branchId=77.
		url += "?tracker_id=" + (tracker.isBranch() ? BranchDto.narrow(tracker).getTrackerIdOfBranch() : tracker.getId());

		Integer branchId = null;
		if (tracker.isBranch()) {
			branchId = tracker.getId();
		} else if (request.getParameter(BRANCH_ID) != null) {
			branchId = Common.tryToCreateInteger(request.getParameter(BRANCH_ID));
		}

		if (branchId != null) {
			url += "&branchId=" + branchId;
		}

		ActionItem action = new ActionItem(label, contextPath + url);
		action.setToolTip(tooltip);
		action.setCssClass("coverageActionIcon");
		action.setToolbarIcon(COVERAGE_ICON_TOOLBAR);
		action.setIcon(COVERAGE_ICON);
		return action;
	}

	/**
	 * Returns the action item to add the traceability matrix.
	 */
	ActionItem createTraceabilityMatrixAction(String contextPath, TrackerDto tracker) {
		// by default we always open the trackers "ALL ITEMS" view
		Integer viewId = TrackerViewManager.ATV_ALL_ITEMS;
		// Both axes use the same tracker and view, e.g. project 1, tracker 5 and view V give
		// ?proj_id=1&tracker_id=5&h_view_id=V&v_tracker_id=5&v_view_id=V.
		final String customizeLink = "/proj/tracker/traceabilitymatrix.spr?proj_id=" + tracker.getProject().getId() + "&tracker_id=" + tracker.getId() + "&h_view_id=" + viewId + "&v_tracker_id=" + tracker.getId() + "&v_view_id="
				+ viewId;
		final ActionItem action = new ActionItem("tracker.traceability.matrix.label", contextPath + customizeLink);
		action.setToolTip("tracker.traceability.matrix.tooltip");
		return action;

	}

	/**
	 * Returns the action item to add the Traceability Browser.
	 *
	 * @param request
	 *            HttpServletRequest of the actual View.
	 */
	ActionItem createTraceabilityBrowserAction(HttpServletRequest request, TrackerDto tracker, TrackerViewDto view) {
		// A null view falls back to all items; a non-empty revision parameter is parsed and
		// appended as &revision=.
		final Integer viewId = view == null ? TrackerViewManager.ATV_ALL_ITEMS : view.getId();
		final String revision = request.getParameter("revision");
		String baseline = "";
		if (revision != null && !revision.isEmpty()) {
			baseline = ("&revision=" + Common.tryToCreateInteger(revision));
		}
		// Branch handling matches createCoverageBrowserAction: the source tracker id goes in
		// tracker_id, and the branch's own id or else the request's branchId goes in branchId.
		final Integer trackerId = tracker.isBranch() ? BranchDto.narrow(tracker).getTrackerIdOfBranch() : tracker.getId();
		String link = "/proj/tracker/traceabilitybrowser.spr?tracker_id=" + trackerId + "&view_id=" + viewId + baseline;
		Integer branchId = null;
		if (tracker.isBranch()) {
			branchId = tracker.getId();
		} else if (request.getParameter(BRANCH_ID) != null) {
			branchId = Common.tryToCreateInteger(request.getParameter(BRANCH_ID));
		}

		if (branchId != null) {
			link += "&" + BRANCH_ID + "=" + branchId;
		}

		ActionItem action = new ActionItem("tracker.traceability.browser.label", request.getContextPath() + link);
		action.setToolTip("tracker.traceability.browser.tooltip");
		action.setIcon(TRACEABILITY_BROWSER_ICON);
		action.setToolbarIcon(TRACEABILITY_BROWSER_ICON_TOOLBAR);
		action.setCssClass("traceabilityBrowserActionIcon");
		return action;
	}

	ActionItem createRiskMatrixDiagramAction(String contextPath, TrackerDto tracker) {
		// Returns null unless the RM licence code is enabled; a branch adds its own id as
		// branchId.
		if (licenseCode.isEnabled("RM")) {
			Integer trackerId = tracker.isBranch() ? BranchDto.narrow(tracker).getTrackerIdOfBranch() : tracker.getId();
			String link = "/proj/tracker/riskmatrix.spr?tracker_id=" + trackerId;
			if (tracker.isBranch()) {
				link += "&" + BRANCH_ID + "=" + tracker.getId();
			}

			ActionItem action = new ActionItem("tracker.riskMatrix.title", contextPath + link);
			action.setToolTip("tracker.riskMatrix.tooltip");
			return action;
		} else {
			return null;
		}
	}

	private ActionItem createTestRunBrowserAction(String contextPath, TrackerDto tracker) {
		// Uses the tracker's own id even for a branch; the label is the test run one for test run
		// trackers and the test set one otherwise.
		String url = "/trackers/coverage/testRunBrowser.spr?tracker_id=" + tracker.getId();
		ActionItem action = null;
		if (tracker.isA(TrackerTypeDto.TESTRUN)) {
			action = new ActionItem("tracker.test.run.browser.label", contextPath + url);
			action.setToolTip("tracker.test.run.browser.tooltip");
		} else {
			action = new ActionItem("tracker.test.set.browser.label", contextPath + url);
			action.setToolTip("tracker.test.set.browser.tooltip");
		}

		action.setCssClass("coverageActionIcon");
		action.setToolbarIcon(COVERAGE_ICON_TOOLBAR);
		action.setIcon(COVERAGE_ICON);

		return action;
	}
	
	protected ActionItem createTrackerClassDiagram(HttpServletRequest request, TrackerDto tracker) {
		// Returns null here, so addClassDiagram adds nothing unless a subclass overrides this.
		return null;
	}
	
}
