package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.ChartDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dto.ChartArtifactTrendDto;
import com.oblavel.codebeamer.persistence.dto.ChartArtifactsTrendDto;
import com.oblavel.codebeamer.persistence.dto.ChartCommitTrendDto;
import com.oblavel.codebeamer.persistence.dto.ChartGanttActivityDto;
import com.oblavel.codebeamer.persistence.dto.ChartGanttOptionDto;
import com.oblavel.codebeamer.persistence.dto.ChartGanttStatsDto;
import com.oblavel.codebeamer.persistence.dto.ChartModificationsPerTrackerItemTrendDto;
import com.oblavel.codebeamer.persistence.dto.ChartProjectTrendDto;
import com.oblavel.codebeamer.persistence.dto.ChartTrackerItemsByLabelDto;
import com.oblavel.codebeamer.persistence.dto.ChartTrackerItemsBySeverityDto;
import com.oblavel.codebeamer.persistence.dto.ChartTrackerItemsByStatusAndSeverityDto;
import com.oblavel.codebeamer.persistence.dto.ChartTrackerItemsTrendDto;
import com.oblavel.codebeamer.persistence.dto.ChartTrackerSummaryDto;
import com.oblavel.codebeamer.persistence.dto.ChartTrackerTrendDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemRestrictions;
import com.oblavel.codebeamer.remoting.GroupTypeClassUtils;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.utils.Common;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.ibatis.session.ResultContext;
import org.apache.ibatis.session.ResultHandler;
import org.apache.log4j.Logger;

/**
 * This DAO produces reports / charts objects.
 */
public class ChartDaoImpl extends AbstractDao implements ChartDao {
	static private final Logger logger = Logger.getLogger(ChartDaoImpl.class);
	private static final String PARAM_ONLY_AVAILABLE_TRACKER_ITEMS = "onlyAvailableTrackerItems";
	private static final String PARAM_USER = "user";
	private static final String PARAM_PROJECT = "proj_id";
	private static final String PARAM_START_DATE = "startDate";
	private static final String PARAM_CLOSE_DATE = "closeDate";
	private static final String PARAM_LIMIT = "limit";

	/**
	 * Orders names case-insensitively. A null element or a null name sorts first. Two null names
	 * compare as -1 both ways unless the same object is passed, so the ordering is not symmetric
	 * in that case.
	 */
	public static class NamedDtoByNameComparator implements Comparator<NamedDto> {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int compare(final NamedDto a, final NamedDto b) {
			if (a == b) {
				return 0;
			}
			if ((a == null) || (a.getName() == null)) {
				return -1;
			}
			if ((b == null) || (b.getName() == null)) {
				return 1;
			}
			return a.getName().toUpperCase().compareTo(b.getName().toUpperCase());
		}

	}

	/**
	 * Same ordering as NamedDtoByNameComparator, applied to the ReqIF summary.
	 */
	public static class TrackerItemDtoByReqIfSummaryComparator implements Comparator<TrackerItemDto> {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int compare(final TrackerItemDto a, final TrackerItemDto b) {
			if (a == b) {
				return 0;
			}
			if ((a == null) || (a.getReqIfSummary() == null)) {
				return -1;
			}
			if ((b == null) || (b.getReqIfSummary() == null)) {
				return 1;
			}
			return a.getReqIfSummary().toUpperCase().compareTo(b.getReqIfSummary().toUpperCase());
		}

	}

	/**
	 * An eagerly created singleton. Its collaborators are injected later through the setters, so
	 * getData with "onlyAvailableTrackerItems" needs them to be set first.
	 */
	private static ChartDaoImpl instance = new ChartDaoImpl();

	public static ChartDao getInstance() {
		return instance;
	}

	/**
	 * Dummy method to fulfill the {@link AbstractDao} contract, should never be called.
	 * 
	 * @throws UnsupportedOperationException
	 */
	@Override
	public List findAll() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Dummy method to fulfill the {@link AbstractDao} contract, should never be called.
	 * 
	 * @throws UnsupportedOperationException
	 */
	@Override
	public List findAll(UserDto user) {
		throw new UnsupportedOperationException();
	}

	public void setProjectManager(final ProjectManager projectManager) {
		this.projectManager = projectManager;
	}

	public void setTrackerDao(final TrackerDao trackerDao) {
		this.trackerDao = trackerDao;
	}

	public void setTrackerItemDao(final TrackerItemDao trackerItemDao) {
		this.trackerItemDao = trackerItemDao;
	}

	/**
	 * Returns the trend of all bugs/requirements/tasks for the specified projects.
	 */
	@Override
	public List<ChartProjectTrendDto> getProjectsTrend(final Collection<?> projects) {
		return getProjectsTrend(projects, null, null);
	}

