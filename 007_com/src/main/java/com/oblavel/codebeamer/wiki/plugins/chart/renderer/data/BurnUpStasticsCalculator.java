package com.oblavel.codebeamer.wiki.plugins.chart.renderer.data;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemStatsDto;
import com.oblavel.codebeamer.persistence.util.WorkTimeCalendar;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;
import com.oblavel.codebeamer.wiki.plugins.burnup.BurnUpChartCommand;
import com.oblavel.codebeamer.wiki.plugins.chart.model.SeriesModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;

/**
 * Calculates and returns the statistical data of the burnup chart.
 */
public abstract class BurnUpStasticsCalculator extends SharedBurnTrendsStasticsCalculator<BurnUpChartCommand> {

	/**
	 * These keys keep the buffered non-working-day values of the two series apart.
	 */
	private static final String RESOLVED_VALUE_KEY = "resolvedValues";
	private static final String ALL_VALUE_KEY = "allValues";


	public BurnUpStasticsCalculator(final LocalizedTextRetriever localizedTextRetriever, final Locale locale, final TrackerItemDto release,
			final BurnUpChartCommand command, final SortedMap<Date, TrackerItemStatsDto> data, final Date filterBeginDate,
			final WorkTimeCalendar workTimeCalendar) {
		super(localizedTextRetriever, locale, release, command, data, filterBeginDate, workTimeCalendar);
	}

	/**
	 * Calculates the statistical data of the chart.
	 * @return statistical data of the chart based on system stats history.
	 */
	@Override
	public List<SeriesModel<Number[]>> calculate() {
		// A value of -1 marks that no work day has been seen yet.
		int resolvedPreviousDay = -1;
		NonWorkingDayPeriod nonWorkingDayPeriod = null;
		final SeriesModel<Number[]> allValueSeries = getAllValuesSeriesModel();
		final SeriesModel<Number[]> resolvedOrClosedValueSeries = getResolvedOrClosedValuesSeriesModel();
		for (final Date date : data.keySet()) {
			final GregorianCalendar calendar = new GregorianCalendar();
			calendar.setTime(date);
			// Dates before the filter start are skipped, and they do not set the previous-day
			// baseline.
			if (filterBeginDate != null && filterBeginDate.after(date)) {
				continue;
			}

			final Long time = date.getTime();
			final TrackerItemStatsDto stats = data.get(date);

			if (isWorkDay(calendar)) {
				final int resolvedThisDay = getDailyResolvedValue(stats);
				// The plotted value is the cumulative resolved total. For example, 10 resolved yesterday
				// and 14 today plot 14.
				final int dResolvedThisDay = resolvedPreviousDay == -1 ? 0 : (resolvedThisDay - resolvedPreviousDay);
				resolvedPreviousDay = resolvedThisDay;

				// Buffered non-working days are written out before today's point, which keeps the
				// series data in date order.
				if (nonWorkingDayPeriod != null) {
					updateSeriesWithNonWorkingDayPeriod(nonWorkingDayPeriod, resolvedOrClosedValueSeries, RESOLVED_VALUE_KEY);
					updateSeriesWithNonWorkingDayPeriod(nonWorkingDayPeriod, allValueSeries, ALL_VALUE_KEY);
					nonWorkingDayPeriod = null;
				}

				resolvedOrClosedValueSeries.addData(new Long[][]{{time, (long) resolvedThisDay}});
				allValueSeries.addData(new Long[][]{{time, (long) getDailyFullValue(stats)}});
			} else {
				// On non-working days the resolved and full totals are buffered as they are, and
				// the resolved baseline does not move.
				nonWorkingDayPeriod = updateNonWorkingDayPeriod(nonWorkingDayPeriod, resolvedOrClosedValueSeries,time, RESOLVED_VALUE_KEY, (long) getDailyResolvedValue(stats));
				nonWorkingDayPeriod = updateNonWorkingDayPeriod(nonWorkingDayPeriod, allValueSeries,time, ALL_VALUE_KEY, (long) getDailyFullValue(stats));
			}
		}
		// This flushes a non-working period that runs to the end of the data, so those trailing
		// days are not lost.
		if (nonWorkingDayPeriod != null) {
			updateSeriesWithNonWorkingDayPeriod(nonWorkingDayPeriod, resolvedOrClosedValueSeries, RESOLVED_VALUE_KEY);
			updateSeriesWithNonWorkingDayPeriod(nonWorkingDayPeriod, allValueSeries, ALL_VALUE_KEY);
		}
		return prepareResults();
	}

	/**
	 * Returns the list of the series that holds the burnup chart data.
	 *
	 * @return the list of the series that holds the burnup chart data.
	 */
	protected List<SeriesModel<Number[]>> prepareResults() {
		final List<SeriesModel<Number[]>> results = new ArrayList<>();
		results.add(getAllValuesSeriesModel());
		results.add(getResolvedOrClosedValuesSeriesModel());
		return results;
	}

	/**
	 * Returns the {@link SeriesModel} that holds the resolved or closed items or story points.
	 * @return the {@link SeriesModel} that holds the resolved or closed items or story points.
	 */
	protected abstract SeriesModel<Number[]> getResolvedOrClosedValuesSeriesModel();

	/**
	 * Returns the {@link SeriesModel} that holds all the items or story points.
	 * @return the {@link SeriesModel} that holds all the items or story points.
	 */
	protected abstract SeriesModel<Number[]> getAllValuesSeriesModel();

	/**
	 * Returns a resolved or closed value for a given day.
	 * @return a resolved or closed value for a given day.
	 */
	protected abstract int getDailyResolvedValue(final TrackerItemStatsDto trackerItemStatsDto);

	/**
	 * Returns a all resolved and non-resolved values for a given day
	 *
	 * @return a all resolved and non-resolved values for a given day
	 */
	protected abstract int getDailyFullValue(final TrackerItemStatsDto trackerItemStatsDto);
}
