/*
 * Builds links from a tracker to its related test management trackers. Three layout fields are
 * each resolved to the trackers they reference, under key prefixes "configuration", "release" and
 * "testCase": the platform label field, the field named "choiceList[0]" and the field named
 * "tableColumn[0,0]". A TESTSET tracker also gets the TESTRUN trackers that refer to it, found
 * through an incoming-reference search. A TESTRUN tracker gets the trackers referenced by its
 * subject field. Each entry links to the tracker's URL, is labelled with the project name and the
 * localized tracker name, and opens in the user's configured window target.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.controller.usersettings.UserSettingSupport;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dto.BasicLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.Predicate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Adds actions to navigate among the related trackers of the Test Management plugin
 */
@Component
public class RelatedTestManagementTrackersActionMenuBuilder extends AbstractActionMenuBuilder<TrackerDto> {
    /**
     * Used both for outgoing references of a field and for trackers referencing the subject.
     */
    @Autowired
    private TrackerManager trackerManager;

    @Override
    protected Map<String, ActionItem> doBuild(final HttpServletRequest request, final UserDto user, final TrackerDto subject) throws Exception {
        // This is a plain HashMap, so entry order is not insertion order. Keys are the prefix plus
        // the tracker name, so trackers with the same name under the same prefix, such as ones in
        // different projects, collapse into one entry and the last one wins.
        final Map<String, ActionItem> actions = new HashMap<String, ActionItem>();
        final SimpleMessageResolver messageResolver = SimpleMessageResolver.getInstance(request);

        final TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
        // The layout is looked up by the subject's id. A field lookup below that yields null is
        // skipped by addTrackersReferencedThroughField.
        final BasicLayoutDto layout = fieldHandler.getBasicLayout(subject.getId());

        // Configurations: name is well known
        final TrackerLayoutLabelDto possibleConfigurationsField = layout.getField(TrackerItemFieldHandler.PLATFORM_LABEL_ID);
        addTrackersReferencedThroughField(request, user, actions, possibleConfigurationsField, "configuration", messageResolver);

        // Releases: find the field by name
        final TrackerLayoutLabelDto possibleReleasesField = layout.getFieldByName("choiceList[0]");
        addTrackersReferencedThroughField(request, user, actions, possibleReleasesField, "release", messageResolver);

        // Test run items: find the field by name
        final TrackerLayoutLabelDto testCasesField = layout.getFieldByName("tableColumn[0,0]");
        addTrackersReferencedThroughField(request, user, actions, testCasesField, "testCase", messageResolver);

        // Test Set related tracker soft-links
        if (subject.isA(TrackerTypeDto.TESTSET)) {
            final Collection<TrackerDto> testRunTrackers = findReferencingTestRunTrackers(user, subject);
            addTrackerActions(request, actions, messageResolver, testRunTrackers, "testRun");
        // Test Run related tracker soft-links
        } else if (subject.isA(TrackerTypeDto.TESTRUN)) {
            final TrackerLayoutLabelDto testRunsField = layout.getField(TrackerItemFieldHandler.SUBJECT_LABEL_ID);
            addTrackersReferencedThroughField(request, user, actions, testRunsField, "testSet", messageResolver);
        }

        return actions;
    }

    /**
     * Asks for trackers that reference the subject, using the Invisible and Testruns filters and a
     * predicate that accepts only layout fields with id 17. The result maps keys to tracker lists,
     * which are flattened here, keeping only trackers that are TESTRUN. An empty result gives an
     * empty list, never null.
     */
    private Collection<TrackerDto> findReferencingTestRunTrackers(final UserDto user, final TrackerDto subject) {
        final Map<String, List<TrackerDto>> referencingTrackers = trackerManager.findReferencingTrackers(user, Collections.singletonList(subject.getId()),
                EnumSet.of(TrackerManager.SpecialTrackerFilter.Invisible, TrackerManager.SpecialTrackerFilter.Testruns),
                false, new Predicate() {
            @Override
            public boolean evaluate(Object object) {
                // The predicate receives plain Objects, so anything that is not a layout field is
                // rejected before the cast.
                if (!(object instanceof TrackerLayoutLabelDto)) {
                    return false;
                }
                final TrackerLayoutLabelDto field = (TrackerLayoutLabelDto) object;
                return field.getId().equals(17); // Soft Link
            }
        });
        final Collection<TrackerDto> testRunTrackers = new ArrayList<TrackerDto>();
        if (!referencingTrackers.isEmpty()) {
            for (Collection<TrackerDto> trackers : referencingTrackers.values()) {
                for (TrackerDto tracker : trackers) {
                    if (tracker.isA(TrackerTypeDto.TESTRUN)) {
                        testRunTrackers.add(tracker);
                    }
                }
            }
        }
        return testRunTrackers;
    }

    private void addTrackersReferencedThroughField(HttpServletRequest request, UserDto user, Map<String, ActionItem> actions, TrackerLayoutLabelDto field,
                                                   String keyPrefix, SimpleMessageResolver messageResolver) {
        if (field != null) {
            // A null field adds nothing. Otherwise every tracker the field points to becomes an
            // entry under keyPrefix.
            final Collection<TrackerDto> trackers = trackerManager.getOutgoingReferencedTrackers(user, field);
            addTrackerActions(request, actions, messageResolver, trackers, keyPrefix);
        }
    }

    private void addTrackerActions(HttpServletRequest request, Map<String, ActionItem> actions, SimpleMessageResolver messageResolver, Collection<TrackerDto> trackers, String keyPrefix) {
        // The window target comes from the request's current user, not from the user passed to
        // doBuild.
        final UserDto user = ControllerUtils.getCurrentUser(request);
        String newWindowTarget = UserSettingSupport.getNewBrowserWindowTarget(user);
        for (TrackerDto tracker : trackers) {
            final String url = request.getContextPath() + tracker.getUrlLink();
            // For example, project "Demo" and tracker "Tests" give "Demo » " followed by the
            // message for "tracker.Tests.label". When no message exists, the name itself is used,
            // giving "Demo » Tests".
            final String trackerName = tracker.getProject().getName() + " \u00bb " + messageResolver.getMessage("tracker."+tracker.getName()+".label",  null, tracker.getName());
            final ActionItem actionItem = new ActionItem(trackerName, url);
            actionItem.addAttribute("target", newWindowTarget);
            // For example, prefix "testRun" and tracker "Tests" give the key "testRunTests".
            actions.put(keyPrefix + tracker.getName(), actionItem);
        }
    }

}