	/**
	 * Returns the trend of all bugs/requirements/tasks for the specified projects.
	 */
	@Override
	public List<ChartProjectTrendDto> getProjectsTrend(final Collection<?> projects, final Date start,
			final Date endDate) {
		List<ChartProjectTrendDto> result = Collections.emptyList();

		final List<Integer> projectIds = PersistenceUtils.grabIds(projects);
		// A null id list passes this check and means no project restriction. Only an empty,
		// non-null list returns an empty result without running a query.
		if ((projectIds == null) || (projectIds.size() > 0)) {
			final Map<String, Object> params = new HashMap<>(4);
			params.put(PARAM_PROJECT, projectIds);

			if (start != null) {
				// Dates are truncated to midnight, so the query works on whole days.
				params.put(PARAM_START_DATE, DateUtils.truncate(start, Calendar.DATE));
			}

			if (endDate != null) {
				params.put(PARAM_CLOSE_DATE, DateUtils.truncate(endDate, Calendar.DATE));
			}

			result = getData("projectTrends", params);
		}
		return result;
	}

	/**
	 * Returns the trend of the specified issue/requirement/task.
	 */
	@Override
	public List<ChartArtifactTrendDto> getArtifactTrend(final Integer artifactId) {
		return getArtifactTrend(artifactId, null, null);
	}

	/**
	 * return the trend of the issue/requirement/task for several days.
	 */
	@Override
	public List<ChartArtifactTrendDto> getArtifactTrend(final Integer artifactId, final Date start, final Date endDate) {
		final Map params = new HashMap();
		params.put("object_id", artifactId);
		params.put(PARAM_START_DATE, start);
		params.put(PARAM_CLOSE_DATE, endDate);

		final List<ChartArtifactTrendDto> chartArtifactTrends = (List<ChartArtifactTrendDto>) getData(
				"objectHistory", params);
		return chartArtifactTrends;
	}

	/**
	 * return the trend of many issues/requirements/tasks for several days.
	 */
	@Override
	public List<ChartArtifactsTrendDto> getArtifactsTrend(final List<Integer> artifactIds, final Date start,
			final Date endDate) {
		final Map params = new HashMap();
		params.put("objectIdInClause", getInClause("object_id", artifactIds));
		params.put(PARAM_START_DATE, start);
		params.put(PARAM_CLOSE_DATE, endDate);

		final List<ChartArtifactsTrendDto> history = (List<ChartArtifactsTrendDto>) getData("objectHistoryMultiple",
				params);
		return history;
	}

	/**
	 * Returns the summary trend of the specified trackers since the start date.
	 */
	@Override
	public List<ChartTrackerSummaryDto> getTrackerSummary(final List<Integer> trackerIds, final Date start) {
		List<ChartTrackerSummaryDto> chartTrackerSummaries = Collections.emptyList();
		if ((trackerIds != null) && (trackerIds.size() > 0)) {
			final Map<String, Object> params = new HashMap<>(4);
			params.put("userTrackers", trackerIds);
			params.put("before7Days", start);

			chartTrackerSummaries = getData("trackerSummaryTrend", params);
		}
		return chartTrackerSummaries;
	}

	/**
	 * return the trend of the bugs/requirements/tasks for several days.
	 */
	@Override
	public List<ChartTrackerTrendDto> getTrackerTrend(final Integer trackerTypeId, final List<TrackerDto> trackers,
			final Date startDate, final Date endDate) {
		List<ChartTrackerTrendDto> chartTrackerTrends = Collections.emptyList();
		final List<Integer> trackerIds = PersistenceUtils.grabIds(trackers);
		if ((trackerIds != null) && (trackerIds.size() > 0)) {
			final Map<String, Object> params = new HashMap<>(8);
			params.put("tracker_type", trackerTypeId);
			params.put("userTrackers", trackerIds);

			if (startDate != null) {
				params.put(PARAM_START_DATE, DateUtils.truncate(startDate, Calendar.DATE));
			}

			if (endDate != null) {
				params.put(PARAM_CLOSE_DATE, DateUtils.truncate(endDate, Calendar.DATE));
			}

			chartTrackerTrends = getData("trackerTrends", params);
		}
		return chartTrackerTrends;
	}

