/*
 * Builds the ordered map of context-menu actions for a tracker, or for a single tracker item, with
 * each entry stored under a fixed string key. doBuild resolves the tracker from the subject and
 * derives submit, mass-edit, delete and customize flags from cached project and tracker
 * permissions. All of these flags are false while a baseline request attribute is set. On an item
 * page only the clipboard and bulk actions from createComboBoxActions are added. On a list page,
 * license checks, workflow use and the selected layout decide which link actions come before them.
 * Entries go into a LinkedHashMap, so the order of the calls in doBuild is the order of the menu.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.datatransfer.Clipboard;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerViewManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class TrackerListContextActionMenuBuilder extends AbstractActionMenuBuilder {
	public static final String KEY_NEW_TRACKER_ITEM = "newTrackerItem";

	/**
	 * Each prefix is followed directly by a view id, e.g. switchToDocumentTrackerView plus id 12
	 * gives the key switchToDocumentTrackerView12.
	 */
	public static final String KEY_PREFIX_SWITCH_TO_DOCUMENT_TRACKERVIEW = "switchToDocumentTrackerView";
	public static final String KEY_PREFIX_SWITCH_TO_DASHBOARD_TRACKERVIEW = "switchToDashboardTrackerView";

	/**
	 * This path is relative; createImportAction and createExportToWordAction put contextPath in
	 * front of it before using it as an icon.
	 */
	public static final String WORD_ICON_URL = "/images/mime-word.gif";

	/**
	 * Spring injects this field; on the list page it decides whether a new item may be created in
	 * the tracker.
	 */
	@Autowired
	protected TrackerItemManager trackerItemManager;

	/**
	 * Spring injects this field; it supplies the license checks and the tracker's configured
	 * views.
	 */
	@Autowired
	protected TrackerViewManager trackerViewManager;

	/**
	 * Spring injects this field; it is used only to find or create the tracker home page, whose
	 * writability gates the create-baseline entry.
	 */
	@Autowired
	protected WikiPageManager wikiPageManager;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, Object subject) throws Exception {
		String contextPath = request.getContextPath();
		TrackerDto tracker = null;
		TrackerItemDto item = null;
		// A baseline attribute on the request forces every permission flag below to false, and its
		// id is added as the revision parameter to view and export links.
		Baseline baseline = (Baseline) request.getAttribute("baseline");

		// An item subject contributes its tracker; anything else is cast to TrackerDto, so another
		// type throws ClassCastException, while null leaves tracker null and an empty map is
		// returned.
		if (subject instanceof TrackerItemDto) {
			item = (TrackerItemDto) subject;
			tracker = item.getTracker();
		} else {
			tracker = (TrackerDto) subject;
		}

		// Permissions are checked for the user returned by getUser(request), which replaces the
		// user argument.
		user = getUser(request);
		Map<String, ActionItem> actions = new LinkedHashMap<String, ActionItem>();
		if (tracker == null) {
			return actions;
		}

		EntityCache cache = EntityCache.getInstance(user);
		Set<String> projectPermissions = cache.getUserPermissions(EntityCache.PROJECT_TYPE, tracker.getProject().getId());
		// Category trackers need the cmdb_admin project permission to customize; other trackers
		// need tracker_admin.
		boolean canCustomize = baseline == null && projectPermissions.contains(tracker.isCategory() ? "cmdb_admin" : "tracker_admin");

		Set<String> trackerPermissions = cache.getUserPermissions(EntityCache.TRACKER_TYPE, tracker.getId());
		// Submitting also requires that the tracker type is not PULL, so import is not offered and
		// paste is disabled for such trackers.
		boolean canSubmit = baseline == null && trackerPermissions.contains("issue_add") && !TrackerTypeDto.DefaultTypes.PULL.isInstance(tracker.getType());
		boolean canMassEdit = baseline == null && trackerPermissions.contains("issue_mass_edit");
		boolean canDelete = baseline == null && trackerPermissions.contains("issue_delete");

		// Item pages get only the clipboard and bulk actions; every link action below is added on
		// list pages only.
		if (item != null) {
			// currently on item page
			createComboBoxActions(actions, request, contextPath, canSubmit, canMassEdit, canDelete);
		} else {
			// currently on tracker list page
			if (canSubmit && trackerItemManager.canCreateNewItem(user, tracker)) {
				// The label and tooltip keys embed the tracker's item name, e.g. item name bug
				// gives tracker.type.bug.create.label.
				ActionItem action = new ActionItem("tracker.type." + tracker.getItemName() + ".create.label", contextPath + tracker.getCreateContainedUrlLink());
				action.setToolTip("tracker.type." + tracker.getItemName() + ".create.tooltip");
				actions.put(KEY_NEW_TRACKER_ITEM, action);
			}

			// All document and dashboard view switches are appended in one block, directly after
			// the new-item entry.
			if (trackerViewManager.getLicenseCode().isEnabled("trackerDocumentView") ) {
				actions.putAll(createNonTabularViewActions(request, contextPath, user, tracker, baseline));
			}

			if (trackerViewManager.getLicenseCode().isEnabled( "traceabilityMatrix" )) {
				actions.put("traceabilityMatrix", createTraceabilityMatrixAction(request, contextPath, user, tracker));
			}

			if (canCustomize) {
				addAction(actions, "customizeTracker", createCustomizeTrackerAction(request, contextPath, user, tracker));
			}

            // Subscription administration needs the experimental config switch, no baseline, and
            // either of the two subscribe permissions.
            if (Config.isExperimentalAdvancedTrackerNotificationSupport() && baseline == null &&
                    (trackerPermissions.contains("tracker_subscribe") || trackerPermissions.contains("tracker_subscribe_others"))) {
                ActionItem action = new ActionItem("tracker.notifications.title", contextPath + "/proj/tracker/adminSubscriptions.spr?tracker_id=" + tracker.getId());
                action.setToolTip("tracker.notifications.tooltip");
                actions.put("adminTrackerSubscriptions", action);
            }

			// import issues action
			if (canSubmit) {
				actions.put("import", createImportAction(request, contextPath, user, tracker));
			}

			// export requirements as Word document
			if (trackerViewManager.getLicenseCode().isEnabled("trackerWordImport")) {
				actions.put("exportToWord", createExportToWordAction(request, contextPath, user, tracker, baseline));
			}

			// Action: "Workflow transitions graph"
			if (tracker.isUsingWorkflow()) {
				actions.put("transitionsGraph", new ActionItem("tracker.state.transition.chart.label", contextPath + "/proj/tracker/workflowGraph.spr?tracker_id=" + tracker.getId()));
			}

			// The request attribute is compared by equals against the document layout id, so a
			// missing attribute just skips the baseline-creation entry.
			Object selectedLayout = request.getAttribute("selectedLayout");
			if (TrackerViewDto.DOCUMENT_LAYOUT.getId().equals(selectedLayout)) {
				// on tracker document page
				createDocumentViewActions(actions, user, request, contextPath, tracker);
			}

			// This call comes after the document-view entry so the clipboard actions follow it;
			// viewTrackerItems is always the last entry.
			createComboBoxActions(actions, request, contextPath, canSubmit, canMassEdit, canDelete);

			// only on list page, view tracker's issues
			actions.put("viewTrackerItems", new ActionItem("tracker.issues.view.label", contextPath + tracker.getUrlLink()));
		}

		return actions;
	}

	/**
	 * Create menu entries for each non-tabular {@link TrackerViewDto} in the given <code>tracker</code>.
	 */
	private Map<String, ActionItem> createNonTabularViewActions(HttpServletRequest request, String contextPath, UserDto user, TrackerDto tracker, Baseline baseline) {
		Map<String, ActionItem> actions = new LinkedHashMap<String, ActionItem>();

		List<TrackerViewDto> nonTabularTrackerViews = new ArrayList<TrackerViewDto>();

		// Add the predefined 'Document' view first, if the tracker has one
		if (trackerViewManager.hasDocumentView(user, tracker.getId(), TrackerViewDto.TRACKER_VIEW_TYPE)) {
			// The predefined document view is built from ATV_DOCUMENT_VIEW and added before any
			// dashboard view, so its entry comes first.
			TrackerViewDto defaultDocumentView = TrackerViewManager.createPredefinedTrackerView(user, tracker.getId(), TrackerViewManager.ATV_DOCUMENT_VIEW, request);
			nonTabularTrackerViews.add(defaultDocumentView);
		}

		// Add the custom configured 'Dashboard' views
		List<TrackerViewDto> customTrackerViews = trackerViewManager.findByTracker(user, tracker.getId());
		// Only custom views whose layout equals DASHBOARD_LAYOUT are kept, and other custom views
		// get no entry; Guava filters lazily, so the predicate runs during addAll below.
		Iterable<TrackerViewDto> dashboardTrackerViews = Iterables.filter(customTrackerViews, new Predicate<TrackerViewDto>() {
			@Override
			public boolean apply(TrackerViewDto trackerView) {
				return trackerView.getLayout().equals(TrackerViewDto.DASHBOARD_LAYOUT);
			}
		});
		// This flag ensures only the first dashboard view gets the chart icon; later dashboards
		// get no icon set here.
		boolean dashboardTrackerViewAdded = false;
		Iterables.addAll(nonTabularTrackerViews, dashboardTrackerViews);

		for (TrackerViewDto nonTabularTrackerView : nonTabularTrackerViews) {
			// A null or empty name falls back to the name of the default document view, since
			// isNotEmpty treats both alike.
			String viewName = StringUtils.isNotEmpty(nonTabularTrackerView.getName()) ? nonTabularTrackerView.getName() : TrackerViewManager.DEFAULT_DOCUMENT_VIEW.getName();

			// Example: if getUrlLink() returns /tracker/5, baseline 7 and view 3 give
			// /tracker/5?revision=7&amp;view_id=3, and with no baseline /tracker/5?view_id=3; the
			// ampersand is written as its HTML entity.
			StringBuilder url = new StringBuilder(contextPath).append(tracker.getUrlLink());
			String separator = "?";

			// The separator becomes "&amp;" once the first parameter is in, so view_id joins with
			// the right sign whether or not a revision comes first.
			if (baseline != null && baseline.getId() != null) {
				// switch to the baseline
				url.append(separator);
				separator = "&amp;";
				url.append("revision=" + baseline.getId());
			}

			// switch to the custom configured/predefined tracker view
			url.append(separator).append("view_id=" + nonTabularTrackerView.getId());
			separator = "&amp;";

			ActionItem action = new ActionItem(viewName, url.toString());
			// This tooltip is a literal sentence containing the view name, not a message key like
			// the other tooltips.
			action.setToolTip("Switch to \"" + viewName + "\" view");

			if (nonTabularTrackerView.getLayout().equals(TrackerViewDto.DOCUMENT_LAYOUT)) {
				action.setIcon(contextPath + "/images/tree_document.png");
				action.setForceIcon(true);
			}
			else if (nonTabularTrackerView.getLayout().equals(TrackerViewDto.DASHBOARD_LAYOUT) && !dashboardTrackerViewAdded) {
				action.setIcon(contextPath + "/images/tree_chart.png");
				action.setForceIcon(true);
				dashboardTrackerViewAdded = true;
			}

			// Document views are keyed with the document prefix and all others with the dashboard
			// prefix, each followed by the view id; a repeated key would replace the earlier entry
			// but keep its position.
			actions.put(((nonTabularTrackerView.getLayout().equals(TrackerViewDto.DOCUMENT_LAYOUT)) ?
					KEY_PREFIX_SWITCH_TO_DOCUMENT_TRACKERVIEW : KEY_PREFIX_SWITCH_TO_DASHBOARD_TRACKERVIEW) + nonTabularTrackerView.getId(), action);
		}
		return actions;
	}

	protected ActionItem createTraceabilityMatrixAction(HttpServletRequest request, String contextPath, UserDto user, TrackerDto tracker) {
		// The matrix is project-wide, so only the tracker's project id goes into the link.
		String customizeLink = "/proj/tracker/traceabilitymatrix.spr?proj_id=" + tracker.getProject().getId();
		ActionItem action = new ActionItem("tracker.traceability.matrix.label", contextPath + customizeLink);
		action.setToolTip("tracker.traceability.matrix.tooltip");
		return action;
	}

	protected ActionItem createCustomizeTrackerAction(HttpServletRequest request, String contextPath, UserDto user, TrackerDto tracker) {
		String customizeLink = "/proj/tracker/customize.do?tracker_id=" + tracker.getId();
		ActionItem action = new ActionItem("tracker.customize.label", contextPath + customizeLink);
		action.setToolTip("tracker.customize.tooltip");
		return action;
	}

	protected ActionItem createImportAction(HttpServletRequest request, String contextPath, UserDto user, TrackerDto tracker) {
		String url = contextPath + "/importIssue.spr?tracker_id=" + tracker.getId();
		ActionItem action = new ActionItem("tracker.issues.import.label", url);
		action.setToolTip("tracker.issues.import.tooltip");

		// The Word icon is set only when Word import is licensed; otherwise this entry gets no
		// icon.
		if (trackerViewManager.getLicenseCode().isEnabled("trackerWordImport")) {
			action.setIcon(contextPath + WORD_ICON_URL);
		}

		return action;
	}

	protected ActionItem createExportToWordAction(HttpServletRequest request, String contextPath, UserDto user, TrackerDto tracker, Baseline baseline) {
		String url = contextPath + "/exportrequirements.spr?tracker_id=" + tracker.getId();
		// The revision is appended whenever a baseline exists, joined with &amp; because
		// tracker_id already opens the query.
		if (baseline != null) {
			// switch to the baseline
			url = url + "&amp;revision=" + baseline.getId();
		}
		ActionItem action = new ActionItem("tracker.issues.exportToWord.label", url);
		action.setToolTip("tracker.issues.exportToWord.tooltip");
		action.setIcon(contextPath + WORD_ICON_URL);

		return action;
	}

	protected void createComboBoxActions(Map<String, ActionItem> actions, HttpServletRequest request, String contextPath, boolean canSubmit,
			boolean canMassEdit, boolean canDelete) {
		// Cut and copy are added unconditionally; cut is constructed with the negated delete
		// permission as its third argument.
		actions.put("cut", new ActionItem("action.cut.label", "cut", !canDelete));
		actions.put("copy", new ActionItem("action.copy.label", "copy"));

		// getSession(false) does not create a session, so without one the paste entry is left out
		// entirely rather than disabled.
		HttpSession session = request.getSession(false);
		if (session != null) {
			Clipboard clipboard = Clipboard.getInstance(session);
			ActionItem pasteAction = new ActionItem("action.paste.label", "paste");
			// Paste stays enabled only when the user may submit and the clipboard holds at least
			// one entry; a missing clipboard or null contents also disable it.
			if (!canSubmit || clipboard == null || clipboard.getContents() == null || clipboard.getContents().isEmpty()) {
				pasteAction.setDisabled(true);
			}
			actions.put("paste", pasteAction);
		}

		if (canMassEdit) {
			ActionItem massEdit = new ActionItem("issue.massEdit.label", "massEdit");
			massEdit.setToolTip("issue.massEdit.tooltip");
			actions.put("massEdit", massEdit);
		}

		// copyTo appears regardless of permissions, while moveTo and delete require canDelete.
		ActionItem copyTo = new ActionItem("issue.copyTo.label", "copyTo");
		copyTo.setToolTip("issue.copyTo.tooltip");
		actions.put("copyTo", copyTo);

		if (canDelete) {
			ActionItem moveTo = new ActionItem("issue.moveTo.label", "moveTo");
			moveTo.setToolTip("issue.moveTo.tooltip");
			actions.put("moveTo", moveTo);

			actions.put("delete", new ActionItem("action.delete.label", "delete"));
		}
	}

	protected void createDocumentViewActions(Map<String, ActionItem> actions, UserDto user, HttpServletRequest request, String contextPath,
			TrackerDto tracker) {
		// Any Throwable from finding or creating the home page is swallowed, so the menu is still
		// built, just without the baseline entry.
		try {
			// add link to create baseline
			WikiPageDto trackersPage = wikiPageManager.findOrCreateTrackerHomePage(user, tracker.getProject(), request);
			// Creating a baseline requires a writable tracker home page.
			if (trackersPage != null && trackersPage.isWritable()) {
				String newBaseLineURL = contextPath + "/proj/doc/createBaseline.spr?tracker_id=" + tracker.getId();
				// The href is # and the onclick opens the baseline form in an inline popup,
				// returning false so the link does not navigate.
				ActionItem addBaselineAction = new ActionItem("baseline.create.label",
						"#",
						"inlinePopup.show('" + newBaseLineURL + "',{geometry : 'half_half'}); return false;");
				addBaselineAction.setToolTip("baseline.create.tooltip");
				actions.put("addBaseline", addBaselineAction);
			}
		} catch (Throwable ex) {
			//NOOP
		}
	}

}
