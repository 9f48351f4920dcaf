/*
 * Builds the data series behind chart widgets and wiki chart plugins: activity and count trends
 * over time for artifacts, projects, tracker items and commits, item counts by a field, issue
 * statistics for releases, and test run counts by result, configuration, test set and assignee.
 * Each public method takes the viewing user plus a command or DTO. It resolves the target
 * artifacts, projects or trackers from explicit ids, from a project's default tracker of a type,
 * or from tags. It then loads raw rows through the injected DAOs and managers and reshapes them
 * into sorted or insertion-ordered maps. Time series are folded by anonymous
 * AggregateValuesByDateGroups subclasses that supply each row's date, the empty value for a date
 * and how a row adds into a value. The only state kept across calls is the per-user EntityCache
 * entry written by getSelectiveReleaseIssueStats.
 */
package com.oblavel.codebeamer.chart.impl;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.oblavel.codebeamer.chart.ChartDataCalculator;
import com.oblavel.codebeamer.chart.data.DateIdentifiableMap;
import com.oblavel.codebeamer.controller.support.VersionControllerSupport;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.values.DateRange;
import com.oblavel.codebeamer.date.DateRangeAdjustmentParser;
import com.oblavel.codebeamer.date.PredefinedDateRange;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.TestRunManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.testmanagement.TestRun;
import com.oblavel.codebeamer.manager.testmanagement.TestRun.TestRunResult;
import com.oblavel.codebeamer.manager.testmanagement.TestingManager;
import com.oblavel.codebeamer.manager.testmanagement.coverage.TestCoverageItem.CoverageStatus;
import com.oblavel.codebeamer.persistence.dao.ChartDao;
import com.oblavel.codebeamer.persistence.dao.EntityLabelDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemStatisticsDao;
import com.oblavel.codebeamer.persistence.dao.impl.ChartDaoImpl.NamedDtoByNameComparator;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemRowHandler;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ChartArtifactTrendDto;
import com.oblavel.codebeamer.persistence.dto.ChartArtifactsTrendDto;
import com.oblavel.codebeamer.persistence.dto.ChartCommitTrendDto;
import com.oblavel.codebeamer.persistence.dto.ChartProjectTrendDto;
import com.oblavel.codebeamer.persistence.dto.ChartTrackerItemsByLabelDto;
import com.oblavel.codebeamer.persistence.dto.ChartTrackerItemsTrendDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto.Flag;
import com.oblavel.codebeamer.persistence.dto.TrackerItemStatsDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerStatusOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto.IdComparator;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Criterion;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldCriterion;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLOperator;
import com.oblavel.codebeamer.search.query.antlr.impl.resolver.CbQLTrackerItemChildParentField;
import com.oblavel.codebeamer.wiki.plugins.command.AbstractTestManagementCommand;
import com.oblavel.codebeamer.wiki.plugins.command.ArtifactActivityTrendsCommand;
import com.oblavel.codebeamer.wiki.plugins.command.ArtifactCountTrendsCommand;
import com.oblavel.codebeamer.wiki.plugins.command.CommitTrendsPluginCommand;
import com.oblavel.codebeamer.wiki.plugins.command.IssueCountByFieldCommand;
import com.oblavel.codebeamer.wiki.plugins.command.RequirementCoverageCommand;
import com.oblavel.codebeamer.wiki.plugins.command.TestCaseStatus;
import com.oblavel.codebeamer.wiki.plugins.command.TestCasesByLastRunResultCommand;
import com.oblavel.codebeamer.wiki.plugins.command.TestRunsByAssigneeCommand;
import com.oblavel.codebeamer.wiki.plugins.command.TestRunsByConfigurationCommand;
import com.oblavel.codebeamer.wiki.plugins.command.TestRunsByTestSetCommand;
import com.oblavel.codebeamer.wiki.plugins.command.base.AbstractTimeIntervalDisplayOptionCommand;
import com.oblavel.codebeamer.wiki.plugins.issuecounttrends.IssueCountTrendsCommand;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

/**
 * Implementation of ChartDataCalculator.
 */
public class ChartDataCalculatorImpl implements ChartDataCalculator {

	/**
	 * Parse pattern for the free-text "from" and "to" bounds of test run date filters: four-digit
	 * year, month and day joined by hyphens.
	 */
	private static final String DATE_PATTERN = "yyyy-MM-dd";

	@Autowired
	private ChartDao chartDao;

	@Autowired
	private EntityLabelDao entityLabelDao;

	@Autowired
	private ArtifactManager artifactManager;

	@Autowired
	private TrackerManager trackerManager;
	
	@Autowired
	private TrackerDao trackerDao;
	
	@Autowired
	private TrackerItemStatisticsDao trackerItemStatisticsDao;

	@Autowired
	private ProjectManager projectManager;

	@Autowired
	private TrackerItemManager trackerItemManager;
	
	@Autowired
	private TrackerItemDao trackerItemDao;
	
	@Autowired
	private TestRunManager testRunManager; 

	@Autowired
	private VersionControllerSupport versionControllerSupport;
	
	@Autowired
	private DateRangeAdjustmentParser dateRangeAdjustmentParser;
	
	@Autowired
	private CbQLTrackerItemChildParentField parentChildResolver;

	@Autowired
	private MessageSource messageSource;
	
	/**
	 * Captured once from the JVM default when the object is built, not per user, and used only to
	 * look up translated tracker type names when filtering by type.
	 */
	private Locale defaultLocale = Locale.getDefault();

