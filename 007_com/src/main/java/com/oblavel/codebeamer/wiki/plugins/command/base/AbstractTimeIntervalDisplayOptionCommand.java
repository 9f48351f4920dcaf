package com.oblavel.codebeamer.wiki.plugins.command.base;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import com.oblavel.codebeamer.utils.AnchoredPeriod;
import com.oblavel.codebeamer.utils.AnchoredPeriod.Anchor;
import com.oblavel.codebeamer.utils.CalendarUnit;

/**
 * Base of the trend chart commands: the time period shown and how its dates are grouped
 * (one point per day, week, month or year).
 */
public abstract class AbstractTimeIntervalDisplayOptionCommand extends AbstractDisplayOptionCommand {

	/** The period used while none is set: the last 30 days. */
	public static final AnchoredPeriod DEFAULT_PERIOD = new AnchoredPeriod(Anchor.Last, 30, CalendarUnit.Day);

	/**
	 * How the dates of the period are grouped.
	 */
	public static enum TimePeriodGrouping {
		/**
		 * Each grouping has its own unit; of() relies on the units being distinct.
		 */
		DAILY(CalendarUnit.Day), WEEKLY(CalendarUnit.Week), MONTHLY(CalendarUnit.Month), YEARLY(CalendarUnit.Year);

		private final CalendarUnit unit;

		private TimePeriodGrouping(CalendarUnit unit) {
			this.unit = unit;
		}

		public CalendarUnit getUnit() {
			return unit;
		}

		/**
		 * @return the grouping by the given unit
		 */
		public static TimePeriodGrouping of(CalendarUnit unit) {
			for (TimePeriodGrouping grouping : values()) {
				if (grouping.unit == unit) {
					return grouping;
				}
			}
			// A unit with no grouping, or null, falls back to DAILY.
			return DAILY;
		}
	}

	/**
	 * The periods and groupings offered for choice.
	 */
	public static enum StandardTimeIntervalsAndGrouping {
		LAST_7_DAYS(new AnchoredPeriod(Anchor.Last, 7, CalendarUnit.Day), TimePeriodGrouping.DAILY, "last 7 days"),
		LAST_30_DAYS(new AnchoredPeriod(Anchor.Last, 30, CalendarUnit.Day), TimePeriodGrouping.DAILY, "last 30 days"),
		LAST_12_WEEKS(new AnchoredPeriod(Anchor.Last, 12, CalendarUnit.Week), TimePeriodGrouping.WEEKLY, "last 12 weeks"),
		LAST_12_MONTHS(new AnchoredPeriod(Anchor.Last, 12, CalendarUnit.Month), TimePeriodGrouping.MONTHLY, "last 12 months");

		private final AnchoredPeriod period;
		private final TimePeriodGrouping grouping;
		/**
		 * Spelled decription, and the getter exposes it as the property decription, so renaming
		 * either one changes that name.
		 */
		private final String decription;

		private StandardTimeIntervalsAndGrouping(AnchoredPeriod period, TimePeriodGrouping grouping, String decription) {
			this.period = period;
			this.grouping = grouping;
			this.decription = decription;
		}

		public AnchoredPeriod getPeriod() {
			return period;
		}

		public TimePeriodGrouping getGrouping() {
			return grouping;
		}

		public String getDecription() {
			return decription;
		}

		public String getUrlParams() {
			// Uses the period's toString and the enum name, e.g. "grouping=DAILY"; the text is not
			// URL-encoded.
			return "period=" + period + "&grouping=" + grouping;
		}
	}

	/**
	 * null means DEFAULT_PERIOD, so readers go through getRange and getEffectiveGrouping rather
	 * than this field.
	 */
	protected AnchoredPeriod period;

	/**
	 * null means the grouping follows the unit of the period.
	 */
	protected TimePeriodGrouping grouping;

	public AnchoredPeriod getPeriod() {
		return period;
	}

	public void setPeriod(AnchoredPeriod period) {
		this.period = period;
	}

	public TimePeriodGrouping getGrouping() {
		return grouping;
	}

	public void setGrouping(TimePeriodGrouping grouping) {
		this.grouping = grouping;
	}

	/**
	 * @return the grouping, or the one by the unit of the period while none is set
	 */
	protected TimePeriodGrouping getEffectiveGrouping() {
		if (grouping != null) {
			return grouping;
		}
		// For example, with no grouping and a period of the last 12 weeks, this gives WEEKLY. With
		// no period either, the Day unit of the default gives DAILY.
		return TimePeriodGrouping.of((period != null ? period : DEFAULT_PERIOD).getUnit());
	}

	/**
	 * @param anchorDate the date the period is anchored to, null for now
	 * @param timezone null for the default one
	 * @return the beginning (inclusive) and end (exclusive) of the period
	 */
	public Date[] getRange(Date anchorDate, TimeZone timezone) {
		// The period is measured back from now unless an anchor is given.
		return (period != null ? period : DEFAULT_PERIOD).getEdges(anchorDate != null ? anchorDate : new Date(), timezone);
	}

	/**
	 * @return the beginning of the group (day, week...) holding the date
	 */
	public Date getPeriod(Date date, TimeZone timezone) {
		// For example, with weekly grouping any date maps to the beginning of its week.
		return getEffectiveGrouping().getUnit().getBegin(date, timezone).getTime();
	}

	/**
	 * @return the beginnings of the groups of the period, in order
	 */
	public List<Date> getPeriods(Date anchorDate, TimeZone timezone) {
		Date[] range = getRange(anchorDate, timezone);
		CalendarUnit unit = getEffectiveGrouping().getUnit();
		List<Date> dates = new ArrayList<Date>();
		// Starts at the beginning of the group holding range[0], which can lie before the range,
		// and stops before range[1], which is exclusive. For example, monthly grouping over the
		// 15th of one month to the 15th of the third gives the 1st of each of the three months.
		// getTime makes a new Date at each step, so shifting cal does not alter the dates already
		// added.
		for (Calendar cal = unit.getBegin(range[0], timezone); cal.getTime().before(range[1]); unit.shift(cal, 1)) {
			dates.add(cal.getTime());
		}
		return dates;
	}

	/**
	 * @return the beginnings of the groups of the period up to now, in the default time zone
	 */
	public List<Date> getDatesInRange() {
		return getPeriods(null, null);
	}

	/**
	 * @return the beginning of the group holding the date, in the default time zone
	 */
	public Date getGroup(Date date) {
		return getPeriod(date, null);
	}

}