	/**
	 * return the trend of the task/bugs/requirements for several days.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List<ChartTrackerItemsTrendDto> getTrackerItemsTrend(final Collection<?> trackers, final Date startDate, final Date endDate, final TimeZone timeZone) {
		Map<Date, ChartTrackerItemsTrendDto> result = Collections.emptyMap();
		List<Integer> trackerIds = PersistenceUtils.grabIds(trackers);
		if ((trackerIds != null) && (trackerIds.size() > 0)) {
			final Map<String, Object> params = new HashMap<>(8);
			params.put("inTrackerIds", getInClause("", trackerIds));
			params.put(PARAM_START_DATE, startDate);
			params.put(PARAM_CLOSE_DATE, endDate);

			final Map<Integer, Map<Date, Pair<ChartTrackerItemsTrendDto, ChartTrackerItemsTrendDto>>> itemInformationMap = new HashMap<>();
			// Streams rows from the "trackerItemsTrend" statement through a handler instead of
			// loading a list. For each item and each calendar day, the handler keeps two rows: the
			// earliest on the left and the latest on the right. Only these two rows decide whether
			// the item counts as created or resolved on that day.
			getSqlSession().select("trackerItemsTrend", params, new ResultHandler() {

				@Override
				public void handleResult(ResultContext resultContext) {
					ChartTrackerItemsTrendDto currentResult = (ChartTrackerItemsTrendDto) resultContext.getResultObject();
					if (currentResult != null) {
						Map<Date, Pair<ChartTrackerItemsTrendDto, ChartTrackerItemsTrendDto>> itemInfo = itemInformationMap.get(currentResult.getTaskId());
						if (itemInfo == null) {
							itemInformationMap.put(currentResult.getTaskId(), itemInfo = new HashMap<Date, Pair<ChartTrackerItemsTrendDto, ChartTrackerItemsTrendDto>>());
						}
						// Each day is computed in the caller's time zone when one is given,
						// otherwise in the JVM default zone. The truncated day is used as the map
						// key, so all rows of one item within one local day land in the same pair.
						Calendar day;
						if (timeZone != null) {
							day = Calendar.getInstance(timeZone);
						} else {
							day = Calendar.getInstance();
						}
						day.setTime(currentResult.getDate());
						day = DateUtils.truncate(day, Calendar.DATE);

						// The first row of a day becomes the left element with no right element.
						// An earlier row replaces the left element and keeps the current right
						// one. A later row replaces the right element only when it is newer. If
						// rows arrive in the order 10:00, 08:00, 12:00, the day ends with left =
						// 08:00 and right = 12:00.
						Pair<ChartTrackerItemsTrendDto, ChartTrackerItemsTrendDto> dayItemInfo = itemInfo.get(day.getTime());
						if (dayItemInfo == null) {
							dayItemInfo = Pair.of(currentResult, null);
						} else {
							// The replaced left row is dropped, not moved to the right. So if the
							// first row seen is the latest of the day, that row is lost once an
							// earlier row arrives, unless a later row fills the right side.
							if (dayItemInfo.getLeft().getDate().after(currentResult.getDate())) {
								dayItemInfo = Pair.of(currentResult, dayItemInfo.getValue());
							} else {
								if ((dayItemInfo.getRight() == null) || dayItemInfo.getRight().getDate().before(currentResult.getDate())) {
									dayItemInfo = Pair.of(dayItemInfo.getKey(), currentResult);
								}
							}
						}
						itemInfo.put(day.getTime(), dayItemInfo);
					}
				}
			});
			// Merges the per-item daily pairs into one statistics object per day. Each item adds
			// at most one to "created" and at most one to "resolved" for that day.
			result = new HashMap<>();
			for (Map<Date, Pair<ChartTrackerItemsTrendDto, ChartTrackerItemsTrendDto>> itemDailyData : itemInformationMap.values()) {
				for (Map.Entry<Date, Pair<ChartTrackerItemsTrendDto, ChartTrackerItemsTrendDto>> datePairEntry : itemDailyData.entrySet()) {
					ChartTrackerItemsTrendDto currentDayStatistics = result.get(datePairEntry.getKey());
					if (currentDayStatistics == null) {
						Date timeZoneDate = datePairEntry.getKey();
						result.put(datePairEntry.getKey(), currentDayStatistics = new ChartTrackerItemsTrendDto(timeZoneDate));
					}

					// a resolved value of -1 marks the creation of the item
					ChartTrackerItemsTrendDto left = datePairEntry.getValue().getLeft();
					// With a single row for the day, the row counts as a creation when resolved is
					// -1. Otherwise it counts as resolved when its Resolved or Closed flag is set.
					if (datePairEntry.getValue().getRight() == null) {
						if (left.getResolved() == -1) {
							currentDayStatistics.setCreated(currentDayStatistics.getCreated() + 1);
						} else {
							boolean isResolvedOrClosed = ((TrackerItemDto.Flag.Resolved.check(left.getResolved())) || TrackerItemDto.Flag.Closed.check(left.getResolved()));
							if (isResolvedOrClosed) {
								currentDayStatistics.setResolved(currentDayStatistics.getResolved() + 1);
							}
						}
					} else {
						ChartTrackerItemsTrendDto right = datePairEntry.getValue().getRight();
						// With two rows, the item counts as resolved that day only if it moved
						// from an open state to a Resolved, Closed or Deleted state. A left row
						// with -1 (created that day) always counts as open.
						boolean isNotResolvedOrClosedLeft = (left.getResolved() == -1)
								|| (!TrackerItemDto.Flag.Deleted.check(left.getResolved())
										&& !TrackerItemDto.Flag.Resolved.check(left.getResolved())
										&& !TrackerItemDto.Flag.Closed.check(left.getResolved()));
						boolean isResolvedOrClosedRight = (TrackerItemDto.Flag.Deleted.check(right.getResolved()) || TrackerItemDto.Flag.Resolved.check(right.getResolved()) || TrackerItemDto.Flag.Closed.check(right.getResolved()));

						if (isNotResolvedOrClosedLeft && isResolvedOrClosedRight) {
							currentDayStatistics.setResolved(currentDayStatistics.getResolved() + 1);
						}
						// An item that was created and resolved on the same day increments both
						// counters.
						if (left.getResolved() == -1) {
							currentDayStatistics.setCreated(currentDayStatistics.getCreated() + 1);
						}
					}
				}
			}
		}
		// The result follows HashMap order, so the days are not sorted. Callers must order the
		// list themselves when they need chronological output.
		return new ArrayList<>(result.values());
	}

	/**
	 * Returns some statistics about bugs/requirements/tasks based on the given label.
	 * 
	 * @param trackerTypeId
	 *            is the type of the tracker-items
	 * @param trackerIds
	 *            is the list of trackers.
	 * @return the list of labels.
	 */
	@Override
	public List<ChartTrackerItemsByLabelDto> getTrackerItemsByLabel(final Integer labelId, final Integer trackerTypeId,
			final List<Integer> trackerIds) {
		return getTrackerItemsByLabel(labelId, trackerTypeId, trackerIds, false);
	}

