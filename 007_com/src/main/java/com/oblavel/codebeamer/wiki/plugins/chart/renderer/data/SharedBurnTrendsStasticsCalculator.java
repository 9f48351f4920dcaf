package com.oblavel.codebeamer.wiki.plugins.chart.renderer.data;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemStatsDto;
import com.oblavel.codebeamer.persistence.util.WorkTimeCalendar;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;
import com.oblavel.codebeamer.wiki.plugins.chart.model.SeriesModel;
import com.oblavel.codebeamer.wiki.plugins.versiontrends.BurnTrendsCommand;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;

import org.apache.commons.lang3.Validate;

/**
 * 	Base class for calculating the statistics of a specific burn trends chart.
 */
public abstract class SharedBurnTrendsStasticsCalculator<T extends BurnTrendsCommand> implements BurnTrendsStasticsCalculator {

	protected static final String GREENISH_COLOR = "#008248";
	protected static final String REDDISH_COLOR = "#B31317";

	protected static final String LIGHT_GREEN_COLOR = "#27C27C";
	protected static final String LIGHT_RED_COLOR = "#E57579";

	protected static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";

	protected final LocalizedTextRetriever localizedTextRetriever;

	protected final Locale locale;

	protected final TrackerItemDto release;

	protected final T command;

	protected final SortedMap<Date, TrackerItemStatsDto> data;

	protected final Date filterBeginDate;

	protected final WorkTimeCalendar workTimeCalendar;

	/**
	 *	Constructor.
	 *
	 *	@param localizedTextRetriever 	the LocalizedTextRetriever to use for getting the labels
	 * 	@param locale 					the Locale to use for label localization
	 * 	@param release 					the Release tracker item
	 * 	@param command 					the current command
	 * 	@param data 					the values of the specific release
	 * 	@param filterBeginDate 			the begin date
	 * 	@param workTimeCalendar			the {@link WorkTimeCalendar}
	 */
	public SharedBurnTrendsStasticsCalculator(
			final LocalizedTextRetriever localizedTextRetriever,
			final Locale locale,
			final TrackerItemDto release,
			final T command,
			final SortedMap<Date, TrackerItemStatsDto> data,
			final Date filterBeginDate,
			final WorkTimeCalendar workTimeCalendar) {
		Validate.notNull(localizedTextRetriever, NULL_MESSAGE_FORMAT, "localizedTextRetriever");
		Validate.notNull(locale, NULL_MESSAGE_FORMAT, "locale");
		Validate.notNull(release, NULL_MESSAGE_FORMAT, "release");
		Validate.notNull(command, NULL_MESSAGE_FORMAT, "command");
		Validate.notNull(data, NULL_MESSAGE_FORMAT, "data");

		this.localizedTextRetriever = localizedTextRetriever;
		this.locale = locale;
		this.release = release;
		this.command = command;
		this.data = data;
		this.filterBeginDate = filterBeginDate;
		this.workTimeCalendar = workTimeCalendar;
	}

	protected String getLabel(final String key, final String defaultValue) {
		return localizedTextRetriever.getText(locale, key, defaultValue);
	}

	/**
	 * 	Check if a day is working day and more efficiently
	 * 	in most of the cases when there is no work time calendar.
	 *
	 * 	@param calendar
	 * 	@return true if the day is working day, else false
	 */
	protected boolean isWorkDay(final Calendar calendar) {
		// With no calendar every day counts as a working day.
		boolean result = true;

		if (workTimeCalendar != null) {
			result = workTimeCalendar.isWorkday(calendar);
		}

		return result;
	}

	/**
	 * 	Add non working day interval to a series.
	 *
	 * 	@param nonWorkingDayPeriod
	 * 	@param series
	 * 	@param valueName
	 */
	protected void updateSeriesWithNonWorkingDayPeriod(final NonWorkingDayPeriod nonWorkingDayPeriod, final SeriesModel<Number[]> series, final String valueName) {
		// The start point is added only to an empty series, so later periods add just their end
		// point and the line stays flat across the gap.
		if (series.getData() == null || series.getData().isEmpty()) {
			// The period value is used for both the start and end points, which keeps the series
			// flat over non-working days.
			series.addData(new Number[][] { new Long[] {nonWorkingDayPeriod.getStartTimestamp(), nonWorkingDayPeriod.getValue(valueName)} });
		}
		series.addData(new Number[][] { new Long[] {nonWorkingDayPeriod.getEndTimestamp(), nonWorkingDayPeriod.getValue(valueName)} });
	}

	/**
	 * 	Update start and end of the not working day period.
	 *
	 * 	@param nonWorkingDayPeriod
	 * 	@param series
	 * 	@param timeStamp
	 * 	@param valueName
	 * 	@param defaultValue
	 *
	 * 	@return the updated NonWorkingDayPeriod
	 */
	protected NonWorkingDayPeriod updateNonWorkingDayPeriod(final NonWorkingDayPeriod nonWorkingDayPeriod, final SeriesModel<Number[]> series, final Long timeStamp,
			final String valueName, final Long defaultValue) {
		// A null period starts a new single-day run; a non-null one is extended to timeStamp.
		NonWorkingDayPeriod result = nonWorkingDayPeriod;
		if (nonWorkingDayPeriod == null) {
			result = new NonWorkingDayPeriod(timeStamp, timeStamp);
			initializeValue(series, valueName, defaultValue, result);
		} else {
			// A series seen for the first time in an open period is given its value once, so later
			// days do not replace it.
			if (!nonWorkingDayPeriod.containsKey(valueName)) {
				initializeValue(series, valueName, defaultValue, result);
			}

			result.setEndTimestamp(timeStamp);
		}
		return result;
	}

	/**
	 * The value is the last y of the series, or defaultValue when the series is empty; the cast
	 * requires that y to be a Long.
	 */
	private void initializeValue(final SeriesModel<Number[]> series, final String valueName, final Long defaultValue, final NonWorkingDayPeriod result) {
		final List<Number[]> values = series.getData();
		if (values != null && !values.isEmpty()) {
			// The cast throws a ClassCastException if the stored y is not a Long.
			result.addValue(valueName, (Long) values.get (values.size() - 1)[1]);
		} else {
			result.addValue(valueName, defaultValue);
		}
	}

}
