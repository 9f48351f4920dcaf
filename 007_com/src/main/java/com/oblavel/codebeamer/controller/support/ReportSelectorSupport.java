/*
 * Turns a report selection (a saved CbQL report or one of the built-in predefined queries) into
 * what the report selector needs: the query text, display name, stored filter attributes and the
 * list of predefined reports offered for a tracker. Negative report ids mean predefined queries
 * held in the constant lists below, and any other id is looked up through CbQLManager. Predefined
 * queries are narrowed to one tracker by prefixing a tracker id condition. Helpers expand a
 * release into its child release ids, check public-report admin permission, and parse field and
 * column-width settings sent as JSON.
 */
package com.oblavel.codebeamer.controller.support;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.manager.CbQLManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.CbQLDto;
import com.oblavel.codebeamer.persistence.dto.CbQLResultFieldDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.search.query.antlr.model.PredefinedQuery;
import com.oblavel.codebeamer.servlet.bugs.controller.VersionsViewModel;
import com.oblavel.codebeamer.utils.URLCoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * This utility class helps handling the report selector.
 *
 */
@Component
public class ReportSelectorSupport {


	/**
	 * Predefined queries carry negative ids so that the reportId < 0 checks below can tell them
	 * apart from saved reports. The ids must stay distinct across all lists, because lookup is by
	 * id alone.
	 */
	public static final PredefinedQuery OPEN = new PredefinedQuery(-1, "Open", "workItemStatus IN ('Unset','InProgress')", null);
	/**
	 * An empty CbQL adds no condition, so with a tracker id this becomes only the tracker filter.
	 */
	public static final PredefinedQuery ALL_ITEMS = new PredefinedQuery(-2, "All Items", "", null);
	public static final PredefinedQuery ALL_UNRESOLVED = new PredefinedQuery(-7, "All Unresolved", "workItemStatus NOT IN ('Resolved','Closed')", null);
	public static final PredefinedQuery ALL_RESOLVED = new PredefinedQuery(-14, "All Resolved/Closed", "workItemStatus IN ('Resolved','Closed')", null);
	public static final PredefinedQuery ALL_OVERDUE = new PredefinedQuery(-15, "All Overdue", "endDate <= -0d", null);
	public static final PredefinedQuery ALL_OVERTIME = new PredefinedQuery(-16, "All Overtime", "spentEstimatedTime > 100", null);

	public static final PredefinedQuery ASSIGNED_TO_ME = new PredefinedQuery(-3, "Assigned to me", "assignedTo IN ('current user')", null);
	public static final PredefinedQuery SUBMITTED_BY_ME = new PredefinedQuery(-4, "Submitted by me", "submittedBy IN ('current user')", null);
	public static final PredefinedQuery UPDATED_RECENTLY = new PredefinedQuery(-5, "Updated recently", "workItemStatus NOT IN ('Resolved','Closed') ORDER BY modifiedAt DESC", null);
	public static final PredefinedQuery RESOLVED_RECENTLY = new PredefinedQuery(-6, "Resolved recently", "workItemStatus IN ('Resolved','Closed') ORDER BY modifiedAt DESC", null);
	
	public static final PredefinedQuery TESTRUN_ALL = new PredefinedQuery(-17, "TESTRUN All", "parentId IS NULL", null);
	public static final PredefinedQuery TESTRUN_NOT_COMPLETED = new PredefinedQuery(-18, "TESTRUN Not Completed", "workItemStatus NOT IN ('Resolved','Closed') AND parentId IS NULL", null);
	public static final PredefinedQuery TESTRUN_NOT_STARTED = new PredefinedQuery(-19, "TESTRUN Not Started", "workItemStatus NOT IN ('InProgress','Resolved','Closed') AND workItemResolution NOT IN ('Successful') AND parentId IS NULL", null);