	/**
	 * Returns some statistics about bugs/requirements/tasks based on the given label.
	 * 
	 * @param labelId
	 *            is the label aka column of the tracker where is the information store that we should do the report about.
	 * @param trackerTypeId
	 *            is the type of the tracker-items
	 * @param trackerIds
	 *            is the list of trackers.
	 * @return the list of labels.
	 */
	@Override
	public List<ChartTrackerItemsByLabelDto> getTrackerItemsByLabel(final Integer labelId, final Integer trackerTypeId,
			final List<Integer> trackerIds, final boolean groupByStatus) {
		List<ChartTrackerItemsByLabelDto> result = Collections.emptyList();
		if (labelId != null && (TrackerLayoutLabelDto.isChoiceField(labelId) || TrackerLayoutLabelDto.isUserReferenceField(labelId))) {
			final Map<String, Object> params = new HashMap<>(8);
			params.put("label_id", labelId);
			params.put("column_name", TrackerItemRestrictions.getSqlColumnName(labelId));
			params.put("userRefField", TrackerLayoutLabelDto.isUserReferenceField(labelId));
			params.put("bug_tracker", trackerTypeId);
			// Above 1000 trackers, the ids are passed as a prebuilt IN clause instead of a bound
			// list. This is presumably to stay within database limits on list parameters.
			if (trackerIds != null && trackerIds.size() > 1000) {
				params.put("userTrackersClause", getInClause("TASK.type_id", trackerIds));
			} else {
				params.put("userTrackers", trackerIds);
			}
			// Grouping by status is never applied when the label itself is the status field.
			params.put("groupByStatus", groupByStatus && !TrackerItemFieldHandler.STATUS_LABEL_ID.equals(labelId));

			// for the status field, build a CASE expression mapping each tracker's status ids to their names
			if (7 == labelId.intValue()) {
				List<TrackerChoiceOptionDto> options = findList("findTrackerStatuses", params);
				if (options.size() < 1000 && options.size() > 0) {
					StringBuilder sb = new StringBuilder(" (CASE");
					for (TrackerChoiceOptionDto option : options) {
						sb.append(" WHEN TASK.type_id =").append(option.getTracker().getId()).append(" AND TASK.status_id = ").append(option.getLabelId());
						sb.append(" THEN '").append(StringUtils.replace(option.getName(), "'", "''")).append("'");
					}
					sb.append(" END)");
					params.put("statusLabel", sb.toString());
				}
			}

			result = findList("bugsByLabel", params);
		}
		return result;
	}

	/**
	 * Appends an empty entry with the given name unless an entry with that label name already
	 * exists, compared case-insensitively. A null or empty list is replaced by a new list. A null
	 * name leaves the list unchanged.
	 */
	protected List<ChartTrackerItemsByLabelDto> addEmptyEntry(List<ChartTrackerItemsByLabelDto> list, final String name) {
		if (name != null) {
			if ((list != null) && (list.size() > 0)) {
				for (final ChartTrackerItemsByLabelDto entry : list) {
					if (name.equalsIgnoreCase(entry.getLabelName())) {
						return list;
					}
				}
			} else {
				list = new ArrayList<>();
			}

			list.add(new ChartTrackerItemsByLabelDto(name));
		}
		return list;
	}

	/**
	 * Returns some statistics about bugs/requirements/tasks based on severity and age.
	 */
	@Override
	public List<ChartTrackerItemsBySeverityDto> getTrackerItemsBySeverity(final Integer trackerTypeId,
			final List<Integer> trackerIds, final Date date) {
		final Map<String, Object> params = new HashMap<>(8);
		params.put("bug_tracker", trackerTypeId);
		params.put("userTrackers", trackerIds);
		params.put("currentDate", date != null ? date : new Date());
		// FIXME get as parameter or as issue interface method
		params.put("severity_label_id", 14);

		final List<ChartTrackerItemsBySeverityDto> chartTrackerItemsBySeverities = findList(
				"bugsBySeverityAndAge", params);
		return chartTrackerItemsBySeverities;
	}

