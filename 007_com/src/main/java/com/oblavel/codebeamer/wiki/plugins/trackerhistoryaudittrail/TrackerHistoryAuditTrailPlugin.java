/*
 * Builds the HTML for a wiki plugin that shows the configuration history of trackers in a project.
 * populateContext finds the project and reads the plugin parameters. It then chooses the trackers:
 * either the ids given explicitly, or every Category and Tracker kind tracker of the project,
 * optionally filtered by type. It looks up the optional start and end baselines and passes
 * everything to TrackerHistoryAuditService as one parameters object. The result is placed on the
 * servlet request, a JSP is rendered, and its trimmed output goes into the Velocity context as
 * "content"; failures put a localized message there instead.
 */
package com.oblavel.codebeamer.wiki.plugins.trackerhistoryaudittrail;

import com.calsanix.jspwiki.plugin.PluginException;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerStatsDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerListComparator.SortingType;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.velocitytool.UserPhotoTool;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.plugins.base.AutoWiringCodeBeamerPlugin;
import com.oblavel.codebeamer.wiki.plugins.util.WikiPluginUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;

@Component
public class TrackerHistoryAuditTrailPlugin extends AutoWiringCodeBeamerPlugin {
    /**
     * populateContext sets the project, data, user, baselines, export flag and pluginId as request
     * attributes before rendering this page.
     */
    private static final String TRACKER_CONFIGURATION_HISTORY_JSP = "/wikispace/trackerconfigurationhistory/tracker-configuration-history.jsp";

    @Autowired
    private TrackerManager trackerManager;

    @Autowired
    private ArtifactManager artifactManager;

    @Autowired
    private TrackerHistoryAuditService trackerHistoryAuditService;

    @Override
    protected String getTemplateFilename() {
        return "tracker-configuration-history-plugin.vm";
    }

    /**
     * Splits on commas and keeps only the tokens that Common.tryToCreateInteger turns into a
     * non-null Integer, in their original order and with duplicates kept; for example "12,abc,15"
     * gives [12, 15]. A null or empty parameter gives an empty list, which populateContext reads
     * as "no explicit trackers".
     */
    private List<Integer> getTrackerIdsFromParameter(String trackerIdsParameter) {
        List<Integer> trackerIds = new ArrayList<Integer>();
        if (StringUtils.isNotEmpty(trackerIdsParameter)) {
            if (trackerIdsParameter.contains(",")) {
                String[] trackerIdTokens = trackerIdsParameter.split(",");
                for (String trackerIdToken : trackerIdTokens) {

                    Integer trackerId = Common.tryToCreateInteger(trackerIdToken);
                    if (trackerId != null) {
                        trackerIds.add(trackerId);
                    }
                }
            } else {
                Integer trackerId = Common.tryToCreateInteger(trackerIdsParameter);
                if (trackerId != null) {
                    trackerIds.add(trackerId);
                }
            }
        }

        return trackerIds;
    }

    /**
     * groupByProject is fixed to false, so the manager's list is returned unchanged. visible=true
     * passes null as the hidden-tracker argument and visible=false passes Boolean.TRUE.
     */
    private List<TrackerStatsDto> findTrackerStats(final UserDto user, final ProjectDto project, final Boolean visible, final Set<TrackerTypeDto.Kind> kind) {
        List<TrackerStatsDto> result;
        boolean groupByProject = false;
        boolean includeAssignedTo = true;
        boolean includeSubscribers = includeAssignedTo;
        Boolean showhiddenTrackers = visible ? null : Boolean.TRUE;

        List<TrackerStatsDto> data = trackerManager.getTrackerItemStatsByTracker(user, true, project, null, groupByProject, includeAssignedTo, includeSubscribers, kind, showhiddenTrackers, true);
        if (groupByProject) {
            if (data != null && data.size() == 1) {
                result = PersistenceUtils.createList(data.get(0));
            } else {
                result = null;
            }
        } else {
            result = data;
        }
        return result;
    }