	public static final PredefinedQuery TESTRUN_IN_PROGRESS = new PredefinedQuery(-20, "TESTRUN In Progress", "workItemStatus IN ('InProgress') AND parentId IS NULL", null);
	public static final PredefinedQuery TESTRUN_COMPLETED = new PredefinedQuery(-21, "TESTRUN Completed", "workItemStatus IN ('Resolved','Closed') AND parentId IS NULL", null);
	public static final PredefinedQuery TESTRUN_ASSIGNED_TO_ME = new PredefinedQuery(-22, "TESTRUN Assigned To Me", "assignedTo IN ('current user')", null);

    /**
     * These lists are unmodifiable, so callers of getPredefinedReports cannot alter the shared
     * selections.
     */
    public static final List<PredefinedQuery> TRACKER_PUBLIC_REPORTS = Collections.unmodifiableList(Arrays.asList(OPEN, ALL_ITEMS, ALL_UNRESOLVED, ALL_RESOLVED, ALL_OVERDUE, ALL_OVERTIME, ASSIGNED_TO_ME, SUBMITTED_BY_ME, UPDATED_RECENTLY, RESOLVED_RECENTLY));


    public static final List<PredefinedQuery> TEST_RUN_TRACKER_PUBLIC_REPORTS = Collections.unmodifiableList(Arrays.asList(TESTRUN_ALL, TESTRUN_NOT_COMPLETED, TESTRUN_NOT_STARTED,TESTRUN_IN_PROGRESS,TESTRUN_COMPLETED,TESTRUN_ASSIGNED_TO_ME));

    public static final List<PredefinedQuery> PLANNER_PUBLIC_REPORTS = Collections.unmodifiableList(Arrays.asList(ALL_ITEMS, ALL_OVERDUE, ALL_OVERTIME, ASSIGNED_TO_ME, SUBMITTED_BY_ME, UPDATED_RECENTLY));


	private static final ReportSelectorSupport instance = new ReportSelectorSupport();
	private static final Logger logger = Logger.getLogger(ReportSelectorSupport.class);

	public static ReportSelectorSupport getInstance(){
		return instance;
	}

	/**
	 * Returns null for a missing user and for a predefined query when a tracker is given, because
	 * predefined queries have no stored CbQLDto; every other combination is passed to
	 * CbQLManager.findById.
	 */
	public CbQLDto getCbQLDto(UserDto user, Integer reportId, Integer trackerId) {
		if (user == null) {
			return null;
		}

		if (trackerId != null && reportId != null && reportId < 0) {
			// Predefined query
			return null;
		} else {
			CbQLManager manager = CbQLManager.getInstance();
			return manager.findById(user, reportId);
		}
	}


	/**
	 * A negative reportId gives the predefined query text whether or not trackerId is set; a saved
	 * report that is not found gives null.
	 */
	public String getQueryString(UserDto user, Integer reportId, Integer trackerId) {
		if (user == null) {
			return null;
		}

		if (reportId != null && reportId < 0) {
			// Predefined query
			return getPredefinedQueryString(trackerId, reportId);
		} else {
			CbQLManager manager = CbQLManager.getInstance();
			CbQLDto report = manager.findById(user, reportId);

			if (report != null) {
				return report.getQuery();
			}
		}

		return null;
	}

	/**
	 * returns  the name of the query
	 */
	public String getCbQLViewName(UserDto user, Integer reportId, Integer trackerId) {
		// Predefined lookup never returns null, so an unknown negative id is reported with the
		// name "All Items".
		if (trackerId != null && reportId != null && reportId < 0) {
			// Predefined query
			return getPredefinedQuery(trackerId, reportId).getName();
		} else {
			CbQLManager manager = CbQLManager.getInstance();
			CbQLDto report = manager.findById(user, reportId);

			if (report != null) {
				return report.getName();
			}
		}

		return null;
	}


