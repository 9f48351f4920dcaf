/*
 * Builds the project list page menu. The first entry switches between the user's projects and all
 * projects. Non-anonymous users whose license includes a product other than "RH" and "SD" also get
 * project creation, working-set creation and listing, and the currently selected working set. The
 * Excel export entry is added for everyone and comes last. The working set manager is injected
 * through its setter, not autowired, so it must be set before doBuild or buildWorkingSetAction
 * runs for such users.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.WorkingSetManager;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserPermission;
import com.oblavel.codebeamer.persistence.dto.WorkingSetDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class ProjectListPageActionMenuBuilder extends AbstractActionMenuBuilder {

    @Autowired
    private ProjectManager projectManager;

    /**
     * Supplied only through setWorkingSetManager.
     */
    private WorkingSetManager workingSetManager;

    @Override
    public Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, Object subject) throws Exception {
        final String contextPath = request.getContextPath();
        final Map<String, ActionItem> actions = new LinkedHashMap<String, ActionItem>();

        final boolean showProjectBrowser = Config.isShowProjectBrowser();
        // With the project browser shown, the base URL already carries a query string, so later
        // parameters must use "&" rather than "?".
        String listProjectUrl = contextPath + (showProjectBrowser ? "/projects/browse.spr?orgDitchnetTabPaneId=project-categories" : "/projects/browse.spr");
        String listProjectLabel = null;
        // A page already showing all projects offers "my projects" with the plain URL. Otherwise
        // it offers browsing all projects. For example, context "/cb" with the browser on gives
        // "/cb/projects/browse.spr?orgDitchnetTabPaneId=project-categories&displayAllProjects=on".
        if (Boolean.TRUE.equals(request.getAttribute("displayAllProjects"))) {
            listProjectLabel = "my.projects.label";
        } else {
            listProjectLabel = "browse.projects.label";
            listProjectUrl = listProjectUrl + (showProjectBrowser ? "&displayAllProjects=on" : "?displayAllProjects=on");
        }
        actions.put("listProjects", new ActionItem(listProjectLabel, listProjectUrl));

        if (!Config.isAnonymousUser(user) && projectManager.getLicenseCode().hasProductLicenseOtherThan("RH", "SD")) {
            // Project creation also needs the system_project_create permission.
            if (EntityCache.getInstance(user).hasPermission(UserPermission.system_project_create)) {
                final ActionItem newProjectAction = new ActionItem("project.create.label", contextPath + "/createProject.spr?_flowId=createProject");
                newProjectAction.setActionIconMode(true);
                newProjectAction.setToolTip("project.create.label");
                newProjectAction.setIcon(contextPath + "/images/newskin/actionIcons/icon-add-blue.png");

                // disable action when project limit exceeded
                try {
                    // Any Throwable from the limit check marks the action instead of failing the
                    // menu. The action is still added, with an element id and the
                    // "project-limit-exceeded" CSS class. Its tooltip becomes the exception
                    // message when that message is not blank, and keeps "project.create.label"
                    // otherwise.
                    projectManager.checkNumberOfAllowedProjects(request);
                } catch (final Throwable ex) {
                    newProjectAction.setAttributes(Maps.newHashMap(ImmutableMap.of("id", "create-project-link")));
                    newProjectAction.setCssClass("project-limit-exceeded");
                    if (StringUtils.isNotBlank(ex.getMessage())) {
                        newProjectAction.setToolTip(ex.getMessage());
                    }
                }

                actions.put("createNewProject", newProjectAction);
            }
            // This check depends on workingSetManager, which must have been set by this point.
            if (workingSetManager.hasCreatePermission(user)) {
                String addWorkingsetURL = contextPath + "/editWorkingSet.spr";
                actions.put("newWorkingSet", new ActionItem("workingset.create.label", addWorkingsetURL));
            }
            actions.put("viewWorkingSets", new ActionItem("my.workingsets.label", contextPath + "/projects/browse.spr?orgDitchnetTabPaneId=project-mySets"));
            // buildWorkingSetAction may return null here.
            addAction(actions, "currentWorkingSet", buildWorkingSetAction(request, user));
        }

        ActionItem exportToExcel = new ActionItem("tracker.issues.exportToExcel.label", "#");
        exportToExcel.setActionIconMode(true);
        exportToExcel.setToolTip("tracker.issues.exportToExcel.label");
        exportToExcel.setOnClick("codebeamer.projects.exportView();return false;");
        exportToExcel.setIcon(contextPath + "/images/newskin/actionIcons/icon_export-to-office-blue.png");
        addAction(actions, "exportToExcel", exportToExcel);

        return actions;
    }

    /**
     * @param workingSetManager the workingsetManager to set
     */
    public void setWorkingSetManager(WorkingSetManager workingSetManager) {
        this.workingSetManager = workingSetManager;
    }

    /**
     * Returns an item for the current working set, or null when none applies. Configuration 1
     * gives a fixed label key linking to the browse page. Otherwise the first set from
     * findByUser(user, true) names the item and links to its edit page; for example, id 7 under
     * "/cb" gives "/cb/editWorkingSet.spr?workingSetId=7". An empty result leaves the name null,
     * so null is returned.
     */
    public ActionItem buildWorkingSetAction(HttpServletRequest request, UserDto user) {
        String selectedWorkingSetName = null;

        final String contextPath = request.getContextPath();
        String selectedWorkingSetURL = contextPath + "/projects/browse.spr";
        // configuration 1: everyone is a member
        if (workingSetManager.getConfiguration(user) == 1) {
            selectedWorkingSetName = "workingset.selector.member";
        } else {
            List<WorkingSetDto> selectedWorkingSets = workingSetManager.findByUser(user, true);
            if (!selectedWorkingSets.isEmpty()) {
                // Only the first selected set is shown, even when several are returned.
                WorkingSetDto ws = selectedWorkingSets.get(0);
                selectedWorkingSetName = ws.getName();
                selectedWorkingSetURL = contextPath + "/editWorkingSet.spr?workingSetId=" + ws.getId();
            }
        }
        if (selectedWorkingSetName == null) {
            return null;
        }

        return new ActionItem(selectedWorkingSetName, selectedWorkingSetURL);
    }

}
