/*
 * A burnup calculator driven by story points. BurnUpStasticsCalculator.calculate asks it for each
 * day's total and resolved points and adds them to the two line series built here. A missing point
 * count becomes 0, so days without story point data plot at zero instead of breaking the loop. The
 * resulting list has the all line first and the resolved/closed line second.
 */
package com.oblavel.codebeamer.wiki.plugins.chart.renderer.data;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemStatsDto;
import com.oblavel.codebeamer.persistence.util.WorkTimeCalendar;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;
import com.oblavel.codebeamer.wiki.plugins.burnup.BurnUpChartCommand;
import com.oblavel.codebeamer.wiki.plugins.chart.model.ChartType;
import com.oblavel.codebeamer.wiki.plugins.chart.model.MarkerModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.SeriesModel;

import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.SortedMap;

/**
 * Represents a burn up statistics for a given Tracker item. Story Point values are used to compute the require statistics.
 */
public class BurnUpStoryPointsStasticsCalculator extends BurnUpStasticsCalculator {

	/**
	 * Line of all story points per day, tagged with the ALL_VALUES series id.
	 */
	private final SeriesModel<Number[]> tsAllStoryPoints = new SeriesModel<>();
	/**
	 * Green line of resolved or closed story points, tagged with the RESOLVED_OR_CLOSED_VALUES id.
	 */
	private final SeriesModel<Number[]> tsResolvedClosedStoryPoints;

	public BurnUpStoryPointsStasticsCalculator(final LocalizedTextRetriever localizedTextRetriever, final Locale locale, final TrackerItemDto release,
			final BurnUpChartCommand command, final SortedMap<Date, TrackerItemStatsDto> data, final Date filterBeginDate,
			final WorkTimeCalendar workTimeCalendar) {
		// The base constructor stores the data and command, which getLabel below depends on.
		super(localizedTextRetriever, locale, release, command, data, filterBeginDate, workTimeCalendar);

		tsAllStoryPoints.setName(getLabel("cmdb.release.stats.burnup.chart.all.sp.label","all (SP)"));
		tsAllStoryPoints.setType(ChartType.LINE);
		tsAllStoryPoints.setMarker(new MarkerModel());
		tsAllStoryPoints.getMarker().setEnabled(Boolean.TRUE);
		tsAllStoryPoints.setId(SeriesType.ALL_VALUES.getName());


		tsResolvedClosedStoryPoints = new SeriesModel<>();
		tsResolvedClosedStoryPoints.setName(getLabel("cmdb.release.stats.burnup.chart.finished.sp.label", "resolved/closed (SP)"));
		tsResolvedClosedStoryPoints.setType(ChartType.LINE);
		tsResolvedClosedStoryPoints.setColor("#27C27C");
		tsResolvedClosedStoryPoints.setMarker(new MarkerModel());
		tsResolvedClosedStoryPoints.getMarker().setEnabled(Boolean.TRUE);
		tsResolvedClosedStoryPoints.setId(SeriesType.RESOLVED_OR_CLOSED_VALUES.getName());
	}

	@Override
	protected SeriesModel<Number[]> getResolvedOrClosedValuesSeriesModel() {
		return tsResolvedClosedStoryPoints;
	}

	@Override
	protected SeriesModel<Number[]> getAllValuesSeriesModel() {
		return tsAllStoryPoints;
	}

	@Override
	protected int getDailyResolvedValue(final TrackerItemStatsDto trackerItemStatsDto) {
		// Finished points are total minus open. For example, 50 total and 20 open plot 30. If
		// either value is null, the day plots 0.
		int result = 0;
		if (Objects.nonNull(trackerItemStatsDto.getTotalPoints()) && Objects.nonNull(trackerItemStatsDto.getOpenPoints())) {
			result = trackerItemStatsDto.getTotalPoints() - trackerItemStatsDto.getOpenPoints();
		}
		return result;
	}

	@Override
	protected int getDailyFullValue(final TrackerItemStatsDto trackerItemStatsDto) {
		int result = 0;
		// Total story points, or 0 when no total is recorded. This feeds the "all" line.
		if (Objects.nonNull(trackerItemStatsDto.getTotalPoints())) {
			result = trackerItemStatsDto.getTotalPoints();
		}
		return result;
	}

}
