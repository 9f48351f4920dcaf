/*
 * A Spring component registered under the qualifier burnUpStasticsCalculatorFactory, which is the
 * name BurnUpChartRendererFactory asks for. Each call builds a fresh calculator over the given
 * data. Item counts go to BurnUpItemStasticsCalculator and story points to
 * BurnUpStoryPointsStasticsCalculator. Both run the same BurnUpStasticsCalculator loop and differ
 * only in the values they read and the series they label.
 */
package com.oblavel.codebeamer.wiki.plugins.chart.renderer.data;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemStatsDto;
import com.oblavel.codebeamer.persistence.util.WorkTimeCalendar;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;
import com.oblavel.codebeamer.wiki.plugins.burnup.BurnUpChartCommand;

import java.util.Date;
import java.util.Locale;
import java.util.SortedMap;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Creates a new {@link BurnTrendsStasticsCalculator} with a given {@link BurnUpChartCommand} The calculator is used to generate data set of the BurnUp chart.
 */
@Component
@Qualifier("burnUpStasticsCalculatorFactory")
public class BurnUpStasticsCalculatorFactory implements BurnTrendsStasticsCalculatorFactory<BurnUpChartCommand> {

	@Override
	public BurnTrendsStasticsCalculator createItemStasticsTrendsCalculator(final LocalizedTextRetriever localizedTextRetriever, final Locale locale, final TrackerItemDto release,
			final BurnUpChartCommand command, final SortedMap<Date, TrackerItemStatsDto> data, final Date filterBeginDate,
			final WorkTimeCalendar workTimeCalendar) {
		// Each calculator appends points to its own series as calculate runs. A new instance per
		// chart therefore keeps one chart's data out of another.
		return new BurnUpItemStasticsCalculator(localizedTextRetriever, locale, release, command, data, filterBeginDate, workTimeCalendar);
	}

	@Override
	public BurnTrendsStasticsCalculator createStoryPointTrendsStasticsCalculator(final LocalizedTextRetriever localizedTextRetriever, final Locale locale,final TrackerItemDto release,
			final BurnUpChartCommand command, final SortedMap<Date, TrackerItemStatsDto> data, final Date filterBeginDate,
			final WorkTimeCalendar workTimeCalendar) {
		// Same arguments as the item variant. Only the subclass, and so the values read from each
		// day's stats, differs.
		return new BurnUpStoryPointsStasticsCalculator(localizedTextRetriever, locale, release, command, data, filterBeginDate, workTimeCalendar);
	}
}
