/*
 * Builds the data behind several charts: artifact activity per date, artifact counts, issue and
 * commit counts, line-of-code samples, issue counts per label and version issue statistics. Most
 * methods resolve their entities from explicit ids or tags through getIds or getTrackers, read a
 * start/end range from the command and fetch trend rows through ChartDao. The rows are then folded
 * by an AggregateValuesByDateGroups subclass or, for artifact activity, written straight into a
 * DateIdentifiableMap. Those date-based paths fill every date of the command's range before adding
 * data, so each date has a point even when no row falls on it.
 */
package com.oblavel.codebeamer.chart.impl;

import com.oblavel.codebeamer.chart.ChartDataCalculator;
import com.oblavel.codebeamer.chart.data.DateIdentifiableMap;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dao.ChartDao;
import com.oblavel.codebeamer.persistence.dao.EntityLabelDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemStatisticsDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ChartArtifactTrendDto;
import com.oblavel.codebeamer.persistence.dto.ChartArtifactsTrendDto;
import com.oblavel.codebeamer.persistence.dto.ChartCommitTrendDto;
import com.oblavel.codebeamer.persistence.dto.ChartProjectTrendDto;
import com.oblavel.codebeamer.persistence.dto.ChartSourceCodeTrendDto;
import com.oblavel.codebeamer.persistence.dto.ChartTrackerItemsByLabelDto;
import com.oblavel.codebeamer.persistence.dto.ChartTrackerItemsTrendDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemStatsDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.wiki.plugins.command.ArtifactActivityTrendsCommand;
import com.oblavel.codebeamer.wiki.plugins.command.ArtifactCountTrendsCommand;
import com.oblavel.codebeamer.wiki.plugins.command.CommitTrendsPluginCommand;
import com.oblavel.codebeamer.wiki.plugins.command.IssueCountByFieldCommand;
import com.oblavel.codebeamer.wiki.plugins.command.LocTrendsPluginCommand;
import com.oblavel.codebeamer.wiki.plugins.issuecounttrends.IssueCountTrendsCommand;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Provides row data for charts
 */
public class ChartDataCalculatorImpl implements ChartDataCalculator {
	@Autowired
	private ChartDao chartDao;

	/**
	 * Turns tag names into entity ids for getIds and getTrackers when the command gives no
	 * explicit ids.
	 */
	@Autowired
	private EntityLabelDao entityLabelDao;

	@Autowired
	private ArtifactManager artifactManager;

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private TrackerItemStatisticsDao trackerItemStatisticsDao;

