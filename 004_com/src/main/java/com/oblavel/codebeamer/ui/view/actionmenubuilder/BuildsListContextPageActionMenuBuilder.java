/*
 * Builds the menu for one build, keyed run (enabled builds only), customizeBuild, logs and delete,
 * in that order. BuildLogActionMenuBuilder picks out the run and customizeBuild keys, so renaming
 * them changes that menu as well.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.persistence.dto.BuildDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * This action menu builder, builds the drop down actions of a single build.
 */
public class BuildsListContextPageActionMenuBuilder extends AbstractActionMenuBuilder {

    /**
     * @param subject - Build
     */
    @Override
    public Map doBuild(HttpServletRequest request, UserDto user, Object subject) throws Exception {

        String contextPath = request.getContextPath();
        BuildDto build = (BuildDto) subject;

        Map actions = new LinkedHashMap();

        // The cast above succeeds on null, so this check can safely come after it; a null build
        // gives an empty map.
        if (subject == null) {
            return actions;
        }

        // Boolean.TRUE.equals treats a null status like false, so a build with no status gets no
        // run entry.
        if (Boolean.TRUE.equals(build.getStatus())) {
            // "run" action only for enabled builds

            String runUrl = contextPath + "/runBuild?build_id=" + build.getId();

            ActionItem runAction = new ActionItem("build.run.label", "#");
            // Run carries both a real URL with target _blank and an onclick that launches that URL
            // and returns false, so when scripts run, the onclick path is the one taken.
            runAction.getProperties().put("target", "_blank");
            runAction.setUrl(runUrl);
            runAction.setToolTip("build.run.tooltip");
            runAction.setOnClick("launch_url('" + runUrl + "');return false;");
            actions.put("run", runAction);
        }

        String customizeUrl = contextPath + "/proj/build/customize.do?build_id=" + build.getId();
        ActionItem customizeAction = new ActionItem("build.edit.label", customizeUrl);
        customizeAction.setToolTip("build.edit.tooltip");
        actions.put("customizeBuild", customizeAction);

        String showLogsUrl = contextPath + "/proj/build.do?build_id=" + build.getId() + "&orgDitchnetTabPaneId=build-logs";
        ActionItem showLogsAction = new ActionItem("build.logs.label", showLogsUrl);
        showLogsAction.setToolTip("build.logs.tooltip");
        actions.put("logs", showLogsAction);

        ActionItem deleteAction = new ActionItem("action.delete.label", "#");
        String deleteURL = contextPath + "/proj/build/deleteBuild.do?build_id=" + build.getId() + "&DELETE=true";
        // Navigation to the delete URL, which carries DELETE=true, happens only when confirmDelete
        // returns true.
        deleteAction.setOnClick("if (confirmDelete(this)) { document.location.href='" + deleteURL + "'; };");
        actions.put("delete", deleteAction);

        return actions;
    }

}
