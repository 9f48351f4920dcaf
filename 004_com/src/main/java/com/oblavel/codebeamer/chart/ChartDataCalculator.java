/*
 * Declares the queries that chart plugins use to get their data. Most methods take the requesting
 * user and a command object from the matching wiki plugin, while the two version methods take a
 * tracker item instead of a command. Time series come back as a SortedMap keyed by Date, so points
 * are ordered by their date key; the count-by-field result is a plain Map keyed by string.
 */
package com.oblavel.codebeamer.chart;

import com.oblavel.codebeamer.chart.data.DateIdentifiableMap;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ChartSourceCodeTrendDto;
import com.oblavel.codebeamer.persistence.dto.ChartTrackerItemsTrendDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemStatsDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.wiki.plugins.command.ArtifactActivityTrendsCommand;
import com.oblavel.codebeamer.wiki.plugins.command.ArtifactCountTrendsCommand;
import com.oblavel.codebeamer.wiki.plugins.command.CommitTrendsPluginCommand;
import com.oblavel.codebeamer.wiki.plugins.command.IssueCountByFieldCommand;
import com.oblavel.codebeamer.wiki.plugins.command.LocTrendsPluginCommand;
import com.oblavel.codebeamer.wiki.plugins.issuecounttrends.IssueCountTrendsCommand;

import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

public interface ChartDataCalculator {
	DateIdentifiableMap<ArtifactDto, Integer> getArtifactActivityTrends( UserDto userDto, ArtifactActivityTrendsCommand command );

	SortedMap<Date, Integer> getArtifactCountTrends( UserDto userDto, ArtifactCountTrendsCommand command );

	SortedMap<Date, ChartTrackerItemsTrendDto> getIssueCountTrends( UserDto userDto, IssueCountTrendsCommand command );

	/**
	 * A plain Map, so this signature promises no ordering of the string keys.
	 */
	Map<String, Integer> getIssueCountByField( UserDto userDto, IssueCountByFieldCommand command );

	SortedMap<Date, Integer> getCommitTrends( UserDto userDto, CommitTrendsPluginCommand command );

	SortedMap<Date, ChartSourceCodeTrendDto> getLocTrends( UserDto loggedInUserDto, LocTrendsPluginCommand command );

	/**
	 * Takes only the version's tracker item and no user, unlike every other method here.
	 */
	Set<TrackerTypeDto> getVersionIssueTypes(TrackerItemDto versionTrackerItem);

	/**
	 * The type argument can be one returned by getVersionIssueTypes for the same tracker item, and
	 * the statistics come back keyed by date.
	 */
	SortedMap<Date, TrackerItemStatsDto> getVersionIssueStats(UserDto loggedInUserDto, TrackerItemDto trackerItemDto, TrackerTypeDto typeDto);
}
