/*
 * Feeds a cardboard from the items of one tracker, optionally narrowed by a saved tracker view.
 * The optional viewId, set through setViewId, changes both which items getIssues loads and the
 * base URL, which is also put into the model as "baseUrl". It also supplies the tracker menu
 * subject and the list of swimlane grouping choices.
 */
package com.oblavel.codebeamer.controller.agile;

import com.oblavel.codebeamer.controller.support.CardboardSupport;
import com.oblavel.codebeamer.controller.support.PlannerSupport;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerViewManager;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.servlet.bugs.TrackerMenuData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.tuple.Pair;

public class TrackerCardboardModelPopulator extends AbstractCardboardModelPopulator<TrackerDto> {

    public static final String TYPE = "tracker";
    /**
     * Null means no view filter; it must be set before getIssues or getBaseUrl is called to affect
     * them.
     */
    private Integer viewId;

    protected TrackerCardboardModelPopulator(TrackerDto subject, UserDto user, CardboardSupport cardboardSupport,
            PlannerSupport plannerSupport) {
        super(subject, user, cardboardSupport, plannerSupport);
    }

    @Override
    protected void addSpecificAttributes(Map model) throws Exception {
        model.put("baseUrl", getBaseUrl());
    }

    @Override
    public List<TrackerItemDto> getIssues() throws Exception {
        if (viewId != null) {
            // The view is loaded by id for the current user, and the tracker's items are found
            // through it.
            TrackerViewDto view = TrackerViewManager.getInstance().findById(user, viewId);
            return TrackerItemManager.getInstance().findByTrackerAndView(user, subject, view);
        } else {
            // Without a view, all items of the tracker are fetched using a one-element list of
            // tracker ids.
            return TrackerItemManager.getInstance().findByTracker(user, Collections.singletonList(subject.getId()), null);
        }
    }

    @Override
    public TrackerDto getTracker() {
        return subject;
    }

    @Override
    public String getBaseUrl() {
        // Example: tracker 5 with view 7 gives
        // /cardboard/trackerCardboard.spr?tracker_id=5&view_id=7; without a view the view_id part
        // is left off.
        return "/cardboard/trackerCardboard.spr?tracker_id=" + subject.getId() + (viewId == null ? "" : "&view_id=" + viewId);
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public Object getMenuSubject() {
        // The tracker is wrapped as menu data, with the other two arguments left null.
        return new TrackerMenuData(getSubject(), null, null);
    }

    protected Integer getViewId() {
        return viewId;
    }

    protected void setViewId(Integer viewId) {
        this.viewId = viewId;
    }

    @Override
    public Map<String, Object> getSwimlaneOptions(HttpServletRequest request) {
        // Pairs of grouping key and localized label in display order; the first pair has a null
        // key meaning no grouping, and the rest use SwimlanesBy enum names as keys.
        List<Pair<String, String>> fields = new ArrayList<Pair<String, String>>();
        SimpleMessageResolver resolver = SimpleMessageResolver.getInstance(request);
        fields.add(Pair.of(null, resolver.getMessage("cardboard.no.grouping.label")));
        fields.add(Pair.of(CardboardSupport.SwimlanesBy.assignee.name(), resolver.getMessage("cardboard.field.assign.by.member.label")));
        fields.add(Pair.of(CardboardSupport.SwimlanesBy.team.name(), resolver.getMessage("cardboard.field.assign.by.team.label")));
        fields.add(Pair.of(CardboardSupport.SwimlanesBy.release.name(), resolver.getMessage("tracker.field.Target Version.label")));
        fields.add(Pair.of(CardboardSupport.SwimlanesBy.modifiedAt.name(), resolver.getMessage("tracker.field.Modified at.label")));
        fields.add(Pair.of(CardboardSupport.SwimlanesBy.submittedAt.name(), resolver.getMessage("tracker.field.Submitted at.label")));
        fields.add(Pair.of(CardboardSupport.SwimlanesBy.escalationDate.name(), resolver.getMessage("cardboard.field.Escalation Date.label")));
        // The list is returned under the single key "groupingFields".
        return Collections.singletonMap("groupingFields", fields);
    }

}
