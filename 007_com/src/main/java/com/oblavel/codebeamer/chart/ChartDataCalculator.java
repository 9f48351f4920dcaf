/*
 * Declares the contract the chart plugins use to get their data, with one method per chart kind.
 * Each method takes the requesting user plus either a plugin command object or explicit release,
 * tracker and Criteria arguments, and returns aggregated counts keyed by date, field value,
 * status, configuration, test set or user. The interface holds no state and asks for no particular
 * order of calls. Results keyed by Date are SortedMaps, so iterating them walks the series in
 * chronological order without extra sorting. The release statistics methods build per-date
 * TrackerItemStatsDto series, and mergeReleaseIssueStats folds per-type series of that shape into
 * a single series restricted to the given tracker types. Each test-run grouping has two overloads:
 * the command-based one counts runs per CoverageStatus, and the Criteria-based one counts them per
 * NamedDto.
 */
package com.oblavel.codebeamer.chart;

import com.oblavel.codebeamer.chart.data.DateIdentifiableMap;
import com.oblavel.codebeamer.manager.testmanagement.coverage.TestCoverageItem;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ChartTrackerItemsTrendDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemStatsDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto.Flag;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.wiki.plugins.command.ArtifactActivityTrendsCommand;
import com.oblavel.codebeamer.wiki.plugins.command.ArtifactCountTrendsCommand;
import com.oblavel.codebeamer.wiki.plugins.command.CommitTrendsPluginCommand;
import com.oblavel.codebeamer.wiki.plugins.command.IssueCountByFieldCommand;
import com.oblavel.codebeamer.wiki.plugins.command.RequirementCoverageCommand;
import com.oblavel.codebeamer.wiki.plugins.command.TestCasesByLastRunResultCommand;
import com.oblavel.codebeamer.wiki.plugins.command.TestRunsByAssigneeCommand;
import com.oblavel.codebeamer.wiki.plugins.command.TestRunsByConfigurationCommand;
import com.oblavel.codebeamer.wiki.plugins.command.TestRunsByTestSetCommand;
import com.oblavel.codebeamer.wiki.plugins.issuecounttrends.IssueCountTrendsCommand;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

/**
 * Calculates the data rendered by the chart plugins.
 */
public interface ChartDataCalculator {

    /**
     * Delivers data for the artifact activity trend chart plugin.
     * Key of the result map represents the day values.
     * Value of the result map represent the fist and the last number of revision for the asset.
     */
    DateIdentifiableMap<ArtifactDto, Integer> getArtifactActivityTrends(UserDto user, ArtifactActivityTrendsCommand params);

    /**
     * Delivers data for the artifact count trend chart plugin.
     * Key of the result map represents the day values.
     */
    SortedMap<Date, Integer> getArtifactCountTrends(UserDto user, ArtifactCountTrendsCommand params);

    /**
     * Delivers data for the issue count trend chart plugin.
     */
    SortedMap<Date, ChartTrackerItemsTrendDto> getIssueCountTrends(UserDto user, IssueCountTrendsCommand params);

    /**
     * Delivers data for the issue count by field chart plugin.
     */
    Map<String, Integer> getIssueCountByField(UserDto user, IssueCountByFieldCommand fieldCommand);

    /**
     * Delivers the issue counts by field, grouped by status name.
     */
    Map<String, Map<String, Integer>> getIssueCountByFieldAndStatus(UserDto user, IssueCountByFieldCommand fieldCommand);

    /**
     * get the commit trends data to render the chart
     */
    SortedMap<Date, Integer> getCommitTrends(UserDto user, CommitTrendsPluginCommand params);

    /**
     * Returns the type of all the tracker items which belong to a given release
     */
    Set<TrackerTypeDto> getReleaseIssueTypes(TrackerItemDto releaseItemDto);

    /**
     * Get the item statuses of the given release item and the given tracker type grouped by the tracker item statistics boundary
     */
    SortedMap<Date, TrackerItemStatsDto> getReleaseIssueStats(UserDto user, TrackerItemDto releaseItemDto, ReferableDto team, TrackerTypeDto trackerTypeDto, boolean includeChildren, Set<Flag> excludeStatuses);

    /**
     * Get the selective item statuses of the given release item grouped by the tracker item statistics boundary
     */
    SortedMap<Date, TrackerItemStatsDto> getSelectiveReleaseIssueStats(UserDto user, TrackerItemDto releaseItemDto, ReferableDto team, Collection<TrackerTypeDto> excludeItemTypes, boolean includeChildren, boolean includeTodayCalculateStatistic, Set<Flag> excludeStatuses);