    /**
     * Returns TrackerDto objects, not ids. Guava's Lists.transform gives a lazy view, so
     * getTracker runs each time an element is read rather than once.
     */
    private List<TrackerDto> getTrackerIdsForProject(ProjectDto project, UserDto user, String typesParameter, boolean visible) {
        List<TrackerStatsDto> trackers = findTrackerStats(user, project, visible, EnumSet.of(TrackerTypeDto.Kind.Category, TrackerTypeDto.Kind.Tracker));
        if (StringUtils.isNotBlank(typesParameter)) {
            // Iterables.filter is lazy; copying into a new list runs the predicate once per
            // tracker and leaves a list that can be indexed.
            trackers = Lists.newArrayList(Iterables.filter(trackers, getTrackerTypePredicate(typesParameter)));
        }
        return Lists.transform(trackers, new Function<TrackerStatsDto, TrackerDto>() {
            @Override
            public TrackerDto apply(TrackerStatsDto tracker) {
                return tracker.getTracker();
            }
        });
    }

    /**
     * A tracker matches when any comma-separated token equals, ignoring case, its raw type name,
     * the "tracker.type.<name>" message, or the ".plural" message. The raw name is checked first,
     * so a match there skips the message lookups. Tokens are not trimmed, so in "Bug, Task" the
     * second token keeps its leading space. Messages come from the JVM default locale, not the
     * request locale, and per Spring's MessageSource contract a missing key makes getMessage
     * throw.
     */
    private Predicate<TrackerStatsDto> getTrackerTypePredicate(final String typesParameter) {
        final List<String> types = Arrays.asList(typesParameter.split(","));
        final MessageSource messageSource = ControllerUtils.getMessageSource(wikiContext.getHttpRequest());
        final Locale locale = Locale.getDefault();

        return new Predicate<TrackerStatsDto>() {
            @Override
            public boolean apply(TrackerStatsDto tracker) {
                // A tracker without stats, tracker or type never matches and is dropped from the
                // list.
                if (tracker != null && tracker.getTracker() != null && tracker.getTracker().getType() != null) {
                    for (String type : types) {
                        String typeName = tracker.getTracker().getType().getName();
                        if (type.equalsIgnoreCase(typeName)) {
                            return true;
                        }
                        String typeNameOnUI = messageSource.getMessage(
                                "tracker.type." + typeName,
                                null, locale);
                        if (type.equalsIgnoreCase(typeNameOnUI)) {
                            return true;
                        }

                        String typeNameUIPlural = messageSource.getMessage(
                                "tracker.type." + typeName + ".plural",
                                null, locale);
                        if (type.equalsIgnoreCase(typeNameUIPlural)) {
                            return true;
                        }
                    }

                    return false;
                }
                return false;
            }
        };
    }