	/**
	 * This method is the trend for issue modification per requirement created for several days.
	 * 
	 * @param trackerTypeId
	 *            is the id of the tracker type: issue, story, task, requirement, etc
	 * @param trackerIds
	 *            collect the trackers to report about
	 * @return a list of statistic for modification per issue per requirement.
	 */
	@Override
	public List<ChartModificationsPerTrackerItemTrendDto> getModificationsPerTrackerItemTrend(
			final Integer trackerTypeId, final List<Integer> trackerIds) {
		final Map params = new HashMap();
		params.put("tracker_type", trackerTypeId);
		params.put("userTrackers", trackerIds);

		final List<ChartModificationsPerTrackerItemTrendDto> chartModificationPerIssues = (List<ChartModificationsPerTrackerItemTrendDto>) getData(
				"reqTrends", params);
		return chartModificationPerIssues;
	}

	/**
	 * Returns some statistics about bugs/requirements/tasks based on status and severity.
	 */
	@Override
	public List<ChartTrackerItemsByStatusAndSeverityDto> getTrackerItemsByStatusAndSeverity(final Integer projectId,
			final List<Integer> trackerIds, final Integer trackerTypeId, final Date startDate, final Date endDate) {
		List<ChartTrackerItemsByStatusAndSeverityDto> result = Collections.emptyList();
		// The query runs if a project or a tracker list is given, but not when the tracker list is
		// empty.
		if (((projectId != null) || (trackerIds != null)) && ((trackerIds == null) || (trackerIds.size() > 0))) {
			// gather parameters
			final Map<String, Object> params = new HashMap<>();
			params.put("projectId", projectId);
			params.put("trackerIds", trackerIds);
			params.put("trackerTypeId", trackerTypeId);
			params.put(PARAM_START_DATE, startDate);
			params.put(PARAM_CLOSE_DATE, endDate);

			// FIXME these should be taken from the tracker item layout
			params.put("severity_label_id", 14);
			params.put("status_label_id", 7);

			result = findList("bugsByStatusAndSeverity", params);
		}
		return result;
	}

	/**
	 * Returns a sum of matching tracker items for each bean (user, status, category, etc), grouped by the resolution value.
	 * 
	 * @param user
	 * @param tracker
	 * @param unsetValue
	 * @param fieldId
	 * @param criteria
	 * @return a tree map of beans, each with a tree map of resolutions with counts
	 */
	@Override
	public <T extends NamedDto> Map<T, Map<NamedDto, Integer>> getTrackerItemCountByRefFieldValueAndResolution(
			final UserDto user, final TrackerDto tracker, final T unsetValue, final Integer fieldId,
			final Criteria criteria) {
		return getTrackerItemCountByRefFieldValueAndResolution(user, tracker, unsetValue, fieldId, criteria, null,
				null);
	}

	/**
	 * Returns a sum of matching tracker items for each bean (user, status, category, etc), grouped by the resolution value.
	 * 
	 * @param user
	 * @param tracker
	 * @param unsetValue
	 * @param fieldId
	 * @param criteria
	 * @param resultKeyCriteria
	 * @param resultKeyIdCriteria
	 * @return a tree map of beans, each with a tree map of resolutions with counts
	 */
	@Override
	public <T extends NamedDto> Map<T, Map<NamedDto, Integer>> getTrackerItemCountByRefFieldValueAndResolution(
			final UserDto user, final TrackerDto tracker, final T unsetValue, final Integer fieldId,
			final Criteria criteria, final Criteria resultKeyCriteria, final Criteria resultKeyIdCriteria) {
		// The result is a TreeMap, so the keys and the resolution options must be mutually
		// comparable. Rows with a null id fall under unsetValue, and rows with an unknown or null
		// resolution fall under an "Unset" option with id 0.
		Map<T, Map<NamedDto, Integer>> result = Collections.emptyMap();
		final Integer typeId = GroupTypeClassUtils.objectToGroupType(unsetValue);

		if ((tracker != null) && (tracker.getId() != null) && (typeId != null) && (fieldId != null)) {
			// gather parameters
			final Map<String, Object> params = new HashMap<>(8);
			params.put("trackerId", tracker.getId());
			params.put("typeId", typeId);
			params.put("fieldId", fieldId);
			if ((criteria != null) && criteria.hasCriteria()) {
				params.put("criteria", criteria.getCriteria());
			}
			if ((resultKeyCriteria != null) && resultKeyCriteria.hasCriteria()) {
				params.put("keyCriteria", resultKeyCriteria.getCriteria());
			}
			if ((resultKeyIdCriteria != null) && resultKeyIdCriteria.hasCriteria()) {
				params.put("keyIdCriteria", resultKeyIdCriteria.getCriteria());
			}

			final List<IdentifiableFieldValueDto> found = findList("trackerItemCountByRefFieldValueAndResolution",
					params);
			if ((found != null) && (found.size() > 0)) {
				final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);

				final Map<Object, TrackerChoiceOptionDto> resolutions = resolver.getFieldChoiceOptions(tracker,
						TrackerItemFieldHandler.RESOLUTION_LABEL_ID);
				final TrackerChoiceOptionDto unresolved = new TrackerChoiceOptionDto(tracker,
						TrackerItemFieldHandler.RESOLUTION_LABEL_ID, 0, "Unset");

				// Preloads every referenced entity in one batch, so the lookups in the loop below
				// are served from the cache.
				resolver.getEntityCache().load(typeId, PersistenceUtils.grabIdSet(found));

				result = new TreeMap<>();

				// Read-only unset values are never renamed, even when their name is null.
				if (((unsetValue.getName() == null)) && !(unsetValue instanceof ReadOnlyDto)) {
					// give the unset value a display name
					unsetValue.setName("Unset");
				}

				for (final IdentifiableFieldValueDto row : found) {
					final T key = ((row.getId() != null)) ? ((T) resolver.getEntityCache().get(typeId, row.getId()))
							: null;
					Map<NamedDto, Integer> group = result.get((key != null) ? key : unsetValue);
					if (group == null) {
						result.put((key != null) ? key : unsetValue, group = new TreeMap<>());
					}

					final TrackerChoiceOptionDto resolution = (((row.getFieldId() != null))
							? (resolutions.get(row.getFieldId())) : null);
					// If two rows map to the same key and resolution, the later count replaces the
					// earlier one. Counts are not summed.
					group.put((resolution != null) ? resolution : unresolved, row.getOrdinal());
				}
			}
		}

