/*
 * Spring component that builds the item and story point burn down calculators. Both get the same
 * ideal line calculator choice, made from the command, out of two injected calculators selected by
 * qualifier.
 */
package com.oblavel.codebeamer.wiki.plugins.chart.renderer.data;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemStatsDto;
import com.oblavel.codebeamer.persistence.util.WorkTimeCalendar;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;
import com.oblavel.codebeamer.wiki.plugins.versiontrends.BurnDownChartCommand;

import java.util.Date;
import java.util.Locale;
import java.util.SortedMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Responsible for creating new instances of:
 * <ul>
 * <li> {@link BurnDownItemStasticsCalculator}
 * <li> {@link BurnDownStoryPointStasticsCalculator}
 * </ul>
 * 
 *
 */
@Component
@Qualifier("burnDownStasticsCalculatorFactory")
public class BurnDownStasticsCalculatorFactory implements BurnTrendsStasticsCalculatorFactory<BurnDownChartCommand> {

	/**
	 * Used when an ideal line is shown without the project calendar.
	 */
	private final IdealLineCalculator defaultIdealLineCalculator;
	
	/**
	 * Used when an ideal line is shown and the project calendar applies.
	 */
	private final IdealLineCalculator calendarAwareIdealLineCalculator;

	/**
	 * Creates a new burn down statistics calculator factory with the given ideal line calculators.
	 * @param defaultIdealLineCalculator
	 * @param calendarAwareIdealLineCalculator 
	 */
	@Autowired
	public BurnDownStasticsCalculatorFactory(final @Qualifier("defaultIdealLineCalculator") IdealLineCalculator defaultIdealLineCalculator,
			final @Qualifier("calendarAwareIdealLineCalculator") IdealLineCalculator calendarAwareIdealLineCalculator) {
		this.defaultIdealLineCalculator = defaultIdealLineCalculator;
		this.calendarAwareIdealLineCalculator = calendarAwareIdealLineCalculator;
	}

	@Override
	public BurnTrendsStasticsCalculator createItemStasticsTrendsCalculator(final LocalizedTextRetriever localizedTextRetriever, final Locale locale, final TrackerItemDto release,
			final BurnDownChartCommand command, final SortedMap<Date, TrackerItemStatsDto> data, final Date filterBeginDate, final WorkTimeCalendar workTimeCalendar) {
		// Each call returns a new calculator bound to this data and command.
		return new BurnDownItemStasticsCalculator(localizedTextRetriever, locale, release, command, data, filterBeginDate, workTimeCalendar, getIdealLineCalculator(command));
	}

	@Override
	public BurnTrendsStasticsCalculator createStoryPointTrendsStasticsCalculator(final LocalizedTextRetriever localizedTextRetriever, final Locale locale, final TrackerItemDto release,
			final BurnDownChartCommand command, final SortedMap<Date, TrackerItemStatsDto> data, final Date filterBeginDate, final WorkTimeCalendar workTimeCalendar) {
		return new BurnDownStoryPointStasticsCalculator(localizedTextRetriever, locale, release, command, data, filterBeginDate, workTimeCalendar, getIdealLineCalculator(command));
	}

	private IdealLineCalculator getIdealLineCalculator(final BurnDownChartCommand command) {
		// Without showIdealLine the result is null, so calculate skips the ideal series; the
		// calendar flag is read only when an ideal line is shown.
		IdealLineCalculator idealLineCalculator = null;
		
		if (command.isShowIdealLine()) {
			if (command.isApplyProjectCalendar()) {
				idealLineCalculator = this.calendarAwareIdealLineCalculator;
			} else {
				idealLineCalculator = this.defaultIdealLineCalculator;
			}
		}
		
		return idealLineCalculator;
	}

}
