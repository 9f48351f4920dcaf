/*
 * Builds the fixed action menu for an agile version scope: planner, cardboard, statistics,
 * details, bubble chart, release notes, an optional coverage browser and traceability, in that
 * insertion order.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AgileVersionScopeActionMenuBuilder extends AbstractActionMenuBuilder<TrackerItemDto> {

    @Autowired
    private LicenseCode licenseCode;

    @Override
    protected Map<String, ActionItem> doBuild(final HttpServletRequest request, final UserDto user,
            TrackerItemDto subject)
            throws Exception {
        Map<String, ActionItem> actions = new LinkedHashMap<>();

        ActionItem plannerAction = VersionMenuUtils.buildPlannerAction(request, subject);
        // The "append-selection-id" class is added to the planner and cardboard actions only; the
        // other entries go in without it.
        plannerAction.appendCssClass("append-selection-id");
        actions.put("planner", plannerAction);

        ActionItem cardboardAction = VersionMenuUtils.buildCardboardAction(request, subject);
        cardboardAction.appendCssClass("append-selection-id");
        actions.put("cardboard", cardboardAction);

        actions.put("versionStats", VersionMenuUtils.buildVersionStatsAction(request, subject));

        // Details links to the item page built from the context path and the subject's id, e.g.
        // "/cb/item/42" for context "/cb" and id 42.
        ActionItem details = new ActionItem("planner.properties.label", request.getContextPath() + "/item/" + subject.getId());
        actions.put("details", details.appendCssClass("detailsActionIcon"));

        actions.put("bubbleChart", VersionMenuUtils.buildBubbleChartAction(request, subject));
        actions.put("releaseNotes", VersionMenuUtils.buildReleaseNotesAction(request, subject));

        // The coverage browser is added only when the "TM" license feature is enabled, and the
        // helper puts it straight into the map, so it sits before traceability.
        if (licenseCode.isEnabled("TM")) {
            VersionMenuUtils.addCoverageBrowserAction(request, subject, actions);
        }
        actions.put("traceability", VersionMenuUtils.buildTraceabilityAction(request, subject));

        return actions;
    }

}
