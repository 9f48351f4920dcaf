/*
 * Builds the context menu for a configuration item category. It reuses the tracker context menu
 * logic of its superclass and overrides the customize and import entries to point at category
 * pages and labels. The subject can be the category itself or one of its items, in which case the
 * item's tracker is used. Which entries appear depends on project and tracker permissions, license
 * and config flags, and two request attributes: baseline, which suppresses every entry that
 * changes data, and selectedLayout, which adds the document view entries.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class CategoryListContextActionMenuBuilder extends TrackerListContextActionMenuBuilder {

    public static final String KEY_NEW_CONFIG_ITEM = "newConfigItem";

    @Override
    public Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, Object subject) throws Exception {
        String contextPath = request.getContextPath();
        TrackerDto tracker = null;
        TrackerItemDto item = null;
        // Any non-null baseline attribute makes all four permission flags below false and also
        // hides the notification entry.
        Baseline baseline = (Baseline) request.getAttribute("baseline");
        if (subject instanceof TrackerItemDto) {
            item = (TrackerItemDto) subject;
            tracker = item.getTracker();
        } else {
            // Any subject that is not an item is cast to TrackerDto, so other types throw
            // ClassCastException; a null subject leads to an empty map.
            tracker = (TrackerDto) subject;
        }
        Map<String, ActionItem> actions = new LinkedHashMap<String, ActionItem>();
        if (tracker == null) {
            return actions;
        }
        boolean isVersionCategory = tracker.isVersionCategory();

        final EntityCache cache = EntityCache.getInstance(user);
        Set<String> projectPermissions = cache.getUserPermissions(EntityCache.PROJECT_TYPE, tracker.getProject().getId());
        // Customizing needs cmdb_admin on the category's project, whereas the item flags below
        // come from the category's own tracker permissions.
        boolean canCustomize = baseline == null && projectPermissions.contains("cmdb_admin");

        Set<String> trackerPermissions = EntityCache.getInstance(user).getUserPermissions(EntityCache.TRACKER_TYPE, tracker.getId());
        boolean canSubmit = baseline == null && trackerPermissions.contains("issue_add");
        boolean canMassEdit = baseline == null && trackerPermissions.contains("issue_mass_edit");
        boolean canDelete = baseline == null && trackerPermissions.contains("issue_delete");

        if (canSubmit) {
            // The create link is relative, so the context path is prefixed, as it is for the other
            // links built here.
            ActionItem action = new ActionItem("cmdb.category.item.create.label", contextPath + tracker.getCreateContainedUrlLink());
            action.setToolTip("cmdb.category.item.create.tooltip");
            actions.put(KEY_NEW_CONFIG_ITEM, action);
        }

        if (canCustomize) {
            addAction(actions, "customizeCategory", createCustomizeTrackerAction(request, contextPath, user, tracker));
        }

        // The notification admin entry needs the experimental config switch, no baseline, and
        // either of the two subscription permissions.
        if (Config.isExperimentalAdvancedTrackerNotificationSupport() && baseline == null &&
            (trackerPermissions.contains("tracker_subscribe") || trackerPermissions.contains("tracker_subscribe_others"))) {
            ActionItem action = new ActionItem("tracker.notifications.title",
                                               contextPath + "/proj/tracker/adminSubscriptions.spr?tracker_id=" +
                                                   tracker.getId());
            action.setToolTip("tracker.notifications.tooltip");
            actions.put("adminTrackerSubscriptions", action);
        }

        // Version categories get neither import nor Word export. Import also needs the submit
        // right, and export needs the trackerWordImport license feature.
        if (!isVersionCategory && canSubmit) {
            actions.put("import", createImportAction(request, contextPath, user, tracker));
        }

        if (!isVersionCategory && trackerViewManager.getLicenseCode().isEnabled("trackerWordImport")) {
            actions.put("exportToWord", createExportToWordAction(request, contextPath, user, tracker, baseline));
        }

        if (tracker.isUsingWorkflow()) {
            actions.put("transitionsGraph",
                        new ActionItem("tracker.state.transition.chart.label", contextPath + "/proj/tracker/workflowGraph.spr?tracker_id=" + tracker.getId()));
        }

        Object selectedLayout = request.getAttribute("selectedLayout");
        // The comparison is called on the layout id, so a missing selectedLayout attribute simply
        // compares unequal and adds nothing.
        if (TrackerViewDto.DOCUMENT_LAYOUT.getId().equals(selectedLayout)) {
            createDocumentViewActions(actions, user, request, contextPath, tracker);
        }

        // add dropdown items according to the user's create/update/delete permissions for items
        createComboBoxActions(actions, request, contextPath, canSubmit, canMassEdit, canDelete);

        // The view entry is always added, and added last, so even a baseline view has at least
        // this entry.
        actions.put("viewConfigItems", new ActionItem("cmdb.category.items.view.label", contextPath + tracker.getUrlLink()));

        return actions;
    }

    @Override
    protected ActionItem createCustomizeTrackerAction(HttpServletRequest request, String contextPath, UserDto user,
                                                      TrackerDto tracker) {
        // Overrides the tracker version so that the entry points at the category customization
        // page and uses the category labels.
        String customizeLink = "/proj/cmdb/customize.do?tracker_id=" + tracker.getId();

        ActionItem action = new ActionItem("cmdb.category.customize.label", contextPath + customizeLink);
        action.setToolTip("cmdb.category.customize.tooltip");
        return action;
    }

    @Override
    protected ActionItem createImportAction(HttpServletRequest request, String contextPath, UserDto user, TrackerDto tracker) {
        String url = contextPath + "/importIssue.spr?tracker_id=" + tracker.getId();
        ActionItem action = new ActionItem("cmdb.category.items.import.label", url);
        action.setToolTip("cmdb.category.items.import.tooltip");

        // The Word icon appears only when the trackerWordImport license feature is on; the import
        // URL is the same either way.
        if (trackerViewManager.getLicenseCode().isEnabled("trackerWordImport")) {
            action.setIcon(contextPath + "/images/mime-word.gif");
        }

        return action;
    }

}