    /**
     * Merge/stack the issue distribution/burndown charts on the top of each other instead of rendering them separately.
     */
    SortedMap<Date, TrackerItemStatsDto> mergeReleaseIssueStats(Map<Integer, SortedMap<Date, Map<TrackerTypeDto, TrackerItemStatsDto>>> stats, Collection<TrackerTypeDto> trackerTypes);

    /**
     * Get the requirement coverage for a list of tracker items, optionally
     * including the subtree below each tracker item.
     *
     * @return a sorted list {@code l} with 3 elements, {@code l[0]} is the number of
     * covered items, {@code l[1]} is the number of all items not covered and
     * {@code l[2]} is number deleted or rejected items not taken into account.
     */
    List<Integer> getTestCaseCounts(UserDto user, RequirementCoverageCommand cmd);

    /**
     * query required data for test cases by last result
     */
    Map<TestCoverageItem.CoverageStatus, Integer> getTestRunCountByResult(UserDto user, TestCasesByLastRunResultCommand testCasesByLastRunResultCommand);

    /**
     * Query test runs by Test Configuration.
     * Map key will hold the naming of the used configuration. If a run has no configuration associated it will appear on the 'no configuration' key
     * Map values are responsible for the counter info for the run result.
     */
    Map<NamedDto, Map<TestCoverageItem.CoverageStatus, Integer>> getTestRunsByConfiguration(UserDto currentUser, TestRunsByConfigurationCommand testRunsByConfigurationCommand);

    /**
     * Query test runs by specific Test Set.
     * Map key will hold the naming of the used set for the test case. If test case has no set associated it will appear on the 'no TestSet' key for all' test sets of the project
     * Map values are responsible for the counter info for the run result.
     */
    Map<TrackerItemDto, Map<TestCoverageItem.CoverageStatus, Integer>> getTestRunsByTestSet(UserDto currentUser, TestRunsByTestSetCommand testRunsByTestSetCommand);

    /**
     * Query test runs by Assignee.
     * Map key will hold the naming of the assigned user on for the test case that has an Test Run result associated.
     * Map values are responsible for the counter info for the run result.
     */
    Map<UserDto, Map<TestCoverageItem.CoverageStatus, Integer>> getTestRunsByAssignee(UserDto currentUser, TestRunsByAssigneeCommand testRunsByAssigneeCommand);


    /**
     * Criteria-based overload of the configuration grouping, where the caller passes the test run
     * tracker and the configuration tracker explicitly instead of a command. Results are keyed by
     * TrackerItemDto with inner counts per NamedDto, not per CoverageStatus as in the command
     * variant. Both Criteria parameters share one type, so passing them in swapped order still
     * compiles but builds a different query. Note that this method takes criteria before
     * keyCriteria.
     */
    Map<TrackerItemDto, Map<NamedDto, Integer>> getTestRunsByConfiguration(UserDto currentUser, TrackerDto trackerDto, TrackerDto configurationTracker, Criteria criteria, Criteria keyCriteria);

    /**
     * Criteria-based overload of the assignee grouping, keyed by UserDto with inner counts per
     * NamedDto. It takes no second tracker, unlike the configuration variant, and its key filter
     * is named keyIdCriteria. It follows the same criteria-first order as the configuration
     * overload, so a caller switching between the two can keep the argument order.
     */
    Map<UserDto, Map<NamedDto, Integer>> getTestRunsByAssignee(UserDto currentUser, TrackerDto trackerDto, Criteria criteria, Criteria keyIdCriteria);

    /**
     * Criteria-based overload of the test set grouping, keyed by TrackerItemDto with inner counts
     * per NamedDto. Unlike the configuration and assignee overloads, this one takes keyCriteria
     * before criteria. A caller copying an argument list from one of those overloads must swap the
     * two Criteria arguments, since the compiler cannot catch the mix-up.
     */
    Map<TrackerItemDto, Map<NamedDto, Integer>> getTestRunsByTestSet(UserDto currentUser, TrackerDto trackerDto, Criteria keyCriteria, Criteria criteria);

    /**
     * Identifies the release by its Integer id, whereas the release statistics methods take a
     * TrackerItemDto. It returns a List rather than an aggregated map, so callers get the items
     * themselves. The showClosed flag selects whether closed items are part of the result.
     */
    List<TrackerItemDto> getIssuesByRelease(UserDto user, Integer releaseId, boolean showClosed);
}