	@Override
	public DateIdentifiableMap<ArtifactDto, Integer> getArtifactActivityTrends(final UserDto user, final ArtifactActivityTrendsCommand command) {
		// Explicit artifact ids from the command win; only when they are null are ids looked up by
		// tag, and with neither given the collection stays null.
		final Collection<Integer> artifactIds = getIds(user, 5, command.getArtifactId(), command.getTag());

		List<Date> dates = command.getDatesInRange();
		DateIdentifiableMap<ArtifactDto, Integer> result = new DateIdentifiableMap<ArtifactDto, Integer>();
		List<ArtifactDto> artifacts = artifactManager.findById(user, artifactIds);
		// With no artifacts or no dates the result is returned empty, and the dao is never
		// queried.
		if (artifacts!=null && artifacts.size()>0 && dates!=null && dates.size()>0) {
			// remove Folders if any
			Iterator<ArtifactDto> it = artifacts.iterator();
			while (it.hasNext()) {
				ArtifactDto artifact = it.next();
				// Only artifacts for which isA(1) or isWikiPage holds are kept; the rest get no
				// rows and are not sent to the trend query.
				if (!artifact.isA(1) && !artifact.isWikiPage()) {
					it.remove();
				}
			}

			// create the empty data
			for (Date date : dates) {
				for (ArtifactDto artifact : artifacts) {
					result.put(date, artifact, Integer.valueOf(0));
				}
			}

			// The command supplies [start, end]; the same range bounds the trend query.
			Date[] range = command.getRange(null, null);
			List<ChartArtifactsTrendDto> trends = chartDao.getArtifactsTrend(PersistenceUtils.grabIds(artifacts), range[0], range[1]);
			if (trends!=null && trends.size()>0) {
				Map<Integer, ArtifactDto> lookupMap = PersistenceUtils.createLookupMap(artifacts);
				for (ChartArtifactsTrendDto day : trends) {
					List<ChartArtifactTrendDto> values = day.getValues();
					if (values!=null && values.size()>0) {
						// Each raw day is mapped onto its group date. Days whose group is not a
						// seeded date make result.get return null, so they are skipped.
						Date date = command.getGroup(day.getDate());
						for (ChartArtifactTrendDto trend : values) {
							// Trend rows carry their own artifact objects, so the matching result
							// key is found by id.
							ArtifactDto artifact = lookupMap.get(trend.getArtifact().getId());
							if (artifact!=null) {
								Integer value = result.get(date, artifact);
								if (value!=null) {
									Long delta = null;
									// The command's activity picks reads or writes. Any other
									// value throws and aborts the whole call.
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
									// Counts add up within a group, e.g. a stored 3 plus 4 reads
									// gives 7. Null or non-positive deltas leave the value
									// unchanged.
									if (delta!=null && delta > 0) {
										result.put(date, artifact, value.intValue() + delta.intValue());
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

	@Override
	public SortedMap<Date, Integer> getArtifactCountTrends(final UserDto user, final ArtifactCountTrendsCommand command) {
		AggregateValuesByDateGroups<ChartProjectTrendDto,Integer> aggregator = new AggregateValuesByDateGroups<ChartProjectTrendDto,Integer>() {
			@Override
			protected Date getDate(ChartProjectTrendDto value) {
				return value.getDate();
			}

			@Override
			protected Integer aggregate(Date dataPointDate, Integer value, ChartProjectTrendDto trend) {
				Long delta;
				// An explicit type picks a single column. A type other than DOCUMENT or WIKIPAGE
				// throws.
				if (command.getType()!=null) {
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
					// With no type, both counts are summed when artifacts is positive: 4 and 2
					// give 6, 3 and null give 3, while 0 and 5 give 5.
					if (trend.getArtifacts()!=null && trend.getArtifacts().longValue()>0) {
						if (trend.getWikipages()!=null && trend.getWikipages().longValue()>0) {
							delta = Long.valueOf( trend.getArtifacts().longValue() + trend.getWikipages().longValue());
						} else {
							delta = trend.getArtifacts();
						}
					} else {
						// When artifacts are null or not positive, the wiki page count is used
						// alone. A null there counts as 0.
						delta = trend.getWikipages()!=null ? trend.getWikipages() : Long.valueOf(0);
					}
				}
				// A null delta, such as DOCUMENT with a null artifacts count, adds 0.
				return Integer.valueOf( value.intValue() + (delta!=null ? delta.intValue() : 0));
			}

			@Override
			protected Integer createNullValue(Date date) {
				return Integer.valueOf(0);
			}
		};

		final Collection<Integer> projectIds = getIds(user, 2, command.getProjectId(), command.getTag());
		final Date[] range = command.getRange(null, null);
		final List<ChartProjectTrendDto> trends = chartDao.getProjectsTrend(projectIds, range[0], range[1]);
		// The aggregator fills every date with 0 and then sums each project row into its group
		// date.
		SortedMap<Date, Integer> result = aggregator.aggregate(trends, command);
		return result;
	}

	/**
	 * If ids is not null then return ids, otherwise return the ids of the entities of the given type tagged with the given tag names
	 */
	private Collection<Integer> getIds(final UserDto user, final Integer typeId, final Collection<Integer> ids, final Collection<String> tagNames) {
		// Only a null ids collection triggers the tag lookup. An empty collection is returned as
		// is and the tags are ignored. The lookup result can be null when the returned map has no
		// entry for the type.
		Collection<Integer> rids = ids;
		if (ids==null && CollectionUtils.isNotEmpty(tagNames)) {
			rids = entityLabelDao.getTaggedEntityIds(user,tagNames, Collections.singletonList(typeId)).get(typeId);
		}
		return rids;
	}

	/**
	 * Get trackers to be examined
	 * @param user current user
	 * @param trackerIds trackers to check
	 * @param projectIds projects to check
	 * @param tags tags to check
	 * @return list of trackers
	 */
	private List<TrackerDto> getTrackers(final UserDto user, final Collection<?> trackerIds, final Collection<?> projectIds, final Collection<String> tags) {
		// Precedence is tracker ids, then project ids, then tags. Each step runs only when the
		// previous selection is null or empty.
		if (trackerIds!=null && trackerIds.size()>0) {
			return trackerManager.findById(user, trackerIds);
		} else {
			if (projectIds!=null && projectIds.size()>0) {
				return trackerManager.findByProjects(user, projectIds, Boolean.FALSE);
			} else {
				if (CollectionUtils.isNotEmpty(tags)) {
					Integer projectType = 2;
					Integer trackerType = 3;
					// Looks up both tagged projects and tagged trackers in one call. The recursive
					// call passes null tags, so it recurses at most once, and tagged trackers win
					// over tagged projects.
					Map<Integer, Set<Integer>> taggedObjects = entityLabelDao.getTaggedEntityIds(user, tags, Arrays.asList(projectType,trackerType));
					return getTrackers(user, taggedObjects.get(trackerType), taggedObjects.get(projectType), null);
				}
				// An empty list is returned when nothing selects any tracker.
				return Collections.emptyList();
			}
		}
	}

	@Override
	public SortedMap<Date, ChartTrackerItemsTrendDto> getIssueCountTrends(final UserDto user, final IssueCountTrendsCommand command)
	{
		AggregateValuesByDateGroups<ChartTrackerItemsTrendDto, ChartTrackerItemsTrendDto> aggregator = new AggregateValuesByDateGroups<ChartTrackerItemsTrendDto, ChartTrackerItemsTrendDto>() {
			@Override
			protected ChartTrackerItemsTrendDto aggregate(Date dataPointDate, ChartTrackerItemsTrendDto value, ChartTrackerItemsTrendDto delta) {
				// Adds the created and resolved counts into the seeded dto itself and returns that
				// same instance.
				value.setCreated(value.getCreated() + delta.getCreated());
				value.setResolved(value.getResolved() + delta.getResolved());
				return value;
			}
			@Override
			protected ChartTrackerItemsTrendDto createNullValue(Date date) {
				return new ChartTrackerItemsTrendDto(date, 0, 0);
			}

			@Override
			protected Date getDate(ChartTrackerItemsTrendDto value) {
				return value.getDate();
			}
		};

		List<TrackerDto> trackers = getTrackers(user, command.getTrackerId(), command.getProjectId(), command.getTag());

		final Date[] range = command.getRange(null, null);
		final List<ChartTrackerItemsTrendDto> trends = chartDao.getTrackerItemsTrend(trackers, range[0], range[1]);

		// Each bucket starts as a dto with zero created and zero resolved, then gathers the rows
		// of its group.
		SortedMap<Date, ChartTrackerItemsTrendDto> result = aggregator.aggregate(trends, command);
		return result;
	}

	@Override
	public Map<String,Integer> getIssueCountByField(final UserDto user, final IssueCountByFieldCommand command) {

		List<TrackerDto> trackers = getTrackers(user, command.getTrackerId(), command.getProjectId(), command.getTag());

		// When there are no trackers, no field or no entries, this empty map is the result.
		Map<String,Integer> result = Collections.emptyMap();
		if (trackers!=null && trackers.size()>0 && command.getField()!=null) {
			List<ChartTrackerItemsByLabelDto> entries = chartDao.getTrackerItemsByLabel(command.getField().getId(), null, PersistenceUtils.grabIds(trackers));
			if (entries!=null && entries.size()>0) {
				// LinkedHashMap keeps insertion order, so the chart shows labels in the sorted
				// order, or in dao order when closed items are included.
				result = new LinkedHashMap<String, Integer>(entries.size());

				// Sorts by descending open count, e.g. open counts 5 and 9 come out as 9 then 5.
				// Sorting is skipped when closed items count, or for a single entry.
				if (!command.isIncludeClosed() && entries.size()>1) { // sort by open items
					Collections.sort(entries, new Comparator<ChartTrackerItemsByLabelDto>() {
						@Override
						public int compare(ChartTrackerItemsByLabelDto entry1, ChartTrackerItemsByLabelDto entry2) {
							return entry2.getOpenCount().compareTo(entry1.getOpenCount());
						}
					});
				}

				for (ChartTrackerItemsByLabelDto entry : entries) {
					// Null or zero counts are left out. A repeated label name overwrites the
					// earlier count but keeps its first position.
					Long count = command.isIncludeClosed() ? entry.getTotalCount() : entry.getOpenCount(); // open or both open and closed
					if (count!=null && count > 0) {
						result.put(entry.getLabelName(), count.intValue());
					}
				}
			}
		}
		return result;
	}

	@Override
	public SortedMap<Date,Integer> getCommitTrends(final UserDto user, final CommitTrendsPluginCommand command) {
		Date[] range = command.getRange(null, null);
		Date startDate = range[0];
		Date endDate = range[1];

		List<ChartCommitTrendDto> commitTrend = chartDao.getCommitTrend(command.getRepositoryId(), Boolean.FALSE, startDate, endDate);

		AggregateValuesByDateGroups<ChartCommitTrendDto, Integer> aggregator = new AggregateValuesByDateGroups<ChartCommitTrendDto, Integer>() {
			@Override
			protected Integer aggregate(Date dataPointDate, Integer value, ChartCommitTrendDto delta) {
				// Each commit row's count is added to its group's running total, which starts at
				// 0.
				return Integer.valueOf( value.intValue() + delta.getCommitCount().intValue() );
			}

			@Override
			protected Integer createNullValue(Date date) {
				return Integer.valueOf(0);
			}

			@Override
			protected Date getDate(ChartCommitTrendDto value) {
				return value.getDate();
			}
		};

		SortedMap<Date,Integer> result = aggregator.aggregate(commitTrend, command);
		return result;
	}
	

	/**
	 * Gives a sample with the date set and every counter at 0, used for dates that no source-code
	 * row matches.
	 */
	private ChartSourceCodeTrendDto createEmptyChartSourceCodeTrendDto(Date date) {
		ChartSourceCodeTrendDto dto = new ChartSourceCodeTrendDto();
		dto.setDate(date);
		Long zero = Long.valueOf(0);
		dto.setFiles(zero);
		dto.setFilesDiff(zero);
		dto.setTotalLines(zero);
		dto.setTotalLinesDiff(zero);
		dto.setCodeLines(zero);
		dto.setCodeLinesDiff(zero);
		dto.setCommentLines(zero);
		dto.setCommentLinesDiff(zero);
		dto.setStatements(zero);
		dto.setStatementsDiff(zero);
		return dto;
	}

	@Deprecated
	@Override
	public SortedMap<Date,ChartSourceCodeTrendDto> getLocTrends(final UserDto user, final LocTrendsPluginCommand command) {
		Date[] range = command.getRange(null, null);
		Date startDate = range[0];
		Date endDate = range[1];

		List<ChartSourceCodeTrendDto> sourceCodeTrend = chartDao.getSourceCodeTrend(command.getRepositoryId(), startDate, endDate);

		// Rather than summing, PickBestMatch keeps the row whose date is nearest each group date,
		// with later rows winning ties. Dates with no row get the zeroed dto.
		PickBestMatch<ChartSourceCodeTrendDto> aggregator = new PickBestMatch<ChartSourceCodeTrendDto>() {
			@Override
			protected Date getDate(ChartSourceCodeTrendDto value) {
				return value.getDate();
			}

			@Override
			protected ChartSourceCodeTrendDto createEmptyValue(Date date) {
				return createEmptyChartSourceCodeTrendDto(date);
			}
		};

		SortedMap<Date,ChartSourceCodeTrendDto> result = aggregator.aggregate(sourceCodeTrend, command);
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Set<TrackerTypeDto> getVersionIssueTypes(final TrackerItemDto version) {
		Set<TrackerTypeDto> result = null;
		if ( version!=null && version.getId()!=null
			 && version.getTracker()!=null && version.getTracker().isVersionCategory())
		{
			// Statistics are read only for a version with an id whose tracker isVersionCategory.
			// The dao result is keyed by version id.
			result = trackerItemStatisticsDao.getVersionIssueTypes(Collections.singleton(version)).get(version.getId());
		}
		// Callers always get a set, empty when the version does not qualify or the dao has no
		// entry.
		return result!=null ? result : Collections.<TrackerTypeDto>emptySet();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SortedMap<Date, TrackerItemStatsDto> getVersionIssueStats(final UserDto user, final TrackerItemDto version,
			TrackerTypeDto itemType) {
		final SortedMap<Date, TrackerItemStatsDto> result =  new TreeMap<Date, TrackerItemStatsDto>();
		if ( version!=null && version.getId()!=null
		&&   version.getTracker()!=null && version.getTracker().isVersionCategory())
		{
			TrackerTypeDto.DefaultTypes type = null;
			// The assignment inside the condition sets type. An item type whose id is not a
			// DefaultTypes value is cleared, so the dao gets null instead of a type set and stats
			// are read under "Item".
			if (itemType==null || itemType.getId()==null || (type = TrackerTypeDto.DefaultTypes.findById(itemType.getId())) == null) {
				itemType = null;
			}

			// For resolved or closed versions, the end comes from decoding custom field 0. Any
			// failure counts as no value, and closedAt is used instead; open versions pass a null
			// end.
			Date until = null; // closed versions are decided at release date if available
			if (version.isResolvedOrClosed()) {
				try {
					until = (Date) TrackerLayoutLabelDto.decodeString(user, version.getCustomField(0), 3);
				} catch (Throwable ex) {
					until = null;
				}
				if (until==null) {
					until = version.getClosedAt();
				}
			}
			SortedMap<Date, Map<String, TrackerItemStatsDto>> stats = trackerItemStatisticsDao.getVersionIssueStats(
					Collections.singleton(version),
					itemType != null ? Collections.singleton(itemType) : null,
					version.getStartDate(),
					until
			).get(version.getId());
			if (stats!=null && stats.size()>0) {
				// Each day's map is keyed by type name. Days without an entry for typeName are
				// left out of the result.
				String typeName = type!=null ? type.toString() : "Item";
				for (Map.Entry<Date,Map<String,TrackerItemStatsDto>> day : stats.entrySet()) {
					TrackerItemStatsDto value = day.getValue()!=null ? day.getValue().get(typeName) : null;
					if (value != null) {
						result.put(day.getKey(), value);
					}
				}
			}
		}

		return result;
	}
}