    /**
     * Returns the filter attributes of the report by reportId
     * @param user the current session user
     * @param reportId The id of the cbQL report
     * @return the filterAttributes object represented as JSON
     */
    public String getFilterAttributes(UserDto user, Integer reportId) {
        // Predefined queries have no stored filter attributes. For a saved report the
        // "filterAttributes" attribute is serialized to a JSON string; any failure while
        // serializing yields null.
        if (reportId != null && reportId < 0) {
            return null;
        } else {
            CbQLManager manager = CbQLManager.getInstance();
            CbQLDto report = manager.findById(user, reportId);

            if (report != null) {
                ObjectMapper mapper = new ObjectMapper();
                try {
                    return mapper.writeValueAsString(report.getAttribute("filterAttributes"));
                }
                catch (Throwable e) { }
            }
        }

        return null;
    }
	/**
	 * returns the predefined reports based on the tracker
	 */
	public List<PredefinedQuery> getPredefinedReports(UserDto user, Integer trackerId, Integer releaseId) {
		// Test run trackers are checked first and take priority over a release id. Otherwise a
		// given release id or a release tracker selects the planner list; a tracker that is not
		// found falls through to the general list unless releaseId is set.
		List<PredefinedQuery> result = null;

		TrackerManager trackerManager = TrackerManager.getInstance();
		TrackerDto tracker = trackerManager.findById(user, trackerId);

		// Test run trackers get their own reports
		if (tracker != null && tracker.isA(TrackerTypeDto.TESTRUN)) {
			return TEST_RUN_TRACKER_PUBLIC_REPORTS;
		}

		if(releaseId != null || (tracker != null && tracker.isA(TrackerTypeDto.RELEASE))) {
			result = PLANNER_PUBLIC_REPORTS;
		} else {
			result = TRACKER_PUBLIC_REPORTS;
		}

		return result;
	}

	/**
	 * Returns the selected predefined query
	 * @param reportId the selected predefinedQuery id
	 * @return the matching predefined query, or ALL_ITEMS if none matches
	 */
	public PredefinedQuery getPredefinedQuery(Integer trackerId, Integer reportId) {
		// Both lists are scanned and the last match wins; ALL_ITEMS is the fallback. For example,
		// -18 matches TESTRUN_NOT_COMPLETED, while an id such as -99 returns ALL_ITEMS.
		PredefinedQuery resultReport = ALL_ITEMS;
		for (PredefinedQuery report : TRACKER_PUBLIC_REPORTS) {
			if (report.getId().equals(reportId)) {
				resultReport = report;
			}
		}
		for (PredefinedQuery report : TEST_RUN_TRACKER_PUBLIC_REPORTS) {
			if (report.getId().equals(reportId)) {
				resultReport = report;
			}
		}
		return resultReport;
	}

	/**
	 * return the predefined query string
	 * @return the predefined query string
	 */
	public String getPredefinedQueryString(Integer trackerId, Integer reportId) {
		PredefinedQuery resultReport = getPredefinedQuery(trackerId, reportId);

		// With trackerId 42 and reportId -1 this gives "tracker.id IN (42) AND workItemStatus IN
		// ('Unset','InProgress')"; with ALL_ITEMS it gives only "tracker.id IN (42)". Without a
		// tracker the bare CbQL is returned, which is empty for ALL_ITEMS.
		if(trackerId != null) {
			return "tracker.id IN (" + trackerId + ")" + (StringUtils.isEmpty(resultReport.getCbQL()) ? "" : " AND " + resultReport.getCbQL());
		} else {
			return resultReport.getCbQL();
		}
	}


	/**
	 * return comma separated string with the id of the current and its child releases recursively
	 * @param user the current session user
	 * @param releaseId the id of the currently selected release
	 * @return the comma separated string including all the children releases plus the selected one recursively
	 */
	public String getRecursiveReleaseIds(UserDto user, Integer releaseId) {
		List<Integer> releaseIdList = getRecursiveReleaseIdsAsList(user, releaseId);
		// For ids [5, 7, 9] this returns "5,7,9".
		return StringUtils.join(releaseIdList, ',');
	}

