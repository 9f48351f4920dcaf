/*
 * A burnup calculator that counts tracker items rather than story points.
 * BurnUpStasticsCalculator.calculate walks the dated stats from the filter start date on. For each
 * day it asks this class for the full and resolved counts and adds them to the two line series
 * built here, buffering non-working days. prepareResults then returns the all series followed by
 * the resolved/closed series.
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
import java.util.SortedMap;

/**
 * Represents a burn up statistics for a given Tracker item. Number of items are  computed from historical data.
 */
public class BurnUpItemStasticsCalculator extends BurnUpStasticsCalculator {

	/**
	 * Line of all items per day, tagged with the ALL_VALUES series id.
	 */
	private final SeriesModel<Number[]> tsAllItems = new SeriesModel<>();
	/**
	 * Green line of resolved or closed items, tagged with the RESOLVED_OR_CLOSED_VALUES id.
	 */
	private final SeriesModel<Number[]> tsResolvedClosedItems;

	public BurnUpItemStasticsCalculator(final LocalizedTextRetriever localizedTextRetriever, final Locale locale, final TrackerItemDto release,
			final BurnUpChartCommand command, final SortedMap<Date, TrackerItemStatsDto> data, final Date filterBeginDate,
			final WorkTimeCalendar workTimeCalendar) {
		super(localizedTextRetriever, locale, release, command, data, filterBeginDate, workTimeCalendar);
		tsAllItems.setName(getLabel("cmdb.release.stats.burnup.chart.all.label", "all"));
		tsAllItems.setType(ChartType.LINE);
		tsAllItems.setMarker(new MarkerModel());
		tsAllItems.getMarker().setEnabled(Boolean.TRUE);
		tsAllItems.setId(SeriesType.ALL_VALUES.getName());

		tsResolvedClosedItems = new SeriesModel<>();
		tsResolvedClosedItems.setName(getLabel("cmdb.release.stats.burnup.chart.finished.label", "resolved/closed"));
		tsResolvedClosedItems.setType(ChartType.LINE);
		tsResolvedClosedItems.setColor("#008248");
		tsResolvedClosedItems.setMarker(new MarkerModel());
		tsResolvedClosedItems.getMarker().setEnabled(Boolean.TRUE);
		tsResolvedClosedItems.setId(SeriesType.RESOLVED_OR_CLOSED_VALUES.getName());
	}

	@Override
	protected SeriesModel<Number[]> getResolvedOrClosedValuesSeriesModel() {
		return tsResolvedClosedItems;
	}

	@Override
	protected SeriesModel<Number[]> getAllValuesSeriesModel() {
		return tsAllItems;
	}

	@Override
	protected int getDailyResolvedValue(final TrackerItemStatsDto trackerItemStatsDto) {
		// Resolved items are all items minus open ones. For example, 30 all and 12 open plot 18.
		// Unlike the story-point variant, there is no null check here.
		return trackerItemStatsDto.getAllItems() - trackerItemStatsDto.getOpenItems();
	}

	@Override
	protected int getDailyFullValue(final TrackerItemStatsDto trackerItemStatsDto) {
		// The total item count, plotted directly as the "all" line.
		return trackerItemStatsDto.getAllItems();
	}
}
