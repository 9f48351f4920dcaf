/*
 * Template for burn down statistics. calculate walks the date-sorted stats, skips dates before
 * filterBeginDate and, on work days, adds a remaining point and a daily resolved delta. Runs of
 * non-working days are gathered into a period through the shared base helpers and written to the
 * remaining series later. The method then adds an optional ideal line and lets prepareResults pick
 * the returned series from the command flags. Subclasses choose the metric through the getDaily*
 * methods and own the series models.
 */
package com.oblavel.codebeamer.wiki.plugins.chart.renderer.data;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemStatsDto;
import com.oblavel.codebeamer.persistence.util.WorkTimeCalendar;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;
import com.oblavel.codebeamer.wiki.plugins.chart.model.SeriesModel;
import com.oblavel.codebeamer.wiki.plugins.versiontrends.BurnDownChartCommand;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;

import org.apache.commons.collections.CollectionUtils;

/**
 * Generic calculator for burndown statistics.
 * 
 *
 */
public abstract class BurnDownStasticsCalculator extends SharedBurnTrendsStasticsCalculator<BurnDownChartCommand> {

	private static final String REMAINNG_VALUE_KEY = "remainingValue";
	
	/**
	 * May be null, as the factory returns for charts without an ideal line; then no ideal series
	 * is computed.
	 */
	private final IdealLineCalculator idealLineCalculator;
	
	public BurnDownStasticsCalculator(final LocalizedTextRetriever localizedTextRetriever, final Locale locale, final TrackerItemDto releaseTracker,
			final BurnDownChartCommand command, final SortedMap<Date, TrackerItemStatsDto> data, final Date filterBeginDate, 
			WorkTimeCalendar workTimeCalendar, IdealLineCalculator idealLineCalculator) {
		super(localizedTextRetriever, locale, releaseTracker, command, data, filterBeginDate, workTimeCalendar);
		
		this.idealLineCalculator = idealLineCalculator;
	}
	
	@Override
	public List<SeriesModel<Number[]>> calculate() {
		// -1 means no work day has been seen yet, so the first work day reports a delta of 0.
		int resolvedPreviousDay = -1;
        int allPreviousDay = -1;
		
        NonWorkingDayPeriod nonWorkingDayPeriod = null;
        
		final SeriesModel<Number[]> remainingValueSeries = getRemainingValuesSeriesModel();
		final SeriesModel<Number[]> resolvedOrClosedValueSeries = getResolvedOrClosedValuesSeriesModel();
		
		// SortedMap keys come in ascending date order, so each delta compares consecutive work
		// days.
		for (final Date date : this.data.keySet()) {
			GregorianCalendar calendar = new GregorianCalendar();
			calendar.setTime(date);
			
			// Only dates strictly before the filter date are skipped, and they never feed the
			// previous-day values.
			if (this.filterBeginDate != null && this.filterBeginDate.after(date)) {
				continue;
			}
			
			final Long time = date.getTime();
			final TrackerItemStatsDto stats = this.data.get(date);

			if (isWorkDay(calendar)) {
				final int resolvedThisDay = getDailyResolvedValue(stats);

				// For example, 5 resolved on the previous work day and 8 today give 3. Non-working
				// days do not update the previous value, so the first work day after them also
				// counts their changes.
				final int dResolvedThisDay = resolvedPreviousDay == -1 ? 0 : resolvedThisDay - resolvedPreviousDay;
				resolvedPreviousDay = resolvedThisDay;
				
				// A pending non-working period is written into the remaining series before this
				// work day's point and then cleared.
				if (nonWorkingDayPeriod != null) {
					updateSeriesWithNonWorkingDayPeriod(nonWorkingDayPeriod, remainingValueSeries, REMAINNG_VALUE_KEY);
					nonWorkingDayPeriod = null;
				}

				remainingValueSeries.addData(new Number[][]{new Long[]{time, Long.valueOf(getDailyOpenValue(stats))}});
				resolvedOrClosedValueSeries.addData(new Number[][]{new Long[]{time, Long.valueOf(dResolvedThisDay)}});
				
				// By this point resolvedPreviousDay already holds today's value, but
				// allPreviousDay still holds the previous work day's total; calculateNewValue
				// relies on this order.
				calculateExtraSeries(stats, time, resolvedPreviousDay, allPreviousDay);
				allPreviousDay = getDailyFullValue(stats);
			} else {
				// The open value is added to the current or a new period under REMAINNG_VALUE_KEY;
				// no point is added for this day now.
				nonWorkingDayPeriod = updateNonWorkingDayPeriod(nonWorkingDayPeriod, remainingValueSeries, time, REMAINNG_VALUE_KEY, Long.valueOf(getDailyOpenValue(stats)));
			}
			
		}

		// Flushes a period that is still open when the data ends on non-working days.
		if (nonWorkingDayPeriod != null) {
			updateSeriesWithNonWorkingDayPeriod(nonWorkingDayPeriod, remainingValueSeries, REMAINNG_VALUE_KEY);
		}

		if (idealLineCalculator != null) {
			List<Number[]> remainingValues = remainingValueSeries.getData();
			
			// When there is data but no remaining point was added, one point at time 0 with the
			// earliest date's open value is built so the ideal line still has a starting value.
			if (CollectionUtils.isEmpty(remainingValues) && !data.isEmpty()) {
				remainingValues = new ArrayList<>(1);
				
				remainingValues.add(new Long[] {0L, Long.valueOf(getDailyOpenValue(data.get(data.firstKey())))});
			}
			
			if (remainingValues != null) {
				// Ideal points are computed from the release, the remaining values and the
				// work-time calendar.
				getIdealValuesSeriesModel().addAllData(idealLineCalculator.calculateIdealLine(new IdealLineCalculationContext(release, 
																														remainingValues,
																														workTimeCalendar)));
				getIdealValuesSeriesModel().setId(idealLineCalculator.getId());
			}
			
		}
		
		return prepareResults();
	}