	/**
	 * return a list of ids of the current and its child releases recursively
	 * @param user the current session user
	 * @param releaseId the id of the currently selected release
	 * @return the list including all the children releases plus the selected one recursively
	 */
	public List<Integer> getRecursiveReleaseIdsAsList(UserDto user, Integer releaseId) {
		// The requested id is added first and stays in the result even if the lookup below fails.
		List<Integer> result = new ArrayList<Integer>();
		result.add(releaseId);
		try {
			TrackerItemManager trackerItemManager =TrackerItemManager.getInstance();
			TrackerItemDto release = trackerItemManager.findById(user, releaseId);
			// All items of the release's own tracker are loaded so that collectChildren can walk
			// the hierarchy from that release.
			List<TrackerItemDto> releases = trackerItemManager.findByTracker(user, Arrays.asList(release.getTracker().getId()), null);
			List<TrackerItemDto> childReleases = VersionsViewModel.collectChildren(releases, release, true);
			// Child ids are added only after the whole lookup succeeds, so on any exception the
			// result holds just the requested id.
			result.addAll(PersistenceUtils.grabIds(new Collection[] { childReleases }));
		} catch (Exception e) {
			logger.warn(e);
		}
		return result;
	}

	public boolean canUserAdminPublicReport(UserDto user,Integer trackerId,Integer releaseId){
		// The tracker comes from the per-user entity cache.
		EntityCache cache = EntityCache.getInstance(user);
		TrackerDto tracker = cache.getTracker(trackerId);
		if (releaseId!=null){
			TrackerItemDto release = cache.getTrackerItem(releaseId);
			if (release!=null){
				// A release found in the cache replaces trackerId, so the permission is checked on
				// the release's tracker.
				tracker = release.getTracker();
			}
		}
		// A tracker that cannot be resolved gives false, not an exception.
		return (tracker != null && cache.hasPermission(tracker, TrackerPermission.admin_public_view));
	}

	public List<CbQLResultFieldDto> getParsedFields(ObjectMapper mapper, String fields) throws IOException {
		List<CbQLResultFieldDto> resultFields = new ArrayList<CbQLResultFieldDto>();

		if (StringUtils.isNotBlank(fields)) {
			// Expects a JSON array of two-element string arrays, for example
			// [["3","12"],["5",null]] becomes (3, 12) and (5, null). A non-numeric id throws
			// NumberFormatException.
			for (String[] fieldArr: mapper.readValue(fields, String[][].class)) {
				// fieldArr[0]: Field ID, fieldArr[1]: Referencing Tracker ID
				Integer fieldId = Integer.valueOf(fieldArr[0]);
				Integer customFieldTracker = fieldArr[1] != null ? Integer.valueOf(fieldArr[1]) : null;
				resultFields.add(new CbQLResultFieldDto(fieldId, customFieldTracker));
			}
		}
		return resultFields;
	}

	/**
	 * A blank input gives an empty map.
	 */
	public Map<Integer, Double> getParsedColumnWidths(ObjectMapper mapper, String percentages) throws IOException {
		Map<Integer, Double> result = new HashMap<Integer, Double>();

		if (StringUtils.isNotBlank(percentages)) {
			// The value arrives URL-encoded and is decoded before it is parsed as JSON.
			percentages = URLCoder.decode(percentages);
			// Expects an object mapping column ids to widths, for example {"3":25.5,"7":74.5}
			// becomes {3=25.5, 7=74.5}; malformed JSON throws IOException to the caller.
			Map<Integer, Double> values = mapper.readValue(percentages, new TypeReference<Map<Integer, Double>>() {});
			for (Map.Entry<Integer, Double> entry : values.entrySet()) {
				result.put(entry.getKey(), entry.getValue());
			}
		}
		return result;
	}

}
