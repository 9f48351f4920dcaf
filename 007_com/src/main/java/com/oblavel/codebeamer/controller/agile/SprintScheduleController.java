/*
 * Creates sprint items under a top-level release, either a full schedule at once or one more
 * sprint after the existing ones. Both endpoints load the release as the current user, require it
 * to have no parent, and need its start date, end date and a numeric "Sprint Length" field, read
 * by name through the field handler. Each sprint is a new item in the release's tracker, with the
 * release as parent and a name made of the release name plus an index, created through the tracker
 * item manager. Results are JSON maps with a success flag and, for most failures, a localized
 * message.
 */
package com.oblavel.codebeamer.controller.agile;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Controller for Sprint schedule generation
 */
@Controller
public class SprintScheduleController {

    private static final Logger logger = Logger.getLogger(SprintScheduleController.class);

    /**
     * The sprint length is read only from the release field with this display name.
     */
    private static final String SPRINT_LENGTH_FIELD_NAME = "Sprint Length";

    @Autowired
    private TrackerItemManager trackerItemManager;

    /**
     * @param request
     *            the HttpServletRequest
     * @param releaseId
     *            the selected Release Id
     * @return a JSON boolean for success/failure, and possibly an error message
     */
    @RequestMapping(value = "/ajax/agile/generateReleaseSchedule.spr", method = RequestMethod.POST)
    @ResponseView
    public Map<String, Object> generateSprints(final HttpServletRequest request, @RequestParam("task_id") final Integer releaseId)
            throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
        final UserDto user = ControllerUtils.getCurrentUser(request);
        final SimpleMessageResolver resolver = SimpleMessageResolver.getInstance(request);

        Map<String, Object> result = new HashMap<>();

        // A missing release, or one that has a parent and so is itself a sprint, gets a bare
        // failure with no message.
        final TrackerItemDto release = trackerItemManager.findById(user, releaseId);
        if (release == null || release.getParent() != null) {
            return Collections.singletonMap("success", Boolean.FALSE);
        }

        // Refuses to generate when the release already has children, so a full schedule is only
        // laid out on an empty release.
        if (CollectionUtils.isNotEmpty(release.getChildren())) {
            result.put("success", Boolean.FALSE);
            result.put("message", resolver.getMessage("planner.sprint.generate.not.empty.error", null, "The release already has some sprints"));
            return result;
        }

        final Date startDate = release.getStartDate();
        final Date endDate = release.getEndDate();
        // Read before the checks, so it may still be null here; it is only unboxed after
        // checkAllDateParamsSet has confirmed it is set.
        final Integer sprintLength = getSprintLength(user, release);

        boolean allDateParamsSet = checkAllDateParamsSet(user, release);

        if (!allDateParamsSet) {
            result.put("success", Boolean.FALSE);
            result.put("message", resolver.getMessage("planner.sprint.generate.date.fields.not.set.error", null,
                    "One of the required fields (Start Date, End Date and Sprint Length) is not set"));
            return result;
        }

        // Whole days between start and end as counted by Joda-Time.
        final int releaseLength = Days.daysBetween(new DateTime(startDate), new DateTime(endDate)).getDays();

        if (releaseLength < sprintLength) {
            result.put("success", Boolean.FALSE);
            result.put("message", resolver.getMessage("planner.sprint.generate.release.duration.short.error", null,
                    "The release duration is shorter than the specified sprint length"));
            return result;
        }

        final List<TrackerItemDto> sprints = new ArrayList<>();

        // Integer division drops the remainder: a 30-day release with 14-day sprints gets 2
        // sprints covering days 0-13 and 14-27, and the last 2 days stay unscheduled.
        final int numberOfSprints = releaseLength / sprintLength;
        Date nextStartDate = startDate;

        for (int i = 1; i <= numberOfSprints; i++) {
            // Each sprint ends sprintLength - 1 days after its start, moved to 23:59:59 on that
            // day, so with length 14 a sprint starting on day 0 ends late on day 13 and the next
            // one starts on day 14.
            Date nextEndDate = DateUtils.addDays(nextStartDate, sprintLength - 1);
            nextEndDate = DateUtils.setHours(nextEndDate, 23);
            nextEndDate = DateUtils.setMinutes(nextEndDate, 59);
            nextEndDate = DateUtils.setSeconds(nextEndDate, 59);

            // Names count from 1, so a release named "R" yields "R.1", "R.2" and so on.
            final String name = generateSprintName(release, i);

            TrackerItemDto sprint = generateSprint(request, user, release, nextStartDate, nextEndDate, name);
            sprints.add(sprint);

            nextStartDate = DateUtils.addDays(nextStartDate, sprintLength);
        }

        logger.info(String.format("created %d sprints with length %d", sprints.size(), sprintLength));

