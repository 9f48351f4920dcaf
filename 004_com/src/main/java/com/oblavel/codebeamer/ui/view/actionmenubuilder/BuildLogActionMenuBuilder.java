/*
 * Builds the context menu of a build log: a "view log" entry that opens the log's messages, plus
 * the run and customize entries taken from the menu of the build the log belongs to.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.persistence.dto.BuildLogDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class BuildLogActionMenuBuilder extends AbstractActionMenuBuilder {

    /**
     * Injected builder for a build's own menu; it must be set before doBuild receives a log that
     * has a build.
     */
    private BuildsListContextPageActionMenuBuilder buildsListContextPageActionMenuBuilder;

    @Override
    public Map doBuild(HttpServletRequest request, UserDto user, Object subject) throws Exception {
        String contextPath = request.getContextPath();
        BuildLogDto buildLog = (BuildLogDto) subject;
        // A null log yields an empty map; otherwise viewLog is inserted first, so it leads the
        // menu.
        Map actions = new LinkedHashMap();
        if (buildLog != null) {
            // "view build log" action - view the messages of the build log
            String buildLogLink = contextPath + "/proj/build/showMessages.do?log_id=" + buildLog.getId();
            String buildLogLinkOnclick = "launch_url('" + buildLogLink + "');return false;";

            ActionItem viewLogAction = new ActionItem("build.log.details.label", "#");
            viewLogAction.setToolTip("build.log.details.tooltip");
            viewLogAction.setOnClick(buildLogLinkOnclick);
            actions.put("viewLog", viewLogAction);

            if( buildLog.getBuild() != null ) {
                // The build's full menu is built, and only its run and customizeBuild entries are
                // requested from it. Run exists only for enabled builds, so it may be absent.
                Map buildActions = buildsListContextPageActionMenuBuilder.build(request, user, buildLog.getBuild() );
                addFewActions( actions, buildActions, new String[] { "run", "customizeBuild"} );
            }
        }

        return actions;
    }

    public void setBuildsListContextPageActionMenuBuilder(BuildsListContextPageActionMenuBuilder buildsListContextPageActionMenuBuilder) {
        this.buildsListContextPageActionMenuBuilder = buildsListContextPageActionMenuBuilder;
    }
}