	/**
	 * Returns a date-by-artifact grid of read or write counts. Every kept artifact gets a 0 cell
	 * for every date in the command's range before any data is added, so days without activity
	 * still appear. A DAO row only adds into a cell that already exists, so rows for unknown
	 * artifacts or for buckets outside the date list are dropped.
	 */
	@Override
	public DateIdentifiableMap<ArtifactDto, Integer> getArtifactActivityTrends(UserDto user, final ArtifactActivityTrendsCommand command) {
		// Explicit artifact ids win; tags are consulted only when no id collection is given at
		// all.
		final Collection<Integer> artifactIds = getIds(user,EntityCache.ARTIFACT_TYPE,command.getArtifactId(),command.getTag());
		final List<Date> dates = command.getDatesInRange();
		final DateIdentifiableMap<ArtifactDto, Integer> result = new DateIdentifiableMap<ArtifactDto, Integer>();
		List<ArtifactDto> artifacts = artifactManager.findById(user, artifactIds);
		// With no artifacts or no dates the empty grid is returned and the DAO is not queried.
		if (artifacts != null && artifacts.size() > 0 && dates != null && dates.size() > 0) {
			// only documents and wiki pages are counted
			Iterator<ArtifactDto> it = artifacts.iterator();
			// Pruning goes through the iterator so the list can be shrunk while it is walked;
			// removing inside a for-each loop would throw ConcurrentModificationException.
			while (it.hasNext()) {
				ArtifactDto artifact = it.next();
				if(!artifact.isA(1) && !artifact.isWikiPage()){
					it.remove();
				}
			}
			// Pre-filling with zero is what makes the later null check on result.get mean "not a
			// tracked date or artifact".
			for (Date date : dates) {
				for (ArtifactDto artifact : artifacts) {
					result.put(date, artifact, 0);
				}
			}
			// range[0] and range[1] are the start and end passed to the trend query; the artifact
			// ids are taken from the pruned list, so removed artifacts are never queried.
			Date[] range = command.getRange(null, null);
			List<ChartArtifactsTrendDto> trends = chartDao.getArtifactsTrend(PersistenceUtils.grabIds(artifacts), range[0], range[1]);
			if (trends != null && trends.size() > 0) {
				Map<Integer, ArtifactDto> lookupMap = PersistenceUtils.createLookupMap(artifacts);
				for (ChartArtifactsTrendDto day : trends) {
					List<ChartArtifactTrendDto> values = day.getValues();
					if (values != null && values.size() > 0) {
						// Maps the row's raw day to its bucket date, so several days can add into
						// one bucket; a bucket that is not among the pre-filled dates gives a null
						// cell and is skipped.
						Date date = command.getGroup(day.getDate());
						for (ChartArtifactTrendDto trend : values) {
							ArtifactDto artifact = lookupMap.get(trend.getArtifact().getId());
							if (artifact != null) {
								Integer value = result.get(date, artifact);
								if (value != null) {
									Long delta = null;
									// Only READ and UPDATE are handled; any other activity throws,
									// but only once a matching row is reached, so an unsupported
									// activity with no data still returns the zero grid.
									switch (command.getActivity()) {
										case READ:
											delta = trend.getReads();
											break;
										case UPDATE:
											delta = trend.getWrites();
											break;
										default:
											throw new IllegalArgumentException("Artifact activity '" + command.getActivity() + "' is not supported");
									}
									// Null or non-positive deltas leave the cell as it is.
									// Example: a cell holding 3 and a row with 2 writes under
									// UPDATE becomes 5.
									if (delta != null && delta > 0) {
										result.put(date, artifact, value + delta.intValue());
									}
								}
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Sums document and wiki page counts of the selected projects per date bucket, starting each
	 * bucket at 0.
	 */
	@Override
	public SortedMap<Date, Integer> getArtifactCountTrends(UserDto user, final ArtifactCountTrendsCommand command) {
		AggregateValuesByDateGroups<ChartProjectTrendDto, Integer> aggregator = new AggregateValuesByDateGroups<ChartProjectTrendDto, Integer>() {
			@Override
			protected Date getDate(ChartProjectTrendDto value) {
				return value.getDate();
			}

			@Override
			protected Integer aggregate(Date dataPointDate, Integer value, ChartProjectTrendDto trend) {
				Long delta = null;
				// A set type reads just its own column and any other type throws. Without a type
				// both columns are added. Example: artifacts 4 and wikipages 3 give 7; artifacts
				// null or 0 and wikipages 3 give 3; both null give 0.
				if (command.getType() != null) {
					switch (command.getType()) {
						case DOCUMENT:
							delta = trend.getArtifacts();
							break;
						case WIKIPAGE:
							delta = trend.getWikipages();
							break;
						default:
							throw new IllegalArgumentException("Artifact type '" + command.getType() + "' is not supported");
					}
				} else {
					if (trend.getArtifacts() != null && trend.getArtifacts() > 0) {
						if (trend.getWikipages() != null && trend.getWikipages() > 0) {
							delta = new Long(trend.getArtifacts() + trend.getWikipages());
						} else {
							delta = trend.getArtifacts();
						}
					} else {
						delta = trend.getWikipages() != null ? trend.getWikipages() : Long.valueOf(0);
					}
				}
				// When the type is set and that column is null, the day counts as nothing.
				return value + (delta != null ? delta.intValue() : 0);
			}

			// Starting value for every date group, including groups that receive no rows.
			@Override
			protected Integer createNullValue(Date date) {
				return 0;
			}
		};

		// As in the activity trend, explicit project ids take precedence over tags.
		Collection<Integer> projectIds = getIds(user,EntityCache.PROJECT_TYPE,command.getProjectId(),command.getTag());

		Date[] range = command.getRange(null, null);
		List<ChartProjectTrendDto> trends = chartDao.getProjectsTrend(projectIds, range[0], range[1]);
		return aggregator.aggregate(trends, command);

	}

	/**
	 * Returns the given ids unchanged when not null, even if empty; only a null id collection with
	 * at least one tag triggers the tag lookup. The lookup map's entry for typeId becomes the
	 * result, so null comes back when nothing of that type carries the tags.
	 */
	private Collection<Integer> getIds(UserDto user, Integer typeId, Collection<Integer> ids, Collection<String> tagNames) {
		if(ids == null && CollectionUtils.isNotEmpty(tagNames)) {
			ids = entityLabelDao.getTaggedEntityIds(user, tagNames, Collections.singletonList(typeId)).get(typeId);
		}
		return ids;
	}
	
	/**
	 * 
	 * @param trackerTypes TrackerTypes that will be filtered
	 * @param types Filter criteria. These strings should be included in the result.
	 */
	private void filterTrackerTypes(Collection<TrackerTypeDto> trackerTypes, List<String> types) {
		// Keeps a tracker type only if some filter string equals, ignoring case, its internal
		// name, its singular display name or its plural display name. A null or empty filter list
		// leaves the collection untouched. The collection is changed in place, so the caller must
		// pass a modifiable one.
		if (CollectionUtils.isNotEmpty(types)) {
			// Matches are collected first and removed after the loop so the collection is not
			// changed while it is being iterated.
			List<TrackerTypeDto> itemsToRemove = Lists.newArrayList();
			for (TrackerTypeDto type : trackerTypes) {
				String typeName = type.getName();
				boolean typeFoundInParameter = false;
				for (String typeParameter : types) {
					if (typeParameter.equalsIgnoreCase(typeName)) {
						typeFoundInParameter = true;
						break;
					}
					// Display names come from the message bundle in the default locale, so a
					// filter typed in another UI language only matches via the internal name. This
					// MessageSource overload throws NoSuchMessageException when a key is missing.
					String typeNameOnUI = messageSource.getMessage("tracker.type." + typeName, null, defaultLocale);
					if (typeParameter.equalsIgnoreCase(typeNameOnUI)) {
						typeFoundInParameter = true;
						break;
					}
					String typeNameUIPlural = messageSource.getMessage("tracker.type." + typeName + ".plural", null, defaultLocale);
					if (typeParameter.equalsIgnoreCase(typeNameUIPlural)) {
						typeFoundInParameter = true;
						break;
					}
				}
				if (!typeFoundInParameter) {
					itemsToRemove.add(type);
				}
			}
			trackerTypes.removeAll(itemsToRemove);
		}
	}
	
	/**
	 * Picks trackers by precedence: explicit tracker ids, else trackers of the listed projects
	 * restricted to a fixed set of types, else trackers and projects found by tags, else an empty
	 * list. A non-empty tracker list short-circuits everything else, including the type filter.
	 */
	private List<TrackerDto> getTrackers(UserDto user, Collection<?> trackers, Collection<?> projects, Collection<String> tagNames, List<String> types, boolean isShowHiddenTrackers) {
		if (trackers != null && trackers.size() > 0) {
			return trackerManager.findById(user, trackers);
		} else if (projects != null && projects.size() > 0) {
			// Starts from the work item types without REVIEW and adds test, release, team,
			// platform, contact, configuration and component types, then narrows by the requested
			// type names.
			Collection<TrackerTypeDto> trackerTypes = new ArrayList<>();
			trackerTypes.addAll(TrackerTypeDto.WORK_ITEM_TYPES);
			
			trackerTypes.remove(TrackerTypeDto.REVIEW);
			trackerTypes.add(TrackerTypeDto.TESTCASE);
			trackerTypes.add(TrackerTypeDto.TEAM);
			trackerTypes.add(TrackerTypeDto.RELEASE);
			trackerTypes.add(TrackerTypeDto.PLATFORM);
			trackerTypes.add(TrackerTypeDto.CONTACT);
			trackerTypes.add(TrackerTypeDto.TESTSET);
			trackerTypes.add(TrackerTypeDto.TESTCONF);
			trackerTypes.add(TrackerTypeDto.COMPONENT);

			filterTrackerTypes(trackerTypes, types);
			
			// When hidden trackers are wanted the visibility argument is null; otherwise
			// Boolean.TRUE is passed.
			return trackerDao.findByProjectsAndTypes(user, projects, trackerTypes, isShowHiddenTrackers ? null : Boolean.TRUE);
		} else if(CollectionUtils.isNotEmpty(tagNames)) {
			// Tags resolve to both tracker and project ids and the method calls itself once with
			// them. Tag names are passed as null, so the call cannot recurse again, and the type
			// list is empty, so requested type names are not applied on this path. If tagged
			// trackers exist, tagged projects are ignored; if neither kind is tagged the result is
			// empty.
			Map<Integer, Set<Integer>> taggedObjects = entityLabelDao.getTaggedEntityIds(user,
				tagNames,
			    Arrays.asList(EntityCache.PROJECT_TYPE, EntityCache.TRACKER_TYPE) );
			return getTrackers(user,
				taggedObjects.get(EntityCache.TRACKER_TYPE),
				taggedObjects.get(EntityCache.PROJECT_TYPE),
				null,
			    Collections.EMPTY_LIST, isShowHiddenTrackers);
		} else {
			return Collections.emptyList();
		}
	} 

	/**
	 * Builds created and resolved counts per date bucket for the chosen trackers. Unlike the other
	 * trends, the bucket list, the bucket of each row, the query range and the DAO query all use
	 * the user's time zone, so buckets follow the user's day boundaries.
	 */
	@Override
	public SortedMap<Date, ChartTrackerItemsTrendDto> getIssueCountTrends(UserDto user, final IssueCountTrendsCommand command) {
		AggregateValuesByDateGroups<ChartTrackerItemsTrendDto, ChartTrackerItemsTrendDto> aggregator = new AggregateValuesByDateGroups<ChartTrackerItemsTrendDto, ChartTrackerItemsTrendDto>() {

			// Adds into the bucket's DTO in place. Example: a bucket at created 2, resolved 1 plus
			// a row with created 3, resolved 0 becomes created 5, resolved 1.
			@Override
			protected ChartTrackerItemsTrendDto aggregate(Date dataPointDate, ChartTrackerItemsTrendDto value, ChartTrackerItemsTrendDto delta) {
				value.setCreated(value.getCreated() + delta.getCreated());
				value.setResolved(value.getResolved() + delta.getResolved());
				return value;
			}

			// A fresh DTO per bucket, so in-place addition never leaks between buckets.
			@Override
			protected ChartTrackerItemsTrendDto createNullValue(Date date) {
				return new ChartTrackerItemsTrendDto(date, 0, 0);
			}

			@Override
			protected Date getDate(ChartTrackerItemsTrendDto value) {
				return value.getDate();
			}

			@Override
			protected List<Date> getDatesInRange(AbstractTimeIntervalDisplayOptionCommand timeCommand) {
				return timeCommand.getPeriods(null, user.getTimeZone());
			}

			@Override
			protected Date getGroup(AbstractTimeIntervalDisplayOptionCommand timeCommand, Date date) {
				return timeCommand.getPeriod(date, user.getTimeZone());
			}
		};

		// Trackers come from ids, projects with type names, or tags, in that order of precedence.
		List<TrackerDto> trackers = getTrackers(user, command.getTrackerId(), command.getProjectId(), command.getTag(), command.getTypes(), command.isShowHiddenTrackers());

		Date[] range = command.getRange(null, user.getTimeZone());
		List<ChartTrackerItemsTrendDto> trends = chartDao.getTrackerItemsTrend(trackers, range[0], range[1], user.getTimeZone());
		return aggregator.aggregate(trends, command);

	}

	/**
	 * Counts items per label of the chosen field across the resolved trackers. The result is an
	 * immutable empty map when there are no trackers, no field or no rows.
	 */
	@Override
	public Map<String, Integer> getIssueCountByField(UserDto user, IssueCountByFieldCommand command) {
		Map<String, Integer> result = Collections.emptyMap();
		List<TrackerDto> trackers = getTrackers(user, command.getTrackerId(), command.getProjectId(), command.getTag(), command.getTypes(), command.isShowHiddenTrackers());
		if (trackers != null && trackers.size() > 0 && command.getField() != null) {
			// The final argument is false, so rows are not split by status here even if the
			// command asks for grouping.
			List<ChartTrackerItemsByLabelDto> entries = chartDao.getTrackerItemsByLabel(command.getField().getId(), null, PersistenceUtils.grabIds(trackers), false);
			if (entries != null && entries.size() > 0) {
				result = getIssueCountByField(command, entries);
			}
		}
		return result;
	}

	/**
	 * Same counting as getIssueCountByField, but one inner map per status name. The outer
	 * LinkedHashMap keeps the grouping order, and each status group is counted separately by the
	 * helper.
	 */
	@Override
	public Map<String, Map<String, Integer>> getIssueCountByFieldAndStatus(UserDto user, IssueCountByFieldCommand command) {
		Map<String, Map<String, Integer>> result  = Collections.emptyMap();
		List<TrackerDto> trackers = getTrackers(user, command.getTrackerId(), command.getProjectId(), command.getTag(),command.getTypes(), command.isShowHiddenTrackers());
		if (trackers != null && trackers.size() > 0 && command.getField() != null) {
			List<ChartTrackerItemsByLabelDto> entries = chartDao.getTrackerItemsByLabel(command.getField().getId(), null, PersistenceUtils.grabIds(trackers), command.isGroupByStatus());
			if (entries != null && entries.size() > 0) {
				Map<String,List<ChartTrackerItemsByLabelDto>> grouped = ChartTrackerItemsByLabelDto.groupByStatusName(entries, false);
				result = new LinkedHashMap<>(grouped.size());
				for(Map.Entry<String,List<ChartTrackerItemsByLabelDto>> group : grouped.entrySet()) {
					result.put(group.getKey(), getIssueCountByField(command, group.getValue()));
				}
			}
		}
		return result;
	}

	/**
	 * Turns label rows into label-to-count entries. With closed items excluded, rows are first
	 * sorted by open count, largest first, so the insertion-ordered map lists the biggest labels
	 * first; with closed items included the DAO order is kept. The sort reorders the caller's
	 * list.
	 */
	protected Map<String, Integer> getIssueCountByField(IssueCountByFieldCommand command, List<ChartTrackerItemsByLabelDto> entries) {
		Map<String, Integer> result = Collections.emptyMap();
			
		if (entries != null && entries.size() > 0) {
			result = new LinkedHashMap<>(entries.size());
			// Example: open counts A=2 and B=5 give the map B=5, A=2.
			if (!command.isIncludeClosed() && entries.size() > 1) {
				Collections.sort(entries, new Comparator<ChartTrackerItemsByLabelDto>() {
					@Override
					public int compare(ChartTrackerItemsByLabelDto entry1, ChartTrackerItemsByLabelDto entry2) {
						return entry2.getOpenCount() - entry1.getOpenCount();
					}
				});
				
			}
			// Labels whose chosen count is 0 are left out, and a repeated label name keeps the
			// count of its last row.
			for (ChartTrackerItemsByLabelDto entry : entries) {
				int count = command.isIncludeClosed() ? entry.getTotalCount() : entry.getOpenCount();
				if (count > 0) {
					result.put(entry.getLabelName(), count);
				}
		
			}
		}
		return result;
	}

	/**
	 * Sums commit counts of one repository per date bucket, starting each bucket at 0; the query
	 * is bounded by the command's range.
	 */
	@Override
	public SortedMap<Date, Integer> getCommitTrends(UserDto user, final CommitTrendsPluginCommand command) {
		Date[] range = command.getRange(null, null);
		Date startDate = range[0];
		Date endDate = range[1];
		List<ChartCommitTrendDto> commitTrend = chartDao.getCommitTrend(command.getRepositoryId(), Boolean.FALSE, startDate, endDate);
		AggregateValuesByDateGroups<ChartCommitTrendDto, Integer> aggregator = new AggregateValuesByDateGroups<ChartCommitTrendDto, Integer>() {

			@Override
			protected Integer aggregate(Date dataPointDate, Integer value, ChartCommitTrendDto delta) {
				return value + delta.getCommitCount().intValue();
			}

			@Override
			protected Integer createNullValue(Date date) {
				return 0;
			}

			@Override
			protected Date getDate(ChartCommitTrendDto value) {
				return value.getDate();
			}
		};
		return aggregator.aggregate(commitTrend, command);
	}

	/**
	 * Gives the item types that have statistics for a release. Anything that is not a release gets
	 * an immutable empty set. For a release, the DAO map entry for its id is returned, which is
	 * null when the DAO has no entry for it.
	 */
	@Override
	public Set<TrackerTypeDto> getReleaseIssueTypes(TrackerItemDto release) {

		Set<TrackerTypeDto> result = Collections.emptySet();
		
		if (isRelease(release)) {
			
			result = trackerItemStatisticsDao.getVersionIssueTypes(Collections.singleton(release)).get(release.getId());
		}

		return result;
	}

	/**
	 * A release here is any item with an id whose tracker reports the version category.
	 */
	private boolean isRelease(TrackerItemDto release) {
		return release != null && release.getId() != null && release.getTracker() != null
				&& release.getTracker().isVersionCategory();
	}
	
	/**
	 * Only a resolved or closed version has an end date. The order of preference is the decoded
	 * custom field, then the close time, then the planned end date; an open version yields null.
	 */
	private Date getReleaseOrCloseDate(TrackerItemDto version, UserDto user) {
		Date until = null;
		if (version.isResolvedOrClosed()) {
			try {
				// Any Throwable during decoding, including a failed cast to Date, is treated as
				// "no value" so the fallbacks still apply.
				until = (Date) TrackerLayoutLabelDto.decodeString(user, version.getCustomField(0), 3);
			} catch (Throwable ex) {
				until = null;
			}
			if (until == null) {
				until = version.getClosedAt();
			}
			if (until == null) {
				until = version.getEndDate();
			}
		}

		return until;
	}

	/**
	 * Returns the latest end date over the versions. As soon as one version has no end date (for
	 * example it is still open), the whole result is null rather than the latest of the others. An
	 * empty collection also gives null.
	 */
	private Date calculateMaxCloseDate(Collection<TrackerItemDto> versions, UserDto user) {
		Date until = null;
		for (TrackerItemDto version : versions) {
			Date closeDate = getReleaseOrCloseDate(version, user);
			if (closeDate == null) {
				return null;
			}
			if (until == null || until.compareTo(closeDate) < 0) {
				until = closeDate;
			}
		}
		return until;
	}

	/**
	 * Earliest start date over the versions, ignoring versions without one; null when none has a
	 * start date.
	 */
	private Date calculateMinStartDate(Collection<TrackerItemDto> versions) {
		Date min = null;
		for (TrackerItemDto version : versions) {
			Date start = version.getStartDate();
			if (start != null && (min == null || min.compareTo(start) > 0)) {
				min = start;
			}
		}
		return min;
	}

	/**
	 * Public entry point; always asks the DAO to append today's point.
	 */
	@Override
	public SortedMap<Date,TrackerItemStatsDto> getReleaseIssueStats(UserDto user, TrackerItemDto release, ReferableDto team, TrackerTypeDto itemType, boolean includeChildReleases, Set<Flag> excludeStatuses) {
		return getReleaseIssueStats(user, release, team, itemType, includeChildReleases, true, excludeStatuses);
	}
	
	/**
	 * An argument that is not a release yields an empty sorted map. Otherwise the release list is
	 * either the release with its child releases, collected by the item manager, or the release
	 * alone. A single item type becomes a one-element type list and a null type stays null.
	 */
	private SortedMap<Date,TrackerItemStatsDto> getReleaseIssueStats(UserDto user, TrackerItemDto release, ReferableDto team, TrackerTypeDto itemType, boolean includeChildReleases, boolean appendToday, Set<Flag> excludeStatuses) {
		// Could be called with optional release field, so leave it as if nothing has been provided
		SortedMap<Date,TrackerItemStatsDto> result = new TreeMap<Date,TrackerItemStatsDto>();
		if (isRelease(release)) {
			List<TrackerItemDto> releases = new ArrayList<TrackerItemDto>();
			if (includeChildReleases) {
				releases = trackerItemManager.collectReleases(user, release, releases);
			} else {
				releases.add(release);
			}
			
			result = getReleaseIssueStats(user, release, team, itemType != null ? Collections.singletonList(itemType) : null, includeChildReleases, appendToday, releases, excludeStatuses);
			
		}
		return result;
	}

	/**
	 * Queries per-release, per-day, per-type statistics over the span from the earliest start to
	 * the latest end of the releases, using team statistics when a team is given, then folds them
	 * into one stats DTO per day.
	 */
	private SortedMap<Date,TrackerItemStatsDto> getReleaseIssueStats(UserDto user, TrackerItemDto release, ReferableDto team, Collection<TrackerTypeDto> allowedTypes, boolean includeChildReleases, boolean appendToday, List<TrackerItemDto> releases, Set<Flag> excludeStatuses) {
		SortedMap<Date,TrackerItemStatsDto> result = new TreeMap<Date,TrackerItemStatsDto>();
		List<Integer> releaseIdList = PersistenceUtils.grabIds(releases);
		Date startDate = calculateMinStartDate(releases);
		Date until = calculateMaxCloseDate(releases, user);
		Map<Integer, SortedMap<Date,Map<TrackerTypeDto, TrackerItemStatsDto>>> statsAllReleases = team != null ? trackerItemStatisticsDao.getTeamReleaseStats(team, releaseIdList, allowedTypes, startDate, until, appendToday, excludeStatuses) : trackerItemStatisticsDao.getVersionIssueStats(releaseIdList, allowedTypes, startDate, until, appendToday, excludeStatuses);

		// The default to ITEM is applied after the DAO call, so the query still receives null or
		// empty types while the folding below reads only the ITEM entries.
		if (allowedTypes == null || allowedTypes.isEmpty()) {
			allowedTypes = new HashSet<TrackerTypeDto>();
			allowedTypes.add(TrackerTypeDto.ITEM);
		}
		
		// With child releases every release's days are merged into copies; without them only the
		// requested release's own entry is read.
		if (includeChildReleases) {

			result = mergeReleaseIssueStats(statsAllReleases, allowedTypes);

		} else {

			// The first value seen for a day is stored as is and later types are added into it, so
			// the DAO's DTO itself is changed. Example: a day with stats for two allowed types
			// ends with one DTO holding their sum.
			SortedMap<Date,Map<TrackerTypeDto, TrackerItemStatsDto>> stats = statsAllReleases.get(release.getId());

			if (stats != null && stats.size() > 0) {
				for (Entry<Date,Map<TrackerTypeDto, TrackerItemStatsDto>> day : stats.entrySet()) {
					for (TrackerTypeDto allowedType : allowedTypes) {
						TrackerItemStatsDto value = day.getValue() != null ? day.getValue().get(allowedType) : null;
						if (value != null) {
							TrackerItemStatsDto dayStats = result.get(day.getKey());
							if (dayStats == null) {
								result.put(day.getKey(), value);
							} else {
								dayStats.add(value);
							}
						}
					}
				}
			}
		}

		return result;
	}
	
	/**
	 * Builds release statistics for every item type except ITEM, the excluded types, SCM
	 * repository types and a fixed list of non-issue types, caching the result per user. A null
	 * release returns a new empty map without touching the cache. excludeItemTypes must not be
	 * null, since HashSet.removeAll rejects a null argument.
	 */
	@Override
	public SortedMap<Date,TrackerItemStatsDto> getSelectiveReleaseIssueStats(UserDto user, TrackerItemDto release, ReferableDto team, Collection<TrackerTypeDto> excludeItemTypes, boolean includeChildReleases, boolean includeTodayCalculateStatistic, Set<Flag> excludeStatuses) {
		
		if (release == null) {
			return new TreeMap<Date,TrackerItemStatsDto>();
		}
		
		Set<TrackerTypeDto> allowedTypes = new HashSet<TrackerTypeDto>(TrackerTypeDto.TYPES);
		allowedTypes.remove(TrackerTypeDto.ITEM);
		allowedTypes.removeAll(excludeItemTypes);
		allowedTypes.removeAll(TrackerTypeDto.SCMRepositoryTypes);
		allowedTypes.removeAll(Arrays.asList(TrackerTypeDto.TEAM, TrackerTypeDto.PULL, TrackerTypeDto.MILESTONE, TrackerTypeDto.PLATFORM, TrackerTypeDto.REVIEW, TrackerTypeDto.TEST, TrackerTypeDto.WORKLOG, TrackerTypeDto.FORUM_POST, TrackerTypeDto.COMPONENT, TrackerTypeDto.CONTACT));

		// The key covers release, team, child-release flag, allowed types, today flag and excluded
		// statuses, so any change to these misses the cache. The cached map is the same object
		// that is returned and that the today step below may rewrite.
		EntityCache entityCache = EntityCache.getInstance(user);
		String key = generateStatsKey(release, team, includeChildReleases, allowedTypes, includeTodayCalculateStatistic, excludeStatuses);
		SortedMap<Date,TrackerItemStatsDto> result;
		if (entityCache.hasResource(key)) {
			result = (SortedMap<Date, TrackerItemStatsDto>) entityCache.getResource(key);
		} else {
			result = processGetReleaseIssueStats(user, release, team, includeChildReleases, allowedTypes, includeTodayCalculateStatistic, excludeStatuses);
			entityCache.addResource(key, result);
		}
		
		//check that todays statistic is available for the release or not
		if (includeTodayCalculateStatistic && result.size() == 1) {
			// With today requested and only one point, the statistics are computed again without
			// today. If that also gives one point, the map is replaced by two entries: the
			// no-today value keyed at the current time truncated to the hour, then the with-today
			// value keyed at the current time truncated to the second. Example: at 14:37:22 the
			// keys are 14:00:00 and 14:37:22; exactly on the hour both keys match and only the
			// second value remains.
			SortedMap<Date,TrackerItemStatsDto> withoutToday = processGetReleaseIssueStats(user, release, team, includeChildReleases, allowedTypes, false, excludeStatuses);
			if (withoutToday.size() == 1) {
				Entry<Date,TrackerItemStatsDto> todayData = result.entrySet().iterator().next();
				TrackerItemStatsDto savedTodayStat = withoutToday.values().iterator().next();
				result.clear();
				result.put(DateUtils.truncate(new Date(), Calendar.HOUR_OF_DAY), savedTodayStat);
				result.put(DateUtils.truncate(new Date(), Calendar.SECOND), todayData.getValue());
			}
		}
		return result;
	}
	
	/**
	 * Joins five parts with "@": release id, team toString, type ids sorted by id with no
	 * separator, the two booleans written side by side, and flag names in enum order. Example:
	 * release 42, no team, type ids 3 and 5, children true, today false, no flags gives
	 * "42@null@35@truefalse@null". Sorting makes the key independent of set iteration order.
	 */
	private String generateStatsKey(TrackerItemDto release, ReferableDto team, boolean includeChildReleases, Set<TrackerTypeDto> allowedTypes, boolean includeTodayCalculateStatistic, Set<Flag> excludeStatuses) {
		
		StringBuilder sb = new StringBuilder();
		
		//first part:
		if (release != null) {
			sb.append(release.getId());
		} else {
			sb.append("null");
		}
		sb.append("@");
		//second part:
		if (team != null) {
			sb.append(team.toString());
		} else {
			sb.append("null");
		}
		sb.append("@");
		//third part;
		if (allowedTypes != null) {
			List<TrackerTypeDto> typeList = new ArrayList<TrackerTypeDto>(allowedTypes);
			Collections.sort(typeList, new IdComparator());
			for (TrackerTypeDto allowedType : typeList) {
				sb.append(allowedType.getId());
			}
		}
		else {
			sb.append("null");
		}
		sb.append("@");
		//fourth part;
		sb.append(includeChildReleases);
		sb.append(includeTodayCalculateStatistic);
		sb.append("@");
		//fifth part
		if (excludeStatuses != null) {
			List<Flag> flags = new ArrayList<TrackerItemDto.Flag>(excludeStatuses);
			Collections.sort(flags);
			for (Flag flag : flags) {
				sb.append(flag.name());
			}
		}
		else {
			sb.append("null");
		}
		
		
		return sb.toString();
	}

	/**
	 * Resolves the release list through the version controller support, with the release and all
	 * its descendants or the release alone, then runs the shared statistics calculation.
	 */
	private SortedMap<Date, TrackerItemStatsDto> processGetReleaseIssueStats(UserDto user, TrackerItemDto release,
			ReferableDto team, boolean includeChildReleases,
			Set<TrackerTypeDto> allowedTypes, boolean appendToday, Set<Flag> excludeStatuses) {
		List<TrackerItemDto> releases;
		if (includeChildReleases) {
			releases = versionControllerSupport.findReleaseAndAllDescendants(user, release, false);
		} else {
			releases = Collections.singletonList(release);
		}
		
		return getReleaseIssueStats(user, release, team, allowedTypes, includeChildReleases, appendToday, releases, excludeStatuses);
	}

	/**
	 * Sums statistics per day across all releases and the given tracker types into a new sorted
	 * map. Each value is wrapped in a new DTO before it is stored or added, so the input
	 * statistics are left unchanged. Null or empty input gives an empty map.
	 */
	@Override
	public SortedMap<Date,TrackerItemStatsDto> mergeReleaseIssueStats(Map<Integer, SortedMap<Date,Map<TrackerTypeDto, TrackerItemStatsDto>>> statsAllReleases, Collection<TrackerTypeDto> trackerTypes) {
		SortedMap<Date,TrackerItemStatsDto> result = new TreeMap<Date,TrackerItemStatsDto>();
		if (statsAllReleases != null && statsAllReleases.size() > 0) {
			for (SortedMap<Date,Map<TrackerTypeDto, TrackerItemStatsDto>> releaseStats : statsAllReleases.values()) {
				if (releaseStats != null && releaseStats.size() > 0) {
					for (Entry<Date,Map<TrackerTypeDto, TrackerItemStatsDto>> day : releaseStats.entrySet()) {
						for (TrackerTypeDto trackerType : trackerTypes) {
							// Example: two releases with stats on the same day end as one DTO for
							// that day built from the first copy plus the second.
							TrackerItemStatsDto value = day.getValue() != null ? new TrackerItemStatsDto(day.getValue().get(trackerType)) : null;
							if (value != null) {
								TrackerItemStatsDto cumulativeStats = result.get(day.getKey());
								if (cumulativeStats == null) {
									result.put(day.getKey(), value);
								} else {
									cumulativeStats.add(value);
								}
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns one count of referring test cases per non-folder requirement, in the iteration order
	 * of the referring-test-case map; a null list counts as 0. No requirement trackers gives an
	 * empty list.
	 */
	@Override
	public List<Integer> getTestCaseCounts(UserDto user, RequirementCoverageCommand command) {
		ArrayList<Integer> testCaseCounts = new ArrayList<Integer>();

		List<TrackerDto> requirementTrackers = findRequirementTrackers(user, command);
		if (requirementTrackers != null && ! requirementTrackers.isEmpty()) {
			List<Integer> ids = PersistenceUtils.grabIds(requirementTrackers);
			List<TrackerItemDto> requirements = trackerItemManager.findByTracker(user, ids, null);
			Map<Integer, TrackerItemDto> lookup = PersistenceUtils.createLookupMap(requirements);
			// Source trackers are optional; without them null is passed to the test case lookup.
			List<TrackerDto> sourceTrackers = command.getSourceTrackerId() != null ? trackerManager.findById(user, command.getSourceTrackerId()) : null;
			Map<Integer,List<TrackerItemDto>> referringTestCases = TestingManager.findReferringTestCasesForRequirements(requirements, user, command.getTrackerTypeId(), sourceTrackers);
			// Keys of the referring map are requirement ids, looked up in the requirements loaded
			// above.
			for (Entry<Integer, List<TrackerItemDto>> entry : referringTestCases.entrySet()) {
				TrackerItemDto item = lookup.get(entry.getKey());
				// grouping items (folders) are skipped
				if(!item.isGroupingItem()){
					List<TrackerItemDto> testCases = entry.getValue();
					if (testCases != null) {
						testCaseCounts.add(testCases.size());
					} else {
						testCaseCounts.add(0);
					}
				}
			}
		}

		return testCaseCounts;
	}

	/**
	 * Counts test runs of the tracker per item referenced by the platform field and per
	 * resolution; the key criteria are passed to filter the referenced configuration items.
	 */
	@Override
	public Map<TrackerItemDto, Map<NamedDto, Integer>> getTestRunsByConfiguration(UserDto user, TrackerDto testRunTracker, TrackerDto configurationTracker, Criteria criteria, Criteria keyCriteria) {

		return chartDao.getTrackerItemCountByRefFieldValueAndResolution(user, testRunTracker, new TrackerItemDto(), TrackerItemFieldHandler.PLATFORM_LABEL_ID, criteria, keyCriteria, null);
	}
	
	/**
	 * Counts runs per assigned user and resolution; here the key restriction is passed in the
	 * id-criteria position instead.
	 */
	@Override
	public Map<UserDto, Map<NamedDto, Integer>> getTestRunsByAssignee(UserDto user, TrackerDto tracker, Criteria criteria, Criteria keyIdCriteria) {
		return chartDao.getTrackerItemCountByRefFieldValueAndResolution(user, tracker, new UserDto(), TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID, criteria, null, keyIdCriteria);
	}
	
	/**
	 * Same counting as by configuration, grouped by the subject reference field.
	 */
	@Override
	public Map<TrackerItemDto, Map<NamedDto, Integer>> getTestRunsByTestSet(UserDto user, TrackerDto tracker, Criteria keyCriteria, Criteria criteria) {
		return chartDao.getTrackerItemCountByRefFieldValueAndResolution(user, tracker, new TrackerItemDto(), TrackerItemFieldHandler.SUBJECT_LABEL_ID, criteria, keyCriteria, null);
	}
	
	private List<TrackerDto> findRequirementTrackers(UserDto user, RequirementCoverageCommand command) {
		return findTrackersByIdOrProject(user, command.getProjectId(), command.getTrackerId(), TrackerTypeDto.REQUIREMENT);
	}
	
	private List<TrackerDto> findTestCaseTrackers(UserDto user, TestCasesByLastRunResultCommand command) {
		return findTrackersByIdOrProject(user, command.getProjectId(), command.getTrackerId(), TrackerTypeDto.TESTCASE);
	}
	
	/**
	 * Explicit tracker ids win and are filtered to the requested type, dropping nulls; an empty id
	 * list gives an empty result even if a project is set. Otherwise the project's default tracker
	 * of that type is returned as a one-element list, which holds null when the project has no
	 * such default. With neither input, or an unknown project, the list is empty.
	 */
	private List<TrackerDto> findTrackersByIdOrProject(UserDto user, Integer projectId, List<Integer> trackerIds, TrackerTypeDto type) {
		if (trackerIds != null) {
			List<TrackerDto> trackers = trackerManager.findById(user, trackerIds);
			List<TrackerDto> result = new ArrayList<TrackerDto>();
			for (TrackerDto tracker : trackers) {
				if (tracker != null && tracker.isA(type)) {
					result.add(tracker);
				}
			}
			return result;
		} else if (projectId != null) {
			ProjectDto project = projectManager.findById(user, projectId);
			if (project != null) {
				TrackerDto tracker = trackerManager.findDefaultTrackerOfType(user, project.getId(), type);
				return Collections.singletonList(tracker);
			}
		}
		return Collections.emptyList();
	}

	/**
	 * Counts the last run of each non-folder test case by result. Configuration and release
	 * filters are applied only when a project id is also set. The map is filled in the order
	 * Passed, Failed, Blocked, NotRun, and stays empty when no test case tracker is found.
	 */
	@Override
	public Map<CoverageStatus, Integer> getTestRunCountByResult(UserDto user, TestCasesByLastRunResultCommand command) {
		Map<CoverageStatus, Integer> result = new LinkedHashMap<CoverageStatus, Integer>();
		List<TrackerDto> testCaseTrackers = findTestCaseTrackers(user, command);
		List<NamedDto> configurations = new ArrayList<NamedDto>();
		TrackerItemDto release = null;
		if (testCaseTrackers != null && ! testCaseTrackers.isEmpty()) {
			if (command.getConfigurationId() != null && command.getProjectId() != null) {
				List<TrackerItemDto> resolvedConfigurations = trackerItemManager.findById(user, command.getConfigurationId());
				configurations.addAll(resolvedConfigurations);
			}
			
			if (command.getReleaseId() != null && command.getProjectId() != null) {
				release = trackerItemManager.findById(user, command.getReleaseId()); 
			}
			
			List<Integer> trackerIds = PersistenceUtils.grabIds(testCaseTrackers);
			List<TrackerItemDto> testCases = trackerItemManager.findByTracker(user, trackerIds, null);
			// The status filter runs before folders are dropped; ALL or an unknown filter keeps
			// every test case.
			testCases = filterTestCases(testCases, TestCaseStatus.lookup(command.getStatusFilter()));
			Set<Integer> noFolders = new HashSet<Integer>();
			for (TrackerItemDto testCase : testCases) {
				// grouping items (folders) are skipped
				if (!testCase.isGroupingItem()) {
					noFolders.add(testCase.getId());
				}
			} 
			// Counts cover only the entries returned by the last-run lookup for these ids,
			// release, configurations and build.
			Map<Integer, TrackerItemDto> testCaseRunsForTestCasesMap = testRunManager.findLastTestRuns(user, TrackerTypeDto.TESTCASE, noFolders, release, configurations, command.getBuild());
			int failed = 0;
			int passed = 0;
			int blocked = 0;
			int notRun = 0;
			// A run without a result, or with any result other than passed, failed or blocked,
			// counts as not run.
			for (TrackerItemDto run : testCaseRunsForTestCasesMap.values()) {
				TestRunResult r = TestRun.getTestRunResult(run, null);
				if (r == null) {
					notRun++;
					continue;
				}
				switch (r) {
				case PASSED:
					passed++;
					break;
				case FAILED:
					failed++;
					break;
				case BLOCKED:
					blocked++;
					break;
				default:
					notRun++;
				}
			}
			
			result.put(CoverageStatus.Passed, passed);
			result.put(CoverageStatus.Failed, failed);
			result.put(CoverageStatus.Blocked, blocked);
			result.put(CoverageStatus.NotRun, notRun);
		} 
		return result;
		
	}

	/**
	 * Builds per-configuration run counts by coverage status for a project; without a project id,
	 * or when the project has no default configuration tracker, an empty map is returned.
	 */
	@Override
	public Map<NamedDto, Map<CoverageStatus, Integer>> getTestRunsByConfiguration(UserDto user, TestRunsByConfigurationCommand command) {
		if (command.getProjectId() != null) {
			ProjectDto project = projectManager.findById(user, command.getProjectId());
			TrackerDto configurationTracker = trackerManager.findDefaultTrackerOfType(user, project.getId(), TrackerTypeDto.TESTCONF);
			if (configurationTracker != null) {
				
		
				// Key criteria restrict the configuration items: in the configuration tracker,
				// optionally of one status (-1 means any), and optionally with a summary
				// containing the given name, ignoring case. The name is escaped by the database
				// provider before it is put into the LIKE clause.
				Criteria keyCriteria = new Criteria();
				keyCriteria.add(new TrackerItemFieldCriterion(new TrackerLayoutLabelDto(1), "=", configurationTracker.getId().toString()));
				if (command.getConfigurationStatusId() != null && !command.getConfigurationStatusId().equals(-1)) {
					keyCriteria.add(new TrackerItemFieldCriterion(new TrackerLayoutLabelDto(7), TrackerItemFieldCriterion.OPERATORS[0], command.getConfigurationStatusId().toString()));
				}
				if (StringUtils.isNotBlank(command.getConfigurationName())) {
					keyCriteria.add(new Criterion(" UPPER(TASK.summary) LIKE UPPER('%" + DatabaseProviderFactory.getProvider().escapeString(command.getConfigurationName()) + "%')"));
				}
				
			
	
				
				// Run criteria keep only runs without a parent run and within the submitted-at
				// date range.
				Criteria criteria = new Criteria();
				criteria.add(parentChildResolver.resolve(new QueryContext(), "childId", CbQLOperator.IS_NULL.getCbQlOp(), Collections.singletonList(CbQLOperator.IS_NULL.getCbQlOp())));
				DateRange dateRange = new DateRange(command.getTestRunFromDate(), command.getTestRunToDate());
				addSubmittedAtDateRangeRestrictionToCriteria(dateRange, criteria);
				
				// Loaded with the same key criteria so configurations without runs can still be
				// added with an empty map.
				List<TrackerItemDto> configurations = trackerItemDao.findByCriteria(user, keyCriteria, null, TrackerItemRowHandler.RESOLVE_PERMISSION_REFS);
				
				TrackerDto testRunTracker;
				// An explicit test run tracker must exist and be of the test run type, otherwise
				// IllegalArgumentException is thrown; without one, the project's default test run
				// tracker is used.
				if (command.getTestRunTrackerId() == null) {
					testRunTracker = trackerManager.findDefaultTrackerOfType(user, project.getId(), TrackerTypeDto.TESTRUN);
				} else {
					testRunTracker = trackerManager.findById(user, command.getTestRunTrackerId());
					if (testRunTracker == null || !testRunTracker.getType().equals(TrackerTypeDto.TESTRUN)) {
						throw new IllegalArgumentException(command.getTestRunTrackerId() + " tracker is not present, or is not a test run tracker!");
					}
				}
				
				
				Map<TrackerItemDto, Map<NamedDto, Integer>> runStatistics = getTestRunsByConfiguration(user, testRunTracker, configurationTracker, criteria, keyCriteria);
				
				//if a configuration status or name is given, remove the 'Unset' key:
				if ((command.getConfigurationStatusId() != null && !command.getConfigurationStatusId().equals(-1)) || StringUtils.isNotBlank(command.getConfigurationName())) {
					// Keys are collected first and removed afterwards so the map is not changed
					// while its key set is iterated.
					List<TrackerItemDto> keysToRemove = new ArrayList<TrackerItemDto>();
					for (TrackerItemDto key : runStatistics.keySet()) {
						if (key.getName().equals("Unset")) {
							keysToRemove.add(key);
						}
					}	
					for (TrackerItemDto keyToRemove : keysToRemove) {
						runStatistics.remove(keyToRemove);
					}
				}
				
				// Results are ordered by name. Each resolution maps to a coverage status, and if
				// two resolutions map to one status the later count replaces the earlier.
				Map<NamedDto, Map<CoverageStatus, Integer>> result = new TreeMap<NamedDto, Map<CoverageStatus, Integer>>(new NamedDtoByNameComparator());
				for (Entry<TrackerItemDto, Map<NamedDto, Integer>> entry : runStatistics.entrySet()) {
					Map<CoverageStatus, Integer> mapForConfig = new TreeMap<CoverageStatus, Integer>();
					
					Map<NamedDto, Integer> v = entry.getValue();
					if (v != null) {
						for (NamedDto k : v.keySet()) {
							CoverageStatus s = CoverageStatus.fromResolution(k);
							mapForConfig.put(s, v.get(k));
						}
					}
					
					result.put(entry.getKey(), mapForConfig);
				}
				// Configurations that matched the criteria but have no runs get an immutable empty
				// map.
				for (TrackerItemDto configuration : configurations) {
					if (!result.containsKey(configuration)) {
						result.put(configuration, Collections.<CoverageStatus, Integer> emptyMap());
					}
				}
				return result;
			}
		}
		return Collections.emptyMap();
	}

	/**
	 * Builds per-test-set run counts by coverage status. Test sets come from the project's default
	 * test set tracker or from the chosen trackers, and run counts from their related test run
	 * trackers; with no test sets an empty map is returned.
	 */
	@Override
	public Map<TrackerItemDto, Map<CoverageStatus, Integer>> getTestRunsByTestSet(UserDto user, TestRunsByTestSetCommand command) {
		// An id of -1 for the status or the test set means no filter.
		Criteria keyCriteria = new Criteria();
		if (command.getTestSetStatusId() != null && !command.getTestSetStatusId().equals(-1)) {
			keyCriteria.add(new TrackerItemFieldCriterion(new TrackerLayoutLabelDto(7), TrackerItemFieldCriterion.OPERATORS[0], command.getTestSetStatusId().toString()));
		}
	
		if (command.getTestSetId() != null && !command.getTestSetId().equals(-1)) {
			keyCriteria.add(new TrackerItemFieldCriterion(new TrackerLayoutLabelDto(0), TrackerItemFieldCriterion.OPERATORS[0], command.getTestSetId().toString()));
		}
		

		
		// The same key criteria filter both the test set list and the grouping keys of the run
		// counts.
		List<TrackerItemDto> testSets = findTestSetsByCommand(user, command, keyCriteria);
		
		Criteria criteria = new Criteria();
		criteria.add(parentChildResolver.resolve(new QueryContext(), "childId", CbQLOperator.IS_NULL.getCbQlOp(), Collections.singletonList(CbQLOperator.IS_NULL.getCbQlOp())));
		
		if (testSets != null && ! testSets.isEmpty()) {
			
			Set<TrackerDto> testRunTrackers = findTestRunTrackers(user, command);
		
			// Counts from several run trackers are merged with putAll, so a test set appearing
			// under two trackers keeps the counts of the one processed last.
			Map<TrackerItemDto, Map<NamedDto, Integer>> statistics = new TreeMap<TrackerItemDto, Map<NamedDto, Integer>>();
			for (TrackerDto tracker : testRunTrackers) {
				Map<TrackerItemDto, Map<NamedDto, Integer>> r = getTestRunsByTestSet(user, tracker, keyCriteria, criteria);
				if (r != null) {
					statistics.putAll(r);
				} 
			}
						
			Map<TrackerItemDto, Map<CoverageStatus, Integer>> result = new TreeMap<TrackerItemDto, Map<CoverageStatus, Integer>>(new NamedDtoByNameComparator());
			
			// The "Unset" bucket is shown only when neither a status nor a test set filter is
			// active, and only the first such key is used.
			for (TrackerItemDto item : statistics.keySet()) {
				if (item.getName().equals("Unset") && (command.getTestSetStatusId() == null || command.getTestSetStatusId().equals(-1)) && (command.getTestSetId() == null || command.getTestSetId().equals(-1))) {
					addItemToResult(statistics, result, item);
					break;
				}
			}
			
			// Each listed test set is added with its converted counts or an empty map.
			for (TrackerItemDto testSet : testSets) {
				addItemToResult(statistics, result, testSet);
			}
			
			//add test sets with no information
			for (TrackerItemDto testSet : testSets) {
				if (!result.containsKey(testSet)) {
					result.put(testSet, Collections.<CoverageStatus, Integer> emptyMap());
				}
			}	
					

			return result;
		}
		
		return Collections.emptyMap();
	}

	/**
	 * Converts one key's resolution counts into coverage-status counts in a TreeMap; a key with no
	 * counts gets an immutable empty map. Later resolutions mapping to the same status overwrite
	 * earlier ones.
	 */
	private void addItemToResult(Map<TrackerItemDto, Map<NamedDto, Integer>> statistics, Map<TrackerItemDto, Map<CoverageStatus, Integer>> result, TrackerItemDto testSet) {
		Map<NamedDto, Integer> counts = statistics.get(testSet);
		if (counts != null) {
			Map<CoverageStatus, Integer> mapForItem = new TreeMap<CoverageStatus, Integer>();
			for (Entry<NamedDto, Integer> entry : counts.entrySet()) {
				CoverageStatus status = CoverageStatus.fromResolution(entry.getKey());
				mapForItem.put(status, entry.getValue());
			}
			result.put(testSet, mapForItem);
		} else {
			result.put(testSet, Collections.<CoverageStatus, Integer> emptyMap());
		}
	}

	/**
	 * Builds per-assignee run counts by coverage status, ordered by user name, for top-level runs
	 * within the date range and optional run status.
	 */
	@Override
	public Map<UserDto, Map<CoverageStatus, Integer>>  getTestRunsByAssignee(UserDto user, TestRunsByAssigneeCommand command) {
		// A user id of -1 means all users, so no key restriction is added.
		Criteria keyIdCriteria = new Criteria();
		if (command.getUserId() != null && !command.getUserId().equals(-1)) {
			keyIdCriteria.add(new Criterion("REF.to_id = " + command.getUserId().toString()));
		}
			
		Criteria criteria = new Criteria();
		criteria.add(parentChildResolver.resolve(new QueryContext(), "childId", CbQLOperator.IS_NULL.getCbQlOp(), Collections.singletonList(CbQLOperator.IS_NULL.getCbQlOp())));
		DateRange dateRange = new DateRange(command.getTestRunFromDate(), command.getTestRunToDate());
		addSubmittedAtDateRangeRestrictionToCriteria(dateRange, criteria);
		
		if (command.getTestRunStatusId()!= null && !command.getTestRunStatusId().equals(-1)) {
			criteria.add(new TrackerItemFieldCriterion(new TrackerLayoutLabelDto(7), TrackerItemFieldCriterion.OPERATORS[0], command.getTestRunStatusId().toString()));
		}
		TrackerDto testRunTracker = null;
		
		// An explicit run tracker id other than -1 is tried first; if it is missing or not found,
		// the project's default test run tracker is used, which needs a project id.
		if (command.getTestRunTrackerId() != null && !command.getTestRunTrackerId().equals(-1)) {
			testRunTracker = trackerManager.findById(user, command.getTestRunTrackerId());
		}
		if (testRunTracker == null) {		
			ProjectDto project = projectManager.findById(user, command.getProjectId());
			testRunTracker = trackerManager.findDefaultTrackerOfType(user, project.getId(), TrackerTypeDto.TESTRUN);
		}
		
		Map<UserDto, Map<NamedDto, Integer>> statistics = getTestRunsByAssignee(user, testRunTracker, criteria, keyIdCriteria);
		// Assignees with no counts, or rejected by isUserIncludedInCalculation, are left out of
		// the result.
		Map<UserDto, Map<CoverageStatus, Integer>> result = new TreeMap<UserDto, Map<CoverageStatus, Integer>>(new NamedDtoByNameComparator());
		for (UserDto assignee : statistics.keySet()) {
			Map<NamedDto, Integer> counts = statistics.get(assignee);
			if (counts != null && isUserIncludedInCalculation(assignee, command)) {
				Map<CoverageStatus, Integer> mapForUser = new TreeMap<CoverageStatus, Integer>();
				for (Entry<NamedDto, Integer> entry : counts.entrySet()) {
					CoverageStatus status = CoverageStatus.fromResolution(entry.getKey());
					mapForUser.put(status, entry.getValue());
				}
				result.put(assignee, mapForUser);
			}
		}
		return result;
	}
	
	/**
	 * When inactive users are hidden, only activated users pass. When they are shown, every user
	 * passes unless a specific user is selected, in which case the "Unset" entry is dropped.
	 */
	private boolean isUserIncludedInCalculation(UserDto user, TestRunsByAssigneeCommand command) {
		boolean result = true;
		if (!command.isShowInactiveUsers()) {
			result = user.isActivated();
		} else if (command.getUserId() != null && !command.getUserId().equals(-1)) {
			if (user.getName().equals("Unset")) {		
				result = false;
			}
		}
		return result;
	}

	/**
	 * Adds submitted-at bounds to the criteria. A recognised predefined range supplies both
	 * bounds. Otherwise each non-blank from/to string is parsed on its own, and a string that
	 * fails to parse is printed and skipped, so only that bound is left out.
	 */
	private void addSubmittedAtDateRangeRestrictionToCriteria(DateRange dateRange, Criteria keyCriteria) {
		PredefinedDateRange predefinedDateRange = dateRangeAdjustmentParser.getPredefinedDateRange(dateRange);
        // A new formatter per call, since SimpleDateFormat is not thread-safe; it parses in the
        // JVM default time zone.
        SimpleDateFormat simpleDateFormat =  new SimpleDateFormat(DATE_PATTERN); 
        if (predefinedDateRange == null) { 
			if (StringUtils.isNotBlank(dateRange.getFrom())) {
				try {
					Date fromDate = simpleDateFormat.parse(dateRange.getFrom());
					keyCriteria.add(Restrictions.ge("TASK.submitted_at", fromDate));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			
			if (StringUtils.isNotBlank(dateRange.getTo())) {
				try {
					Date toDate = simpleDateFormat.parse(dateRange.getTo());
					// Moves the "to" day to its last millisecond so runs submitted during that day
					// are included. Example: a parsed midnight becomes 23:59:59.999 of the same
					// day.
					Calendar toCalendar = new GregorianCalendar();
					toCalendar.setTimeInMillis(toDate.getTime());
					toCalendar.set(Calendar.HOUR, 23);
					toCalendar.set(Calendar.MINUTE, 59);
					toCalendar.set(Calendar.SECOND, 59);
					toCalendar.set(Calendar.MILLISECOND, 999);
					keyCriteria.add(Restrictions.le("TASK.submitted_at", toCalendar.getTime()));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
        } else {
        	keyCriteria.add(Restrictions.ge("TASK.submitted_at", predefinedDateRange.getFrom().toDate()));
        	keyCriteria.add(Restrictions.le("TASK.submitted_at", predefinedDateRange.getTo().toDate()));
        }
		
	}
	
	
	/**
	 * With a project and no tracker ids, takes items of the project's default test set tracker;
	 * with tracker ids, takes items of those trackers that are test set trackers. Both lookups
	 * apply the key criteria. A missing default tracker, or no ids and no project, gives an empty
	 * list.
	 */
	private List<TrackerItemDto> findTestSetsByCommand(UserDto user, AbstractTestManagementCommand command, Criteria keyCriteria) {
		List<TrackerItemDto> testSets = new ArrayList<TrackerItemDto>();
		if (command.getProjectId() != null && (command.getTrackerId() == null || command.getTrackerId().isEmpty())) {
			ProjectDto project = projectManager.findById(user, command.getProjectId());
			TrackerDto testSetTracker = trackerManager.findDefaultTrackerOfType(user, project.getId(), TrackerTypeDto.TESTSET);
			if (testSetTracker != null) {
				testSets = trackerItemManager.findByTracker(user, Collections.singletonList(testSetTracker.getId()), null, keyCriteria);
			}
		} else if (command.getTrackerId() != null) {
			List<TrackerDto> trackers = trackerManager.findById(user, command.getTrackerId());
			List<TrackerDto> testSetTrackers = new ArrayList<TrackerDto>();
			for (TrackerDto tracker : trackers) {
				if (tracker != null && tracker.isTestSet()) {
					testSetTrackers.add(tracker);
				}
			}
			testSets = trackerItemManager.findByTracker(user, PersistenceUtils.grabIds(testSetTrackers), null, keyCriteria);
		}
		return testSets;
	}
	
	
	/**
	 * With a project and no tracker ids, uses the project's default test run tracker. With tracker
	 * ids, each test set tracker contributes its default related test run tracker; the set removes
	 * duplicates when several test set trackers share one.
	 */
	private Set<TrackerDto> findTestRunTrackers(UserDto user, AbstractTestManagementCommand command) {
		Set<TrackerDto> testRunTrackers = new HashSet<TrackerDto>();
		if (command.getProjectId() != null && (command.getTrackerId() == null || command.getTrackerId().isEmpty())) {
			
			ProjectDto project = projectManager.findById(user, command.getProjectId());
			TrackerDto testRunTracker = trackerManager.findDefaultTrackerOfType(user, project.getId(), TrackerTypeDto.TESTRUN);
			testRunTrackers.add(testRunTracker);
		} else if(command.getTrackerId() != null) {
			for (Integer trackerId : command.getTrackerId()) {
				TrackerDto tracker = trackerManager.findById(user, trackerId);
				if (tracker != null && tracker.isTestSet()) {
					TrackerDto testRunTracker = trackerManager.findDefaultRelatedTrackerForATracker(user, tracker, TrackerTypeDto.TESTSET, TrackerTypeDto.TESTRUN);
					if (testRunTracker != null) {
						testRunTrackers.add(testRunTracker);
					}
				}
			}
		}
		return testRunTrackers;
	}

	/**
	 * Lists the items assigned to a release.
	 */
	@Override
	public List<TrackerItemDto> getIssuesByRelease(UserDto user, Integer releaseId, boolean showClosed) {
		List<TrackerItemDto> issuesByRelease = trackerItemManager.findTrackerItemsByRelease(user, releaseId, false);
		// Without closed items, the open ones are copied into a new list and sorted by their
		// natural order; with closed items, the manager's list is returned as is.
		if (!showClosed) {
			List<TrackerItemDto> filtered = Lists.newArrayList(Collections2.filter(issuesByRelease, new Predicate<TrackerItemDto>() {				
				@Override
				public boolean apply(TrackerItemDto issue) {
					return !issue.isResolvedOrClosed();
				}
			}));
			Collections.sort(filtered);
			return filtered;
		}
		
		return issuesByRelease;
	}
	
	/**
	 * A null or ALL filter returns the input list itself rather than a copy. Otherwise test cases
	 * with no status are dropped, and a test case is kept once any acceptable flag matches its
	 * status flags; each one is added at most once because of the break.
	 */
	private List<TrackerItemDto> filterTestCases(List<TrackerItemDto> testCases, TestCaseStatus statusFilter){
		List<TrackerItemDto> result = new ArrayList<TrackerItemDto>();

		if (statusFilter != null && !TestCaseStatus.ALL.equals(statusFilter)) {
			List<Flag> acceptableFlags = getAcceptableFlags(statusFilter);
			for (TrackerItemDto testCase : testCases) {
				if (testCase.getStatus() != null) {
					TrackerStatusOptionDto testCaseStatus = (TrackerStatusOptionDto) testCase.getStatus();
					for (Flag flag : acceptableFlags) {
						if (flag.check(testCaseStatus.getFlags())) {
							result.add(testCase);
							break;
						}
					}
				}
			}
		} else {
			result = testCases;
		}
		
		return result;
	}
	
	/**
	 * ACCEPTED_ONLY accepts Resolved and IN_PROGRESS_ONLY accepts InProgress; any other filter, or
	 * null, falls back to every Flag value.
	 */
	private List<Flag> getAcceptableFlags(TestCaseStatus statusFilter) {
		List<Flag> result = new ArrayList<Flag>();
		if (statusFilter != null) {
			if (TestCaseStatus.ACCEPTED_ONLY.equals(statusFilter)) {
				result.add(Flag.Resolved);
			} else if (TestCaseStatus.IN_PROGRESS_ONLY.equals(statusFilter)) {
				result.add(Flag.InProgress);
			}
		}
		if (result.isEmpty()) {
			result.addAll(Arrays.asList(Flag.values()));
		}
		return result;
	}
}