        // The mutable result map is used only for failures; success returns an immutable
        // single-entry map.
        return Collections.singletonMap("success", Boolean.TRUE);
    }

    /**
     *  @param request
     *            the HttpServletRequest
     * @param releaseId
     *            the selected Release Id
     */
    @RequestMapping(value = "/ajax/agile/generateNextSprint.spr", method = RequestMethod.POST)
    @ResponseView
    public Map<String, Object> createNextSprint(final HttpServletRequest request, @RequestParam("task_id") final Integer releaseId)
            throws AccessRightsException, ChangeVetoedException, TimeoutException {
        final UserDto user = ControllerUtils.getCurrentUser(request);
        final SimpleMessageResolver resolver = SimpleMessageResolver.getInstance(request);

        Map<String, Object> result = new HashMap<>();

        // Same top-level check as generateSprints, but here a release that already has sprints is
        // allowed.
        final TrackerItemDto release = trackerItemManager.findById(user, releaseId);
        if (release == null || release.getParent() != null) {
            return Collections.singletonMap("success", Boolean.FALSE);
        }

        boolean allDateParamsSet = checkAllDateParamsSet(user, release);

        if (!allDateParamsSet) {
            result.put("success", Boolean.FALSE);
            result.put("message", resolver.getMessage("planner.sprint.generate.date.fields.not.set.error", null,
                    "One of the required fields (Start Date, End Date and Sprint Length) is not set or the fields are not configured properly"));
            return result;
        }

        Date startDate = null;

        // With no children, the new sprint starts on the release start date; otherwise it starts
        // the day after the end date of the first entry in the child list.
        final List<TrackerItemDto> sprints = release.getChildren();
        if (CollectionUtils.isEmpty(sprints)) {
            startDate = release.getStartDate();
        } else {
            TrackerItemDto lastSprint = sprints.get(0);
            // Reloaded through the manager so that its current end date is read.
            lastSprint = trackerItemManager.findById(user, lastSprint.getId());

            // Without that end date the next start cannot be computed, so the call fails and the
            // message names the sprint.
            if (lastSprint.getEndDate() == null) {
                result.put("success", Boolean.FALSE);
                result.put("message", resolver.getMessage("planner.sprint.generate.last.sprint.has.no.date.error", new Object[] {lastSprint.getName()}, "The current last sprint (" + lastSprint.getName() + ") has no End Date set"));
                return result;
            }

            startDate = DateUtils.addDays(lastSprint.getEndDate(), 1);
        }

        // Unboxing is safe here because checkAllDateParamsSet has already confirmed the length is
        // present.
        final int sprintLength = getSprintLength(user, release);

        // The end is startDate plus sprintLength days, keeping the start's time of day; a start on
        // day 20 with length 14 ends on day 34.
        final Date endDate = DateUtils.addDays(startDate, sprintLength);
        // The index is the child count plus one, or 1 when the release has no child list; with
        // three sprints the new one is named "R.4".
        final String name = generateSprintName(release, (release.getChildren() == null ? 1 : release.getChildren().size() + 1));

        generateSprint(request, user, release, startDate, endDate, name);

        return Collections.singletonMap("success", Boolean.TRUE);
    }

    /**
     * True only when start date, end date and sprint length are all present, and the length counts
     * as present only when its value is numeric.
     */
    protected boolean checkAllDateParamsSet(final UserDto user, final TrackerItemDto release) {
        boolean allDateParamsSet = true;

        if (release.getStartDate() == null || release.getEndDate() == null || getSprintLength(user, release) == null) {
            allDateParamsSet = false;
        }

        return allDateParamsSet;
    }

    /**
     * Builds the new item with the release as parent, the release's tracker, the current user as
     * submitter and the given name and dates, then creates it with an empty option set; the same
     * DTO is returned after creation.
     */
    protected TrackerItemDto generateSprint(final HttpServletRequest request, final UserDto user, final TrackerItemDto release,
            final Date startDate, final Date endDate, final String name)
            throws AccessRightsException, ChangeVetoedException, TimeoutException {
        final TrackerItemDto sprint = new TrackerItemDto();
        sprint.setParent(release);
        sprint.setName(name);
        sprint.setStartDate(startDate);
        sprint.setEndDate(endDate);
        sprint.setSubmitter(user);
        sprint.setTracker(release.getTracker());

        ActionData<EnumSet<TrackerItemManager.ActionOptions>> actionData = new ActionData<EnumSet<TrackerItemManager.ActionOptions>>(request);
        actionData.setData(EnumSet.noneOf(TrackerItemManager.ActionOptions.class));

        trackerItemManager.createTrackerItemWithDefaults(user, sprint, false, actionData);

        return sprint;
    }

    private String generateSprintName(final TrackerItemDto release, final int subreleaseIndex) {
        return String.format("%s.%d", release.getName(), subreleaseIndex);
    }

    /**
     * Returns null for a null release, a missing field, or a value whose text
     * NumberUtils.isCreatable rejects; otherwise returns that text parsed by Integer.valueOf.
     */
    private Integer getSprintLength(UserDto user, TrackerItemDto release) {
        if (release == null) {
            return null;
        }
        final TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
        final TrackerLayoutLabelDto field = fieldHandler.getItemFieldByName(release, SPRINT_LENGTH_FIELD_NAME);
        if (field != null) {
            final Object value = field.getValue(release);
            if (value != null && NumberUtils.isCreatable(value.toString())) {
                return Integer.valueOf(value.toString());
            }
        }
        return null;
    }

}