	/**
	 * Order of results: the ideal series (only with points and an enabled legend) then the
	 * remaining series, both only when burn down is shown; then the resolved series when velocity
	 * is shown.
	 */
	protected List<SeriesModel<Number[]>> prepareResults() {
		final List<SeriesModel<Number[]>> results = new ArrayList<>();
		
		if (this.command.isShowBurnDown()) {
			if (CollectionUtils.isNotEmpty(getIdealValuesSeriesModel().getData()) && !this.command.isDisableLegend()) {
				results.add(getIdealValuesSeriesModel());
			}
			
			results.add(getRemainingValuesSeriesModel());
		}

		if (this.command.isShowVelocity()) {
			results.add(getResolvedOrClosedValuesSeriesModel());
		}
		
		return results;
	}
	
	/**
	 * Per-work-day hook for subclass series; it does nothing here.
	 */
	protected void calculateExtraSeries(final TrackerItemStatsDto trackerItemStatsDto, final Long time, final int resolvedPreviousDay, final int allPreviousDay) {
		// do nothing
	}

	protected int calculateNewValue(final TrackerItemStatsDto trackerItemStatsDto, final int resolvedPreviousDay, final int allPreviousDay) {
        // 0 on the first work day; otherwise today's full value minus the previous work day's.
        return allPreviousDay == -1 ? 0 : getDailyFullValue(trackerItemStatsDto) - allPreviousDay;
	}

	protected abstract int getDailyResolvedValue(TrackerItemStatsDto trackerItemStatsDto);

	protected abstract int getDailyFullValue(TrackerItemStatsDto trackerItemStatsDto);

	protected abstract int getDailyOpenValue(TrackerItemStatsDto trackerItemStatsDto);

	protected abstract SeriesModel<Number[]> getRemainingValuesSeriesModel();

	protected abstract SeriesModel<Number[]> getResolvedOrClosedValuesSeriesModel();

	protected abstract SeriesModel<Number[]> getIdealValuesSeriesModel();
	
}
