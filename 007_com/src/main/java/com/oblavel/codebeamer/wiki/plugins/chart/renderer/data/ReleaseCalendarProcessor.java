package com.oblavel.codebeamer.wiki.plugins.chart.renderer.data;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.util.WorkTimeCalendar;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.springframework.stereotype.Component;

/**
 *	Processor which iterates over the release time and calls the visitor methods.
 */
@Component
public class ReleaseCalendarProcessor {

	/**
	 * 	Constructor
	 */
	public ReleaseCalendarProcessor() {
		super();
	}

	/**
	 * 	Iterates over the release time and calls the visitor methods.
	 *
	 * 	@param release
	 * 	@param workTimeCalendar
	 * 	@param visitor
	 */
	public void process(final TrackerItemDto release, final WorkTimeCalendar workTimeCalendar, final ReleaseCalendarVisitor visitor) {
		// Missing start or end dates mean nothing is visited, so visitors return empty lists.
		if (release.getStartDate() != null && release.getEndDate() != null) {
			final Calendar currentDate = new GregorianCalendar();
			currentDate.setTime(release.getStartDate());

			final Calendar endDate = new GregorianCalendar();
			endDate.setTime(release.getEndDate());
			// Both ends are inclusive: every day from start through end is visited once, in order.
			while (!endDate.before(currentDate)) {
				// workTimeCalendar must be non-null whenever both dates are set.
				if (workTimeCalendar.isWorkday(currentDate)) {
					visitor.visitWorkDay(currentDate);
				} else {
					visitor.visitNonWorkDay(currentDate);
				}
				currentDate.add(Calendar.DATE, 1);
			}
		}
	}

}
