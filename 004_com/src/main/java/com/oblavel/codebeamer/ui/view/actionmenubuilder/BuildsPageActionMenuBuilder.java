/*
 * Builds the page menu of a project's builds list with three plain links, each carrying the
 * project id: create a build, show build trends, and view the builds.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * This action menu builder, builds the drop down actions for Builds page ("Builds" page of Project (/proj/build.do?proj_id=)).
 */
public class BuildsPageActionMenuBuilder extends AbstractActionMenuBuilder {

    /**
     * @param request
     * @param user
     * @param subject - Project
     */
    @Override
    public Map doBuild(HttpServletRequest request, UserDto user, Object subject) throws Exception {

        String contextPath = request.getContextPath();
        ProjectDto project = (ProjectDto) subject;
        Map actions = new LinkedHashMap();

        // The cast accepts null, so checking the subject afterwards is enough; none of the three
        // entries depends on any permission check.
        if (subject == null) {
            return actions;
        }
        String newURL = contextPath + "/proj/build/addBuild.do?proj_id=" + project.getId();
        actions.put("newBuild", new ActionItem("build.create.label", newURL));

        String trendsURL = contextPath + "/proj/build/trends.do?proj_id=" + project.getId();
        ActionItem action = new ActionItem("build.trends.label", trendsURL);
        action.setToolTip("build.trends.tooltip");
        actions.put("trends", action);

        String viewBuildsURL = contextPath + "/proj/build.do?proj_id=" + project.getId() + "&orgDitchnetTabPaneId=build";
        actions.put("viewBuilds", new ActionItem("build.view.label", viewBuildsURL));

        return actions;
    }
}