		return result;
	}

	@Override
	public List<ChartGanttActivityDto> getGanttActivities(final List<Integer> projectIds) {
		return getGanttActivities(projectIds, null, null, null, null, null, null, 0, null, null, null, 0);
	}

	@Override
	public List<ChartGanttActivityDto> getGanttActivities(final List<Integer> projectIds, final Integer trackerTypeId,
			final List<Integer> trackerItemIds, final Integer assigneeId,
			final Integer categoryId, final Integer statusId,
			final Boolean notStatus, final int timeDependency,
			final Date timeDependencyDate, final Date start, final Date endDate, final int orderBy) {

		final Map params = new HashMap();

		// selection rule set criteria
		params.put("proj_id", projectIds);
		params.put("tracker_type", (trackerTypeId != null) ? trackerTypeId : TrackerTypeDto.TASK.getId());
		if ((trackerItemIds != null) && (trackerItemIds.isEmpty() == false)) {
			params.put("trackerItemIdInClause", getInClause("TASK.id", trackerItemIds));
		}
		// An id of -1 becomes the literal "NULL", which selects items where the field is not set.
		// A null id leaves the filter out.
		params.put("assigned_to", (assigneeId != null) ? (assigneeId != -1) ? assigneeId.toString() : "NULL" : null);
		params.put("category", (categoryId != null) ? (categoryId != -1) ? categoryId.toString() : "NULL" : null);
		params.put("status", (statusId != null) ? (statusId != -1) ? statusId.toString() : "NULL" : null);
		// Only the presence of this value matters to the query, so any non-null string works.
		params.put("notStatus", Boolean.TRUE.equals(notStatus) ? "something" : null);

		switch (timeDependency) {
		case 1:
			params.put("timeDependency", "overdue");
			break;
		case 2:
			params.put("timeDependency", "overtime");
			break;
		case 3:
			params.put("timeDependency", "planed");
			break;
		default:
			break;
		}
		params.put("currentDate", timeDependencyDate);
		// date range
		params.put(PARAM_START_DATE, start);
		params.put(PARAM_CLOSE_DATE, endDate);
		// order by
		switch (orderBy) {
		case 1:
			params.put("orderBy", "id");
			break;
		case 2:
			params.put("orderBy", "category");
			break;
		case 3:
			params.put("orderBy", "start_date");
			break;
		case 4:
			params.put("orderBy", "end_date");
			break;
		case 5:
			params.put("orderBy", "complete");
			break;
		}
		// some misc. params
		// the biggest length of a task summary
		params.put("summaryLength", 10);
		// FIXME we should get the field/column for category from the tracker item layout dto
		params.put("category_label_id", 13);

		// FIXME we should get the field/column for assigned to from the tracker item layout dto
		params.put("assigned_to_label_id", 5);

		final List<ChartGanttActivityDto> chartGantActivities = (List<ChartGanttActivityDto>) getData("ganttChart",
				params);
		return chartGantActivities;
	}

	@Override
	public List<ChartGanttOptionDto> getGanttStatuses(final List<Integer> projectIds) {
		final Map params = new HashMap();
		params.put("proj_id", projectIds);

		final List<ChartGanttOptionDto> chartGantStatuses = (List<ChartGanttOptionDto>) getData("ganttChartStatusList",
				params);
		return chartGantStatuses;
	}

	@Override
	public List<ChartGanttOptionDto> getGanttLabels(final List<Integer> projectIds, final Integer labelId) {
		final Map params = new HashMap();
		params.put("proj_id", projectIds);
		params.put("labelId", labelId);

		final List<ChartGanttOptionDto> chartGantOptions = (List<ChartGanttOptionDto>) getData("ganttChartLabelList",
				params);
		return chartGantOptions;
	}

	@Override
	public ChartGanttStatsDto getGanntStats(final List<Integer> projectIds, final Date date) {
		final Map params = new HashMap();
		params.put("proj_id", projectIds);
		params.put("currentDate", date);

		final List<ChartGanttStatsDto> found = (List<ChartGanttStatsDto>) getData("ganttChartTimeDependentList", params);

		ChartGanttStatsDto chartGanttStats = null;
		// Returns null unless the query yields exactly one row.
		if (found.size() == 1) {
			chartGanttStats = found.get(0);
		}

		return chartGanttStats;
	}

	@Override
	public List<ChartCommitTrendDto> getCommitTrend(final Collection<?> repositories, final Boolean groupByUser) {
		return getCommitTrend(repositories, groupByUser, null, null);
	}

	/**
	 * Returns number of commits grouped by repository and dates.
	 */
	@Override
	public List<ChartCommitTrendDto> getCommitTrend(final Collection<?> repositories, final Boolean groupByUser,
			final Date startDate, final Date endDate) {
		List<ChartCommitTrendDto> result = Collections.emptyList();
		final List<Integer> repositoryIds = PersistenceUtils.grabIds(repositories);
		if ((repositoryIds != null) && (repositoryIds.size() > 0)) {
			final Map<String, Object> params = new HashMap<>(4);
			params.put("repositoryIds", repositoryIds);
			params.put("groupByUser", groupByUser);
			params.put(PARAM_START_DATE, startDate);
			params.put(PARAM_CLOSE_DATE, endDate);

			result = getData("commitsByDate", params);
		}
		return result;
	}

	/**
	 * Return an ID from a {@link Map<String, Object>} represent the SQL statements result.
	 * 
	 * @param map
	 *            is the parameters from the SQL statement.
	 * @param key
	 *            is the key from the map.
	 * @return the ID value or NULL if not exists.
	 */
	protected static Integer getId(final Map map, final String key) {
		final Number value = (Number) map.get(key);
		if (value == null) {
			return null;
		}
		return value.intValue();
	}

	/**
	 * Return a number (Long) from a {@link Map<String, Object>} represent the SQL statements result.
	 * 
	 * @param map
	 *            is the parameters from the SQL statement.
	 * @param key
	 *            is the key from the map.
	 * @return the number value or 0 if not exists.
	 */
	protected static Long getLong(final Map map, final String key) {
		// Returns 0 rather than null, so a missing value cannot be told apart from zero here.
		final Number value = (Number) map.get(key);

		// never return with NULL, the caller has to check the ID to see if the value exists.
		if (value == null) {
			return 0L;
		}
		return new Long(value.longValue());
	}

	/**
	 * Return a number (Double) from a {@link Map<String, Object>} represent the SQL statements result.
	 * 
	 * @param map
	 *            is the parameters from the SQL statement.
	 * @param key
	 *            is the key from the map.
	 * @return the number value or 0 if not exists.
	 */
	protected static Double getDouble(final Map map, final String key) {
		final Number value = (Number) map.get(key);

		// never return with NULL, the caller has to check the ID to see if the value exists.
		if (value == null) {
			return 0.0;
		}
		return new Double(value.doubleValue());
	}

	/**
	 * Common preprocessing for all "getData" queries. It normalises the params into a new map, so
	 * the caller's map is never modified. Collections are turned into id lists and dates are
	 * paired with a previous-day value. The "limit" key is removed and applied as the row limit.
	 * With "onlyAvailableTrackerItems", results are restricted to the tracker items the user can
	 * see.
	 */
	private List getData(final String query, final Map params) {

		Map filteredParams = new HashMap();

		int iLimit = 0;
		for (Iterator iter = params.keySet().iterator(); iter.hasNext();) {
			Object key = iter.next();
			Object param = params.get(key);

			// A collection is dropped entirely if any element's string form consists only of
			// letters and spaces. A null element would throw a NullPointerException here, because
			// toString is called without a check.
			if (param instanceof Collection) {
				Collection coll = (Collection) param;
				// collections holding any alphabetic value are left out,
				// all others are passed on as lists of ids
				boolean isAlpha = (CollectionUtils.find(coll, new Predicate() {
					@Override
					public boolean evaluate(Object element) {
						return StringUtils.isAlphaSpace(element.toString());
					}
				})) != null;

				if (!isAlpha) {
					param = PersistenceUtils.grabIds(coll);
					filteredParams.put(key, param);
				}
			} else {
				// Both "proj_id" and "projectId" end up under "proj_id" as an id list, and a
				// single value is wrapped into a one-element list. Because both keys map to the
				// same entry, whichever one is iterated last overwrites the other.
				if (PARAM_PROJECT.equalsIgnoreCase(key.toString()) || "projectId".equalsIgnoreCase(key.toString())) {
					Collection projectIds = (param instanceof Collection ? (Collection) param : PersistenceUtils.createSingleItemList(param));
					filteredParams.put(PARAM_PROJECT, PersistenceUtils.grabIds(projectIds));
				} else {
					// A limit that cannot be parsed is logged and ignored, which leaves 0, meaning
					// no limit. The "limit" key itself is never passed on to the query.
					if (PARAM_LIMIT.equalsIgnoreCase(key.toString())) {
						try {
							iLimit = Integer.parseInt(param.toString());
						} catch (Exception ce) {
							logger.warn("Cannot parse limit value: <" + param + ">", ce);
						}
					} else {
						// Each date also gets a companion value one day earlier, such as
						// "previousCloseDate" for the close date. A date of 2 March yields 1
						// March. Values that Common.convertToDate cannot turn into a date are
						// dropped together with their companion.
						if (PARAM_CLOSE_DATE.equals(key)) {
							Date date = Common.convertToDate(param);
							if (date != null) {
								filteredParams.put(key, date);
								filteredParams.put("previousCloseDate", previousDate(date));
							}
						} else {
							if (PARAM_START_DATE.equals(key)) {
								Date date = Common.convertToDate(param);
								if (date != null) {
									filteredParams.put(key, date);
									filteredParams.put("previousStartDate", previousDate(date));
								}
							} else {
								if (PARAM_ONLY_AVAILABLE_TRACKER_ITEMS.equals(key.toString())) {
									// Handled below
								} else {
									if (PARAM_USER.equals(key.toString())) {
										// Handled below
									} else {
										filteredParams.put(key, param);
									}
								}
							}
						}
					}
				}
			}
		}

		// Queries always receive a "currentDate" value and fall back to today when the caller gave
		// none.
		if (filteredParams.containsKey("currentDate") == false) {
			filteredParams.put("currentDate", PersistenceUtils.getToday());
		}

		List projectIds = (List) filteredParams.get(PARAM_PROJECT);
		// An empty project list is treated the same as no project filter. The code below then
		// treats a missing list as all projects the user can access.
		if (projectIds != null && projectIds.isEmpty()) {
			projectIds = null;
		}

		// The user must be present whenever this flag is true, either as a UserDto or as a name
		// that Acl.findUser resolves. Otherwise an IllegalArgumentException is thrown.
		if (params.containsKey(PARAM_ONLY_AVAILABLE_TRACKER_ITEMS) && Boolean.valueOf(params.get(PARAM_ONLY_AVAILABLE_TRACKER_ITEMS).toString())) {
			UserDto user = null;
			if (!params.containsKey(PARAM_USER) || params.get(PARAM_USER) == null) {
				throw new IllegalArgumentException("UserDto must be provided.");
			}

			Object userObj = params.get(PARAM_USER);
			if (userObj instanceof UserDto) {
				user = (UserDto) userObj;
			} else {
				user = Acl.findUser(userObj.toString());
			}

			if (user == null) {
				throw new IllegalArgumentException("UserDto must be provided.");
			}

			if (projectIds == null) {
				projectIds = projectManager.findAll(user);
			}

			// The query is skipped, and an empty list returned, when the user has no projects or
			// no accessible tracker items.
			if (projectIds.isEmpty()) {
				return Collections.EMPTY_LIST;
			}

			filteredParams.put("proj_id", PersistenceUtils.grabIds(projectIds));

			List trackerList = trackerDao.findByProjectIds(projectIds);
			List trackerItemList = new ArrayList(trackerItemDao.findByTrackers(user, trackerList, null));
			if (trackerItemList.isEmpty()) {
				return Collections.EMPTY_LIST;
			}

			// The trackerItemIdInClause value set here overwrites one passed in by the caller, for
			// example from getGanttActivities.
			String inClause = getInClause("TASK.id", PersistenceUtils.grabIds(trackerItemList));
			filteredParams.put("trackerItemIdInClause", inClause);
			if (logger.isInfoEnabled()) {
				logger.info("onlyAvailableTrackerItems <" + inClause + ">");
			}
		}

		// A limit of 0 means no row limit is applied.
		final List result = findList(query, filteredParams, 0, iLimit);
		return result;
	}

	/**
	 * Subtracts one calendar day in the JVM default time zone. Across a daylight-saving change,
	 * this keeps the same local time of day rather than subtracting exactly 24 hours.
	 */
	private Date previousDate(final Date date) {
		if (date == null) {
			return null;
		}

		final Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.DAY_OF_YEAR, -1);
		return cal.getTime();
	}

	private ProjectManager projectManager;
	private TrackerDao trackerDao;
	private TrackerItemDao trackerItemDao;

}
