/*
 * Extends the wiki-page menu with dashboard controls. It copies the parent's entries into a new
 * ordered map. If the dashboard is editable and not locked by another user, it appends one layout
 * button per layout type, marking the current layout, plus add-widget and paste-widget entries.
 * Branch administrators of the page's project also get a create-multi-tracker-branch entry. Every
 * dashboard gets a refresh entry last. The entries carry css classes, attributes and script calls.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.controller.dashboard.WidgetCopyKey;
import com.oblavel.codebeamer.controller.support.dashboard.DashboardControllerSupport;
import com.oblavel.codebeamer.controller.support.dashboard.persistence.DashboardLayoutRetriever;
import com.oblavel.codebeamer.controller.support.dashboard.persistence.DashboardPersistenceManager;
import com.oblavel.codebeamer.dashboard.component.widgets.common.LayoutType;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This class creates specific dashboard context menu, that extends the artifact context menu
 */
@Component
public class DashboardActionMenuBuilder extends WikiPageActionMenuBuilder {
    private static final Logger logger = Logger.getLogger(DashboardActionMenuBuilder.class);

    private final ArtifactManager artifactManager;
    private final DashboardLayoutRetriever dashboardLayoutRetriever;
    private final DashboardControllerSupport dashboardControllerSupport;

    @Autowired
    public DashboardActionMenuBuilder(ArtifactManager artifactManager, DashboardLayoutRetriever dashboardLayoutRetriever, DashboardControllerSupport dashboardControllerSupport) {
        this.artifactManager = artifactManager;
        this.dashboardLayoutRetriever = dashboardLayoutRetriever;
        this.dashboardControllerSupport = dashboardControllerSupport;
    }

    @Override
    public Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, WikiPageDto subject) throws Exception {
        // Copying into a new LinkedHashMap lets entries be appended after the parent's, in order,
        // without changing the map the parent returned.
        final Map<String, ActionItem> actions = new LinkedHashMap<String, ActionItem>(super.doBuild(request, user, subject));

        // The persistence manager is created from the request with null for its other two
        // arguments and is used only for the editability check.
        final DashboardPersistenceManager dashboardPersistenceManager = dashboardControllerSupport.createDashboardPersistenceManager(request, null, null);

        final boolean editable = dashboardPersistenceManager.isDashboardEditable(subject.getId());

        final boolean locked = artifactManager.isLockedByAnotherUser(user, subject.getId());

        if (editable && !locked) {
            // The layout defaults to single_column. If the retriever throws NullPointerException,
            // the error is logged with the dashboard id and the default is kept. If the retriever
            // returns null, no layout button is marked as current.
            LayoutType actualLayoutType = LayoutType.single_column;

            try {
                actualLayoutType = dashboardLayoutRetriever.getLayoutType(subject);
            } catch (NullPointerException exp) {
                logger.error(subject != null ? subject.getId() : "Unknown dashboard failed to load.", exp);
            }

            // There is one entry per LayoutType constant, keyed "selectLayout" plus the constant
            // name, for example selectLayoutsingle_column. The name is carried both as a css class
            // and as the data-layout-type attribute.
            for (LayoutType layoutType : LayoutType.values()) {
                ActionItem layoutItem = new ActionItem();

                layoutItem.appendCssClass("layout-button");

                layoutItem.appendCssClass(layoutType.name());

                if (actualLayoutType != null && actualLayoutType.equals(layoutType)) {
                    layoutItem.appendCssClass("actual-layout");
                }

                layoutItem.addAttribute("data-layout-type", layoutType.name());

                actions.put("selectLayout" + layoutType.name(), layoutItem);
            }

            ActionItem addWidget = new ActionItem("dashboard.add.widget.action.label", "#");
            addWidget.setCssClass("addWidget");
            addWidget.setActionIconMode(true);
            addWidget.setToolTip("dashboard.add.widget.action.label");
            addWidget.setIcon(request.getContextPath() + "/images/newskin/actionIcons/icon_add_widget_blue_v2.png");
            actions.put("addWidget", addWidget);

            // The paste script gets the page id and the project id, or the literal text null when
            // the page has no project.
            ActionItem pasteWidget = new ActionItem("dashboard.paste.widget.action.label", "#", "pasteWidget(" + subject.getId() + ", "
                    + (subject.getProject() != null ? subject.getProject().getId() : null) + "); return false;");

            StringBuilder builder = new StringBuilder("paste-widget-menu");

            // The paste entry is always added when editing is allowed. While no widget is stored
            // in the session under the copy key, its class is "paste-widget-menu hidden-menu".
            if (request.getSession().getAttribute(WidgetCopyKey.WIDGET_TO_COPY_KEY.getName()) == null) {
                builder.append(' ').append("hidden-menu");
            }

            pasteWidget.setCssClass(builder.toString());

            actions.put("pasteWidget", pasteWidget);
        }

        // This check does not depend on editability or locking. Only a project on the page and
        // branch_admin permission on it count.
        if (subject.getProject() != null && EntityCache.getInstance(user).hasPermission(subject.getProject(), ProjectPermission.branch_admin)) {
            String createBranchUrl = request.getContextPath() + "/branching/createMultiTrackerBranch.spr";

            ActionItem createMultiBranch = new ActionItem("tracker.action.createBranch.label", "#", "javascript:showPopupInline('" + createBranchUrl + "', {'geometry': 'large'});");
            createMultiBranch.setIcon(request.getContextPath() + "/images/newskin/actionIcons/icon-create-branch.png");
            createMultiBranch.setActionIconMode(true);
            createMultiBranch.setToolTip("tracker.action.createBranch.label");
            actions.put("createMultiBranch", createMultiBranch);
        }

        // The refresh entry is added for every dashboard, whatever the permissions, and fires a
        // dashboard:refresh event on the body element.
        ActionItem refreshDashboard = new ActionItem("dashboard.refresh.all", "#", "javascript:$('body').trigger('dashboard:refresh')");

        actions.put("refreshDashboard", refreshDashboard);

        return actions;
    }

}
