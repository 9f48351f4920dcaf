/*
 * Builds the view-switching menu on a tracker item's detail page: a jump into the document view,
 * the table view, the traceability browser and the cardboard. The subject must be a
 * TrackerItemRevisionDto, or the cast throws ClassCastException. The code relies on
 * trackerViewManager, createAndAddActionItem and addTableView from TrackerViewsActionMenuBuilder.
 * trackerItemActionsMenuBuilder must be set through its setter before doBuild reaches the
 * traceability step, or that call throws NullPointerException.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.controller.support.PlannerSupport;
import com.oblavel.codebeamer.controller.support.traceability.TraceabilityUISupport;
import com.oblavel.codebeamer.manager.TrackerViewManager;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.utils.Common;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;

public class TrackerItemDetailsActionMenuBuilder extends TrackerViewsActionMenuBuilder {

    /**
     * Not autowired; it is supplied only through setTrackerItemActionsMenuBuilder.
     */
    private TrackerItemActionsMenuBuilder trackerItemActionsMenuBuilder;

    @Autowired
    private PlannerSupport plannerSupport;

    @Override
    public Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, Object subject) throws Exception {
        Map<String, ActionItem> actions = new LinkedHashMap(2);
        TrackerItemRevisionDto revision = (TrackerItemRevisionDto) subject;
        TrackerItemDto item = revision.getDto();
        TrackerDto tracker = item.getTracker();
        // Document view entries are added only when the tracker has a document view.
        if (trackerViewManager.hasDocumentView(user, tracker.getId(), TrackerViewDto.TRACKER_VIEW_TYPE)) {
			TrackerViewDto defaultDocumentView = TrackerViewManager.createPredefinedTrackerView(user, tracker, TrackerViewManager.ATV_DOCUMENT_VIEW, request);
            // The baseline id comes from the revision's baseline, if any. The branch id is
            // converted from the "branchId" request parameter by Common.tryToCreateInteger.
            Integer baselineId = revision != null && revision.getBaseline() != null ? revision.getBaseline().getId() : null;
            Integer branchId = Common.tryToCreateInteger(request.getParameter("branchId"));
            createAndAddActionItem(actions, request, tracker, defaultDocumentView, "showDocumentView", TrackerViewManager.DEFAULT_DOCUMENT_VIEW.getName(), baselineId, branchId);
            // Turns the entry into a jump to this item. The extended entry is rewritten only if
            // createAndAddActionItem added it, since addSelectedItemId skips missing keys.
            addSelectedItemId("showDocumentView", actions, item);
            if (tracker.getType().isDocEditView()) {
				addSelectedItemId("showDocumentViewExtended", actions, item);
            }
        }

		addTableView(actions, request, revision.getBaseline(), tracker);

        if (!TraceabilityUISupport.EXCLUDE_PREVIOUS_LEVEL_TYPES.contains(tracker.getType())) {
            ActionItem traceabilityBrowser = trackerItemActionsMenuBuilder
                    .createTraceabilityBrowserActionItem(request, request.getContextPath(), item);
            actions.put("viewTraceabilityBrowser", traceabilityBrowser);
        }

		// The cardboard is offered only for trackers that are not version categories, only for the
		// current version, and only where the planner supports the tracker.
		if (!item.getTracker().isVersionCategory() && revision.getBaseline() == null && plannerSupport.isSupportedOnPlanner(item.getTracker())) {
            ActionItem cardboardAction = TrackerListContextActionMenuBuilder.createCardboardAction(request, item.getTracker());
            // Appends a "#!select=<id>" fragment to the cardboard URL, for example "#!select=1234"
            // for item 1234.
            cardboardAction.setUrl(cardboardAction.getUrl() + "#!select=" + item.getId());
            actions.put("showCardboardView", cardboardAction);
        }

        return actions;
    }

    /**
     * Appends "&selectedItemId=<id>", so the existing URL must already have a query. The old label
     * moves into the label parameters and the label becomes "cb.jumpTo". For example, the label
     * "Document" becomes the parameter ["Document"]. getLabel is read before setLabel, so the
     * order of these steps matters.
     */
    private void addSelectedItemId(String key, Map<String, ActionItem> actions, TrackerItemDto item) {
        ActionItem actionItem = actions.get(key);
        if (actionItem != null) {
            actionItem.setUrl(actionItem.getUrl() + "&selectedItemId=" + item.getId());
            actionItem.setLabelParams(Arrays.asList(new String[]{actionItem.getLabel()}));
            actionItem.setLabel("cb.jumpTo");
        }
    }

    public void setTrackerItemActionsMenuBuilder(TrackerItemActionsMenuBuilder trackerItemActionsMenuBuilder) {
        this.trackerItemActionsMenuBuilder = trackerItemActionsMenuBuilder;
    }
}
