package com.oblavel.codebeamer.wiki.plugins.chart.renderer.data;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.util.WorkTimeCalendar;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 *	Factory for {@link PlotBandsCalculator} objects.
 */
@Component
public class PlotBandsCalculatorFactory {

	private final WorkdayMappingVisitorFactory workdayMappingVisitorFactory;

	private final ReleaseCalendarProcessor releaseCalendarProcessor;

	/**
	 * 	Constructor.
	 *
	 * 	@param workdayMappingVisitorFactory
	 * 	@param releaseCalendarProcessor
	 */
	@Autowired
	public PlotBandsCalculatorFactory(final WorkdayMappingVisitorFactory workdayMappingVisitorFactory, final ReleaseCalendarProcessor releaseCalendarProcessor) {
		this.workdayMappingVisitorFactory = workdayMappingVisitorFactory;
		this.releaseCalendarProcessor = releaseCalendarProcessor;
	}


	/**
	 * 	Creates a {@link PlotBandsCalculator} instance. This method uses a hard-wired implementation.
	 *
	 * 	@param release
	 * 	@param workTimeCalendar
	 *
	 * 	@return the {@link PlotBandsCalculator} object
	 */
	public PlotBandsCalculator createInstance(final TrackerItemDto release, final WorkTimeCalendar workTimeCalendar) {
		// A new calculator is made on each call with the shared factory and processor; the release
		// and calendar are fixed for its lifetime.
		return new NonWorkingDayPlotBandsCalculator(release, workTimeCalendar, workdayMappingVisitorFactory, releaseCalendarProcessor);
	}

}
