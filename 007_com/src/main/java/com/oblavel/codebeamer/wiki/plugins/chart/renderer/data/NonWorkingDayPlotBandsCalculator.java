package com.oblavel.codebeamer.wiki.plugins.chart.renderer.data;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.util.WorkTimeCalendar;
import com.oblavel.codebeamer.wiki.plugins.chart.model.PlotBandModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Turns runs of consecutive non-working days in the release span into shaded chart bands.
 */
public class NonWorkingDayPlotBandsCalculator implements PlotBandsCalculator {

	private static final String COLOR = " rgba(255, 217, 171, 0.3)";

	private final TrackerItemDto release;

	private final WorkTimeCalendar workTimeCalendar;

	private final WorkdayMappingVisitorFactory workdayMappingVisitorFactory;

	private final ReleaseCalendarProcessor releaseCalendarProcessor;


	/**
	 * 	Constructor.
	 *
	 * 	@param release
	 * 	@param workTimeCalendar
	 * 	@param workdayMappingVisitorFactory
	 * 	@param releaseCalendarProcessor
	 */
	public NonWorkingDayPlotBandsCalculator(final TrackerItemDto release, final WorkTimeCalendar workTimeCalendar, final WorkdayMappingVisitorFactory workdayMappingVisitorFactory,
			final ReleaseCalendarProcessor releaseCalendarProcessor) {
		this.release = release;
		this.workTimeCalendar = workTimeCalendar;
		this.workdayMappingVisitorFactory = workdayMappingVisitorFactory;
		this.releaseCalendarProcessor = releaseCalendarProcessor;
	}


	/**
	 * 	@see com.oblavel.codebeamer.wiki.plugins.chart.renderer.data.PlotBandsCalculator#createPlotBands()
	 */
	@Override
	public List<PlotBandModel> createPlotBands() {
		final List<PlotBandModel> results = new ArrayList<> ();

		// iterate over the release time span and record the non work days
		final WorkdayMappingVisitor visitor = workdayMappingVisitorFactory.createInstance();
		releaseCalendarProcessor.process(release, workTimeCalendar, visitor);

		final List <Boolean> workDayMapping = visitor.getWorkDayMapping();
		final List <Calendar> allCalendarDays = visitor.getAllCalendarDays();
		PlotBandModel plotBandModel = null;
		int counter = 0;
		int lastCounter = 0;
		// counter is the index of the current day; lastCounter is the previous index, except on
		// the first pass, where both are 0.
		for (Boolean isWorkDay : workDayMapping) {
			// group consecutive non working days into one plot band
			if (Boolean.FALSE.equals(isWorkDay)) {
				if (plotBandModel == null) {
					// A new band starts at lastCounter, the day before this one (or day 0 at the
					// start), so the band begins at the prior day's timestamp.
					plotBandModel = new PlotBandModel(allCalendarDays.get(lastCounter).getTime().getTime(), allCalendarDays.get(lastCounter).getTime().getTime(), COLOR);
				} else {
					// add day at the end of the block
					plotBandModel.setTo(allCalendarDays.get(counter).getTime().getTime());
				}
			} else if (plotBandModel != null) {
				// when working day set the plot band mark as finished
				if (plotBandModel.getFrom().equals(plotBandModel.getTo())) {
					// A band that starts and ends on the same timestamp is given zero width here,
					// since lastCounter then equals from.
					plotBandModel.setTo(allCalendarDays.get(lastCounter).getTime().getTime());
				}
				results.add(plotBandModel);
				plotBandModel = null;
			}
			lastCounter = counter;
			counter++;
		}

		// process last day
		// highlights the last day if only one is selected
		if (plotBandModel != null) {
			// A one-point band that is still open at the end is widened by a calendar day so it is
			// visible.
			if (plotBandModel.getFrom().equals(plotBandModel.getTo())) {
				final GregorianCalendar toDate = new GregorianCalendar();
				toDate.setTimeInMillis(plotBandModel.getTo());
				toDate.add(Calendar.DATE, 1);
				plotBandModel.setTo(toDate.getTime().getTime());
			}

			results.add(plotBandModel);
		}

		return results;
	}

}