    @Override
    protected void populateContext(VelocityContext velocityContext, Map params) throws PluginException {
        // Export mode is only known for a CodeBeamerWikiContext; any other context counts as not
        // exporting.
        boolean isExportMode = (wikiContext instanceof CodeBeamerWikiContext) ? ((CodeBeamerWikiContext) wikiContext).isExportMode() : false;

        // A null project skips all of the work below and only sets the "project is missing"
        // message.
        ProjectDto project = discoverProject(params, wikiContext, true);
        if (project != null) {
            UserDto user = getUser();
            String trackerIdsParameter = WikiPluginUtils.getParameter(params, "trackerId");
            List<Integer> trackerIds = getTrackerIdsFromParameter(trackerIdsParameter);
            String typesParameter = WikiPluginUtils.getParameter(params, "types");
            String sortingParameter = WikiPluginUtils.getParameter(params, "sorting");
            SortingType trackerListSorting = SortingType.name;
            // Boolean.parseBoolean yields true only for "true" in any case; an absent parameter
            // (null) or any other text gives false.
            boolean showFieldChanges = Boolean.parseBoolean(WikiPluginUtils.getParameter(params, "showFieldChanges"));
            boolean showWorkflowChanges = Boolean.parseBoolean(WikiPluginUtils.getParameter(params, "showWorkflowChanges"));
            boolean showTransitionDiagrams = Boolean.parseBoolean(WikiPluginUtils.getParameter(params, "showTransitionDiagrams"));
            boolean showHiddenTrackers = Boolean.parseBoolean(WikiPluginUtils.getParameter(params, "showHiddenTrackers"));
            boolean showBaselineEntries = Boolean.parseBoolean(WikiPluginUtils.getParameter(params, "showBaselineEntries"));
            boolean showPermissions = Boolean.parseBoolean(WikiPluginUtils.getParameter(params, "showPermissions"));
            // A missing or non-numeric baseline parameter gives null, and then that baseline is
            // not looked up.
            Integer startBaselineId = Common.tryToCreateInteger(
                    WikiPluginUtils.getParameter(params, "startBaseline"));
            Integer endBaselineId = Common.tryToCreateInteger(
                    WikiPluginUtils.getParameter(params, "endBaseline"));

            List<TrackerDto> trackers = new ArrayList<TrackerDto>();
            // Explicit ids take precedence. If none of them come back from findById, the
            // permission message is set and the list stays empty.
            if (CollectionUtils.isNotEmpty(trackerIds)) {
                trackers = trackerManager.findById(user, trackerIds);
                if (CollectionUtils.isEmpty(trackers)) {
                    setErrorMessageInContext(velocityContext, "permissionIsMissingMessage",
                            "plugin.permission.is.missing.label");
                }
            }

            // The project-wide fallback runs only when no id could be parsed. For example,
            // trackerId="abc" falls back to all trackers of the project, but trackerId="99" with
            // no visible result does not.
            if (CollectionUtils.isEmpty(trackers) && CollectionUtils.isEmpty(trackerIds)) {
                trackers = getTrackerIdsForProject(project, user, typesParameter, showHiddenTrackers);
            }

            // valueOf requires an exact constant name, including case; any other value keeps the
            // default SortingType.name.
            if (StringUtils.isNotBlank(sortingParameter)) {
                try {
                    trackerListSorting = SortingType.valueOf(sortingParameter);
                } catch (IllegalArgumentException e) {
                    // Do nothing
                }
            }

            ArtifactDto start = null;
            ArtifactDto end = null;
            if (startBaselineId != null) {
                start = artifactManager.findById(user, startBaselineId);
            }
            if (endBaselineId != null) {
                end = artifactManager.findById(user, endBaselineId);
            }

            HttpServletRequest request = wikiContext.getHttpRequest();

            // The arguments are positional: showPermissionChanges is passed as false, and
            // isExportMode fills the includeTransitionDiagrams slot.
            TrackerHistoryAuditTrailPluginParameters parameters = new TrackerHistoryAuditTrailPluginParameters(
                    request, project, user, trackers, showFieldChanges,
                    showWorkflowChanges, showTransitionDiagrams, showHiddenTrackers, showBaselineEntries,
                    showPermissions, false, start, end, isExportMode, trackerListSorting);

            // If access is denied, data stays null and the JSP is still rendered, with the
            // permission message set in the context.
            Map<TrackerDto, TrackerHistoryAuditData> data = null;
            try {
                data = trackerHistoryAuditService
                        .getTrackerHistoryAuditData(parameters);
            } catch (TrackerHistoryAuditAccessException e) {
                // This uses the same context key as the tracker lookup failure above, so when both
                // happen this message replaces the earlier one.
                setErrorMessageInContext(velocityContext, "permissionIsMissingMessage",
                        "tracker.configuration.history.missing.permissions.label");
            }

            // The attributes must be set before renderJSP, because the page is rendered against
            // this same request.
            request.setAttribute("project", project);
            request.setAttribute("data", data);
            request.setAttribute("user", user);
            request.setAttribute("userPhotoTool", new UserPhotoTool(request));
            request.setAttribute("startBaseline", start);
            request.setAttribute("endBaseline", end);
            request.setAttribute("isExportMode", isExportMode);
            // A new random UUID on every call, so separate renders get different pluginId values.
            request.setAttribute("pluginId", UUID.randomUUID().toString());

            // trimToEmpty also turns a null render result into "".
            String content = StringUtils.trimToEmpty(ControllerUtils.renderJSP(request, TRACKER_CONFIGURATION_HISTORY_JSP));
            velocityContext.put("content", content);
        } else {
            setErrorMessageInContext(velocityContext, "projectIsMissingMessage",
                    "tracker.configuration.history.plugin.project.is.missing.label");
        }

    }

    /**
     * Resolves messageKey in the request's locale and stores the text under messageName, replacing
     * any value already there.
     */
    private void setErrorMessageInContext(VelocityContext velocityContext,
            String messageName, String messageKey) {
        MessageSource messageSource = ControllerUtils.getMessageSource(wikiContext.getHttpRequest());
        Locale locale = ControllerUtils.getLocale(wikiContext.getHttpRequest());
        String message = messageSource.getMessage(messageKey, null, locale);
        velocityContext.put(messageName, message);
    }
}
