/*
 * Builds a burndown ideal line that falls only on working days of a calendar. calculateIdealLine
 * runs ReleaseCalendarProcessor over the release dates with a new statistics visitor, then walks
 * the visitor's work-day flags. Each working day lowers the value by an equal share of the first
 * remaining value, and each non-working day repeats the previous value. Points are Double pairs of
 * epoch millis and value, ending at zero on the release end date. Without a calendar that has
 * entries, it delegates to the injected default calculator.
 */
package com.oblavel.codebeamer.wiki.plugins.chart.renderer.data;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.util.WorkTimeCalendar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 *	Calculates an ideal gradient line respecting a working time calendar.
 */
@Component
@Qualifier("calendarAwareIdealLineCalculator")
public class CalendarAwareIdealLineCalculator extends AbstractIdealLineCalculator {

	/**
	 * Fallback used when the context has no calendar or an empty one.
	 */
	private final IdealLineCalculator defaultIdealLineCalculator;

	private final WorkdayStatisticsVisitorFactory workdayStatisticsVisitorFactory;

	private final ReleaseCalendarProcessor releaseCalendarProcessor;

	/**
	 * 	Constructor.
	 * 	Sets the collaborators.
	 *
	 * 	@param defaultIdealLineCalculator 		the {@link IdealLineCalculator} implementation
	 * 	@param releaseCalendarProcessor			the {@link ReleaseCalendarProcessor} object
	 * 	@param workdayStatisticsVisitorFactory	the {@link WorkdayStatisticsVisitorFactory} implementation
	 */
	@Autowired
	public CalendarAwareIdealLineCalculator(
			@Qualifier("defaultIdealLineCalculator") final IdealLineCalculator defaultIdealLineCalculator,
			final ReleaseCalendarProcessor releaseCalendarProcessor,
			final WorkdayStatisticsVisitorFactory workdayStatisticsVisitorFactory) {
		Validate.notNull(defaultIdealLineCalculator, "The value %s must not be null.", "defaultIdealLineCalculator");
		Validate.notNull(releaseCalendarProcessor, "The value %s must not be null.", "releaseCalendarProcessor");
		Validate.notNull(workdayStatisticsVisitorFactory, "The value %s must not be null.", "workdayStatisticsVisitorFactory");
		this.defaultIdealLineCalculator = defaultIdealLineCalculator;
		this.releaseCalendarProcessor = releaseCalendarProcessor;
		this.workdayStatisticsVisitorFactory = workdayStatisticsVisitorFactory;
	}

	/**
	 * 	@see com.oblavel.codebeamer.wiki.plugins.chart.renderer.data.IdealLineCalculator#calculateIdealLine
	 */
	@Override
	public List<Number[]> calculateIdealLine(final IdealLineCalculationContext idealLineCalculationContext) {
		Validate.notNull(idealLineCalculationContext, "The value %s must not be null.", "idealLineCalculationContext");

		final List<Number[]> result = new ArrayList<> ();
		if (isIdealLineComputable(idealLineCalculationContext)) {
			final TrackerItemDto release = idealLineCalculationContext.getRelease();
			final WorkTimeCalendar workTimeCalendar = idealLineCalculationContext.getWorkTimeCalendar();
			if (workTimeCalendar != null && workTimeCalendar.hasEntries()) {
				// iterate over the release time span and record the work days
				final WorkdayStatisticsVisitor visitor = workdayStatisticsVisitorFactory.createInstance();
				// Visits every day from release start to end inclusive, calling the visitor's
				// work-day or non-work-day hook for each.
				releaseCalendarProcessor.process(release, workTimeCalendar, visitor);

				// calculate the ideal line
				final List <Boolean> workDayMapping = visitor.getWorkDayMapping();
				// The first flag decides where the line begins and whether the start date itself
				// takes a share of the burn.
				final boolean isFirstDayWorkDay = workDayMapping.get(0).booleanValue();

				final Calendar currentDate = new GregorianCalendar();
				currentDate.setTime(release.getStartDate());

				// add first data point to the series
				if (isFirstDayWorkDay) {
					// With a working start day, the opening point sits one day before the start,
					// so the first drop shows at the start date itself.
					final Calendar beforeStartDate = new GregorianCalendar();
					beforeStartDate.setTime(release.getStartDate());
					beforeStartDate.add(Calendar.DATE, -1);
					result.add(new Double[] { (double) beforeStartDate.getTime().getTime(),
						(double) idealLineCalculationContext.getRemainingValues().get(0)[1].longValue() });
				} else {
					// A non-working start day has no drop, so its flag is removed, the opening
					// point sits on the start date, and the loop date moves one day on to stay
					// aligned with the remaining flags.
					workDayMapping.remove(0);

					// add data point at 0:00h
					result.add(new Double[] { (double) release.getStartDate().getTime(),
						(double) idealLineCalculationContext.getRemainingValues().get(0)[1].longValue() });
					currentDate.add(Calendar.DATE, 1);
				}

				// remove last day from calculation
				workDayMapping.remove(workDayMapping.size() - 1);

				// calculate the ideal values based on the workday mapping
				int dayCounter = 0;
				// The slope base keeps fractions, unlike the truncated opening value: 12.7 opens
				// at 12 but burns from 12.7.
				double initialRemaingingValue = idealLineCalculationContext.getRemainingValues().get(0)[1].doubleValue();
				for (Boolean isWorkDay : workDayMapping) {
					if (isWorkDay.equals(Boolean.TRUE)) {
						dayCounter++;
						result.add(calculateDailyExpectedRemainingValue(currentDate, initialRemaingingValue,
								visitor.getAllWorkDayCounter(), dayCounter));
					} else {
						// A non-working day repeats the previous point's value, giving a flat
						// step; the list is not empty here because an opening point was added
						// first.
						result.add(new Double[] { (double) currentDate.getTimeInMillis(), (Double) result.get(result.size() - 1)[1]});
					}
					currentDate.add(Calendar.DATE, 1);
				}

				// add last data point at 0:00h
				result.add(new Double[] { (double) release.getEndDate().getTime(), 0.0 });
			} else {
				result.addAll(defaultIdealLineCalculator.calculateIdealLine(idealLineCalculationContext));
			}
		}

		return result;
	}

	/**
	 * 	@see com.oblavel.codebeamer.wiki.plugins.chart.renderer.data.IdealLineCalculator#getId
	 */
	@Override
	public String getId() {
		// Must match a SeriesType name so the chart can select this line.
		return SeriesType.CALENDAR_AWARE_IDEAL_LINE.getName();
	}

	private Double[] calculateDailyExpectedRemainingValue(final Calendar currentDate, final double initialRemaingingValue, final int allWorkDayCounter, final int dayCounter) {
		// Linear drop per working day: with a base of 20 and 10 working days, day 3 gives
		// -(20/10)*3 + 20 = 14; a negative result is clamped to 0.
		double dailyExpectedRemainingValue = ((-1.0 * (initialRemaingingValue / allWorkDayCounter)) * dayCounter) + initialRemaingingValue;
		if (dailyExpectedRemainingValue < 0) {
			dailyExpectedRemainingValue = 0;
		}
		return new Double[]{(double) currentDate.getTimeInMillis(), dailyExpectedRemainingValue};
	}

}
