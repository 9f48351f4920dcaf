/*
 * Assigns a date to a cardboard column group: first a relative day bucket, then a month of the
 * current year, then the calendar year as a fallback. Each group is a CardboardGroupKey wrapping a
 * NamedDto. Its id sorts the groups, and its name is a label resolved through
 * SimpleMessageResolver for the request.
 */
package com.oblavel.codebeamer.controller.support.cardboard;

import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.Period;

public class CardboardDateGrouper {

	public static CardboardGroupKey getGroup(HttpServletRequest request, Date dt) {
		return getGroup(request, new DateTime(dt));
	}

	/**
	 * Since YearGrouper never returns null, this chain always yields a key.
	 */
	public static CardboardGroupKey getGroup(HttpServletRequest request, DateTime dt) {
        DayGrouper dg = new DayGrouper();
        MonthGrouper mg = new MonthGrouper();
        YearGrouper yg = new YearGrouper();

        CardboardGroupKey group = dg.getGroup(request, dt);
        if (group == null) {
        	group = mg.getGroup(request, dt);
        }
        if (group == null) {
        	group = yg.getGroup(request, dt);
        }
        return group;
    }

	public static CardboardGroupKey getToday(HttpServletRequest request) {
        DayGrouper dg = new DayGrouper();
        DateTime now = new DateTime();
        return dg.getGroup(request, now);
    }

	private static String getLabel(HttpServletRequest request, String key) {
		SimpleMessageResolver messageResolver = SimpleMessageResolver.getInstance(request);

		// For example the key days.7 resolves the message cardboard.dateRange.days.7.
		return messageResolver.getMessage("cardboard.dateRange." + key);
	}

	private interface Grouper {
		CardboardGroupKey getGroup(HttpServletRequest request, DateTime dt);
	}

	private static class DayGrouper implements Grouper {
		/**
		 * Constants run from narrowest to widest, so the first match wins and the ordinal becomes
		 * the group id.
		 */
		public enum DayGroup {
			TODAY(Days.ZERO.toPeriod()),
			YESTERDAY(Days.ONE.toPeriod()),
			LAST_7_DAYS(Days.SEVEN.toPeriod()),
			LAST_14_DAYS(Days.days(14).toPeriod()),
			LAST_30_DAYS(Days.days(30).toPeriod());

			private Period period;

			DayGroup(Period period) {
				this.period = period;
			}

			public int getDays() {
				return period.getDays();
			}

		}

		@Override
		public CardboardGroupKey getGroup(HttpServletRequest request, DateTime dt) {
			DateTime startOfTomorrow = getStartOfTomorrow();
			for (DayGroup d : DayGroup.values()) {
				// The boundary is midnight d days before today; with LAST_7_DAYS it is tomorrow's
				// midnight minus 8 days, and dt must be strictly after it.
				if (startOfTomorrow.minusDays(d.getDays() + 1).isBefore(dt)) {
					String days = Integer.toString(d.getDays());
					String label = getLabel(request, "days." + days);
					Integer uniqueKey = d.ordinal();
					return CardboardGroupKey.from(new NamedDto(uniqueKey, label));
				}
			}
			return null;
		}

		private DateTime getStartOfTomorrow() {
			DateTime now = new DateTime();

			LocalDate today = now.toLocalDate();
			LocalDate tomorrow = today.plusDays(1);

			return tomorrow.toDateTimeAtStartOfDay(now.getZone());
		}
	}

	private static class MonthGrouper implements Grouper {

		public CardboardGroupKey getGroup(HttpServletRequest request, DateTime dt) {
			SimpleMessageResolver messageResolver = SimpleMessageResolver.getInstance(request);
			String[] localizedMonthNames = messageResolver.getMessage("calendar.months_long").split(",");
			DateTime now = new DateTime();
			// Walks from last month back to January, so in January no month matches and dates
			// before this year's first month fall to YearGrouper.
			for (int i = now.getMonthOfYear() - 1; i > 0; --i) {
				DateTime month = new DateTime(now.getYear(), i, 1, 0, 0, 0, 0);
				if (month.isBefore(dt)) {
					// Example: March gives 5 + 12 - 3 = 14, so recent months get the smallest ids
					// right after the five day groups.
					Integer uniqueKey = DayGrouper.DayGroup.values().length + 12 - month.getMonthOfYear(); //use DayGrouper keys and extend with last 12 months
					String label = localizedMonthNames[i - 1];
					return CardboardGroupKey.from(new NamedDto(uniqueKey, label));
				}
			}
			return null;
		}
	}

	private static class YearGrouper implements Grouper {

		public CardboardGroupKey getGroup(HttpServletRequest request, DateTime dt) {
			int year = dt.getYear();
			// Ids are 2500 minus the year, so a later year gets a smaller id and sorts first.
			return CardboardGroupKey.from(new NamedDto(Integer.valueOf(2500 - year), Integer.toString(year))); //use huge number first to show the last years first
		}
	}
}
