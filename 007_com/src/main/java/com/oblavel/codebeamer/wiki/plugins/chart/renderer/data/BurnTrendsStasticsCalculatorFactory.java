package com.oblavel.codebeamer.wiki.plugins.chart.renderer.data;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemStatsDto;
import com.oblavel.codebeamer.persistence.util.WorkTimeCalendar;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;
import com.oblavel.codebeamer.wiki.plugins.versiontrends.BurnTrendsCommand;

import java.util.Date;
import java.util.Locale;
import java.util.SortedMap;

/**
 * Creates a new {@link BurnTrendsStasticsCalculator} for the given {@link BurnTrendsCommand}.
 *
 * @param <T> represents the command properties.
 */
public interface BurnTrendsStasticsCalculatorFactory<T extends BurnTrendsCommand> {

	/**
	 * Creates a {@link BurnTrendsStasticsCalculator} for the given command that calculates the item statistics.
	 *
	 * @param localizedTextRetriever the LocalizedTextRetriever
	 * @param locale the locale
	 * @param release the {@link TrackerItemDto} for which the chart is created.
	 * @param command the command containing the clients and configuration properties.
	 * @param data the data of the chart
	 * @param filterBeginDate the chart start date.
	 * @param workTimeCalendar the work time calendar of the release.
	 * @return a new {@link BurnTrendsStasticsCalculator} instance.
	 */
	public BurnTrendsStasticsCalculator createItemStasticsTrendsCalculator(final LocalizedTextRetriever localizedTextRetriever, final Locale locale, final TrackerItemDto release,
			final T command, final SortedMap<Date, TrackerItemStatsDto> data, final Date filterBeginDate,
			final WorkTimeCalendar workTimeCalendar);

	/**
	 * Creates a {@link BurnTrendsStasticsCalculator} for the given command that calculates the story points statistics.
	 * @param localizedTextRetriever the LocalizedTextRetriever
	 * @param locale the locale
	 * @param release the {@link TrackerItemDto} for which the chart is created.
	 * @param command the command containing the clients and configuration properties.
	 * @param data the data of the chart
	 * @param filterBeginDate the chart start date.
	 * @param workTimeCalendar the work time calendar of the release.
	 * @return a new {@link BurnTrendsStasticsCalculator} instance.
	 */
	public BurnTrendsStasticsCalculator createStoryPointTrendsStasticsCalculator(final LocalizedTextRetriever localizedTextRetriever, final Locale locale,final TrackerItemDto release,
			final T command, final SortedMap<Date, TrackerItemStatsDto> data, final Date filterBeginDate,
			final WorkTimeCalendar workTimeCalendar);
}
