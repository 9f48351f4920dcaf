/*
 * Turns relative date phrases from parsed queries into Calendar instants, and parses absolute date
 * strings. resolveShortDateExpression shifts a calendar by a signed count of units, then snaps it
 * to the end of the reached period when moving forward or to its start when moving back.
 * resolveDateExpression works from parser tokens and picks the start or end boundary explicitly
 * through setDate. Quarter and work-day shifts go through addQuarter and addWorkDays, because a
 * plain Calendar.add on their field would move by the wrong amount.
 */
package com.oblavel.codebeamer.search.query.antlr.impl;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.antlr.v4.runtime.tree.TerminalNode;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.FastDateFormat;

public class CbQLDateUtil {

    /**
     * Patterns that parse tries in list order, from the most detailed down to a bare year; the
     * first pattern that succeeds wins, so the order decides which pattern reads an input.
     */
    private static final List<FastDateFormat> availableDateFormats = new ArrayList<>();

    static {
        //thread safe and immutable
        availableDateFormats.add(FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss:SSS"));
        availableDateFormats.add(FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss"));
        availableDateFormats.add(FastDateFormat.getInstance("yyyy-MM-dd HH:mm"));
        availableDateFormats.add(FastDateFormat.getInstance("yyyy-MM-dd HH"));
        availableDateFormats.add(FastDateFormat.getInstance("yyyy-MM-dd"));
        availableDateFormats.add(FastDateFormat.getInstance("yyyy-MM"));
        availableDateFormats.add(FastDateFormat.getInstance("yyyy"));
    }

    /**
     * START and END choose the boundary that setDate snaps to; NEXT and PREVIOUS give the shift
     * direction in resolveDateExpression.
     */
    public enum DateContants { START, END, NEXT, PREVIOUS }

    /**
     * Units of a relative date, each with the Calendar field that Calendar.add shifts, a lowercase
     * short code and a length in milliseconds. Only SECOND, MINUTE, HOUR and DAY have a positive
     * length; the others hold -1 because their length varies. WORK_DAY and QUARTER reuse the
     * fields of DAY and MONTH but are shifted by dedicated code.
     */
    public enum DatePart {
        SECOND(Calendar.SECOND, "s", 1000),
        /**
         * Each multiplier builds on the one declared before it, so MINUTE is 1000 * 60 = 60000 and
         * DAY is 86400000. This depends on the constants being initialised in declaration order.
         */
        MINUTE(Calendar.MINUTE, "min", SECOND.millisecondMultiplier * 60),
        HOUR(Calendar.HOUR_OF_DAY, "h", MINUTE.millisecondMultiplier * 60),
        DAY(Calendar.DAY_OF_YEAR, "d", HOUR.millisecondMultiplier * 24),
        WORK_DAY(Calendar.DAY_OF_YEAR, "wd", -1),
        WEEK(Calendar.WEEK_OF_YEAR, "w", -1),
        MONTH(Calendar.MONTH, "m", -1),
        QUARTER(Calendar.MONTH, "q", -1),
        YEAR(Calendar.YEAR, "y", -1),
        NOW(-1, "xx#", -1);

        private int calenderFieldValue;

        private int millisecondMultiplier;

        private String shortDatePart;

        DatePart(int calenderFieldValue, String shortDatePart, int millisecondMultiplier) {
            this.calenderFieldValue = calenderFieldValue;
            this.shortDatePart = shortDatePart;
            this.millisecondMultiplier = millisecondMultiplier;
        }


        public int getCalenderFieldValue() {
            return calenderFieldValue;
        }

        public String getShortDatePart() {
            return shortDatePart;
        }

        public int getMillisecondMultiplier() {
            return millisecondMultiplier;
        }

        /**
         * Compares the lower-cased argument with each short code and returns null when none
         * matches, so "MIN" gives MINUTE and "M" gives MONTH. A null argument throws
         * NullPointerException.
         */
        public static DatePart getDatePartByShortPart(String shortPart) {
            DatePart ret = null;
            for(DatePart value : values()) {
                if (value.getShortDatePart().equals(shortPart.toLowerCase())) {
                    ret = value;
                    break;
                }
            }
            return ret;
        }
    }

    /**
     * Starts from the current instant in the JVM default time zone when timeZone is null, and in
     * the given zone otherwise.
     */
    public static Calendar resolveShortDateExpression(String sign, String number, String datePartParam, TimeZone timeZone) throws IllegalArgumentException {
        Calendar currentCalendar;
        if (timeZone == null) {
            currentCalendar = Calendar.getInstance();
        } else {
            currentCalendar = Calendar.getInstance(timeZone);
        }

        return resolveShortDateExpression(currentCalendar, sign, number, datePartParam);
    }


    /**
     * Example on a Wednesday at 10:15: sign "+", number "2" and part "d" give Friday 23:59:59.999,
     * while sign "-" gives Monday 00:00:00.000. The truncating branches replace cal with the new
     * Calendar from DateUtils.truncate, so callers must use the return value.
     */
    public static Calendar resolveShortDateExpression(Calendar cal, String sign, String number, String datePartParam) throws IllegalArgumentException {
        DatePart datePart = DatePart.getDatePartByShortPart(datePartParam);

        if (datePart == null) {
            throw new IllegalArgumentException(datePartParam);
        }

        int amount;
        // minus depends only on the sign argument, so a number that is negative by itself, such as
        // "-3", shifts backwards but still snaps to the period end.
        boolean minus = false;
        try {
            amount = Integer.valueOf(number);
            if ("-".equals(sign)) {
                amount *= -1;
                minus = true;
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(number);
        }

        // Calendar.add on MONTH or DAY_OF_YEAR would move QUARTER by one month and WORK_DAY by one
        // calendar day, so both are skipped here.
        if (datePart != DatePart.QUARTER && datePart != DatePart.WORK_DAY) {
            cal.add(datePart.getCalenderFieldValue(), amount);
        }

        if(datePart == DatePart.WORK_DAY) {
            cal = addWorkDays(cal, amount);
        }

        // SECOND and NOW have no case, so after the shift they keep the current sub-unit time.
        switch (datePart) {
            case WORK_DAY, DAY -> {
                if (!minus) {
                    cal.set(Calendar.HOUR_OF_DAY, cal.getActualMaximum(Calendar.HOUR_OF_DAY));
                    cal.set(Calendar.MINUTE, cal.getActualMaximum(Calendar.MINUTE));
                    cal.set(Calendar.SECOND, cal.getActualMaximum(Calendar.SECOND));
                    cal.set(Calendar.MILLISECOND, cal.getActualMaximum(Calendar.MILLISECOND));
                } else {
                    cal = DateUtils.truncate(cal, Calendar.DAY_OF_MONTH);
                }
            }
            // Moving back truncates to midnight and then goes to the locale's first day of that
            // week. For example, Thursday -1w with a Monday start ends on the previous week's
            // Monday at 00:00.
            case WEEK -> {
                if (!minus) {
                    // The week's last day follows the calendar's locale: it is the day before
                    // the first day of the week.
                    cal.set(Calendar.DAY_OF_WEEK, (cal.getFirstDayOfWeek() + 5) % 7 + 1);
                    cal.set(Calendar.HOUR_OF_DAY, cal.getActualMaximum(Calendar.HOUR_OF_DAY));
                    cal.set(Calendar.MINUTE, cal.getActualMaximum(Calendar.MINUTE));
                    cal.set(Calendar.SECOND, cal.getActualMaximum(Calendar.SECOND));
                    cal.set(Calendar.MILLISECOND, cal.getActualMaximum(Calendar.MILLISECOND));
                } else {
                    cal = DateUtils.truncate(cal, Calendar.DAY_OF_MONTH);
                    cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
                }
            }
            case MONTH -> {
                if (!minus) {
                    cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                    cal.set(Calendar.HOUR_OF_DAY, cal.getActualMaximum(Calendar.HOUR_OF_DAY));
                    cal.set(Calendar.MINUTE, cal.getActualMaximum(Calendar.MINUTE));
                    cal.set(Calendar.SECOND, cal.getActualMaximum(Calendar.SECOND));
                    cal.set(Calendar.MILLISECOND, cal.getActualMaximum(Calendar.MILLISECOND));
                } else {
                    cal = DateUtils.truncate(cal, Calendar.MONTH);
                }
            }
            // addQuarter does both the shift and the snapping; amount is already negative here
            // when minus is set.
            case QUARTER -> cal = addQuarter(cal, amount, minus);
            case YEAR -> {
                if (!minus) {
                    cal.set(Calendar.DAY_OF_YEAR, cal.getActualMaximum(Calendar.DAY_OF_YEAR));
                    cal.set(Calendar.HOUR_OF_DAY, cal.getActualMaximum(Calendar.HOUR_OF_DAY));
                    cal.set(Calendar.MINUTE, cal.getActualMaximum(Calendar.MINUTE));
                    cal.set(Calendar.SECOND, cal.getActualMaximum(Calendar.SECOND));
                    cal.set(Calendar.MILLISECOND, cal.getActualMaximum(Calendar.MILLISECOND));
                } else {
                    cal = DateUtils.truncate(cal, Calendar.YEAR);
                }
            }
            case HOUR -> {
                if (!minus) {
                    cal.set(Calendar.MINUTE, cal.getActualMaximum(Calendar.MINUTE));
                    cal.set(Calendar.SECOND, cal.getActualMaximum(Calendar.SECOND));
                    cal.set(Calendar.MILLISECOND, cal.getActualMaximum(Calendar.MILLISECOND));
                } else {
                    cal = DateUtils.truncate(cal, Calendar.HOUR);
                }
            }
            case MINUTE -> {
                if (!minus) {
                    cal.set(Calendar.SECOND, cal.getActualMaximum(Calendar.SECOND));
                    cal.set(Calendar.MILLISECOND, cal.getActualMaximum(Calendar.MILLISECOND));
                } else {
                    cal = DateUtils.truncate(cal, Calendar.MINUTE);
                }
            }
        }

        return cal;
    }

    /**
     * Converts a count to milliseconds as text: "5" with "min" gives 5 * 60000 = "300000". Only s,
     * min, h and d have a positive multiplier and are accepted. The product is an int, and a
     * non-numeric number throws NumberFormatException.
     */
    public static String resolveShortTime(String number, String datePartParam) {
        DatePart datePart = DatePart.getDatePartByShortPart(datePartParam);

        if (datePart == null || datePart.getMillisecondMultiplier() < 0) {
            throw new IllegalArgumentException(datePartParam);
        }

        return String.valueOf(Integer.valueOf(number) * datePart.getMillisecondMultiplier());
    }

    /**
     * Reads each token through its text. The count defaults to 1, a PREVIOUS keyword negates it,
     * and the calendar starts at the current instant in the default zone. Example: "end",
     * "previous", no number and "month" move back one month, then snap to that month's last day at
     * 23:59:59.999.
     */
    public static Calendar resolveDateExpression(TerminalNode startOrEnd, TerminalNode nextOrPrev, TerminalNode number, TerminalNode partOfDate) {
        int modifier = 1;

        if (number != null) {
            modifier = Integer.valueOf(number.toString());
        }

        if (nextOrPrev != null && DateContants.PREVIOUS.equals(DateContants.valueOf(nextOrPrev.toString().toUpperCase()))) {
            modifier *= -1;
        }

        Calendar cal = Calendar.getInstance();
        DateContants startEndType = null;

        // startEndType stays null when the token is absent or names NEXT or PREVIOUS. Text that
        // names no constant makes valueOf throw IllegalArgumentException.
        if (startOrEnd != null && DateContants.START.equals(DateContants.valueOf(startOrEnd.toString().toUpperCase()))) {
            startEndType = DateContants.START;
        } else if (startOrEnd != null && DateContants.END.equals(DateContants.valueOf(startOrEnd.toString().toUpperCase()))) {
            startEndType = DateContants.END;
        }

        // The text must name a constant, such as "week" or "work_day", rather than a short code;
        // partOfDate must not be null.
        DatePart datePart = DatePart.valueOf(partOfDate.toString().toUpperCase());

        // QUARTER moves three months per step and NOW does not move. The result of addWorkDays can
        // be ignored because it changes cal in place.
        if (DatePart.QUARTER.equals(datePart)) {
            cal.add(Calendar.MONTH, modifier * 3);
        } else if (DatePart.WORK_DAY.equals(datePart)) {
            addWorkDays(cal, modifier);
        } else if (!DatePart.NOW.equals(datePart)) {
            cal.add(datePart.getCalenderFieldValue(), modifier);
        }

        setDate(datePart, startEndType, cal);

        return cal;
    }

    /**
     * Changes cal in place for DAY, WEEK, MONTH and YEAR only; every other unit, and a null
     * startEnd, leaves it unchanged, so the current time of day stays.
     */
    private static void setDate(DatePart datepart, DateContants startEnd, Calendar cal) {
        if (startEnd != null) {
            switch (datepart) {
                case DAY -> {
                    switch (startEnd) {
                        case START -> minTime(cal);
                        case END -> maxTime(cal);
                    }
                }
                case WEEK -> {
                    switch (startEnd) {
                        case START -> {
                            cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
                            minTime(cal);
                        }
                        case END -> {
                            // With Monday (2) as the first day, (2 + 5) % 7 + 1 = 1, which is
                            // Sunday; with Sunday (1) first, the result is 7, which is Saturday.
                            cal.set(Calendar.DAY_OF_WEEK, (cal.getFirstDayOfWeek() + 5) % 7 + 1);
                            maxTime(cal);
                        }
                    }
                }
                case MONTH -> {
                    switch (startEnd) {
                        case START -> {
                            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
                            minTime(cal);
                        }
                        case END -> {
                            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                            maxTime(cal);
                        }
                    }
                }
                case YEAR -> {
                    switch (startEnd) {
                        case START -> {
                            cal.set(Calendar.DAY_OF_YEAR, cal.getActualMinimum(Calendar.DAY_OF_YEAR));
                            minTime(cal);
                        }
                        case END -> {
                            cal.set(Calendar.DAY_OF_YEAR, cal.getActualMaximum(Calendar.DAY_OF_YEAR));
                            maxTime(cal);
                        }
                    }
                }
            }
        }
    }


    private static void minTime(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, cal.getActualMinimum(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, cal.getActualMinimum(Calendar.MINUTE));
        cal.set(Calendar.SECOND, cal.getActualMinimum(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND, cal.getActualMinimum(Calendar.MILLISECOND));
    }

    private static void maxTime(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, cal.getActualMaximum(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, cal.getActualMaximum(Calendar.MINUTE));
        cal.set(Calendar.SECOND, cal.getActualMaximum(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND, cal.getActualMaximum(Calendar.MILLISECOND));
    }

    /**
     * Uses FastDateFormat's default time zone and locale. When every pattern fails, it throws
     * ParseException with the input as the message and 0 as the error offset.
     */
    public static Date parse(String dateString) throws ParseException {

        Date result = null;

        for (FastDateFormat currentFormatter : availableDateFormats) {
            try {
                result = currentFormatter.parse(dateString);
            } catch (ParseException e) {
                // when used formatter was not able to parse date string, try using next one
                continue;
            }

            // when no exception was thrown, successfully parsed date string - break to return result
            break;
        }

        // result null means that non of pre-defined formatters was able to parse date string
        if (result == null) {
            throw new ParseException(dateString, 0);
        }

        return result;
    }

    /**
     * The day is set to 1 before the month, so that 31 May does not roll over when set to April.
     * Example from 15 Feb with count 1: quarter 0, then 1 Jan, then +3 months gives 1 Apr. Without
     * minus, two more months end at 30 Jun 23:59:59.999; with minus and count -1, the result is 1
     * Oct of the previous year at 00:00.
     */
    public static Calendar addQuarter(Calendar cal, int count, boolean minus) {
        int quarter = cal.get(Calendar.MONTH) / 3;
        cal.set(Calendar.DAY_OF_MONTH, 1);
        switch (quarter) {
            case 0:
                cal.set(Calendar.MONTH, Calendar.JANUARY);
                break;
            case 1:
                cal.set(Calendar.MONTH, Calendar.APRIL);
                break;
            case 2:
                cal.set(Calendar.MONTH, Calendar.JULY);
                break;
            case 3:
                cal.set(Calendar.MONTH, Calendar.OCTOBER);
                break;
            default:
                cal.set(Calendar.MONTH, Calendar.JANUARY);
                break;
        }
        cal.add(Calendar.MONTH, count * 3);
        if (!minus) {
            cal.add(Calendar.MONTH, 2);
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
            cal.set(Calendar.HOUR_OF_DAY, cal.getActualMaximum(Calendar.HOUR_OF_DAY));
            cal.set(Calendar.MINUTE, cal.getActualMaximum(Calendar.MINUTE));
            cal.set(Calendar.SECOND, cal.getActualMaximum(Calendar.SECOND));
            cal.set(Calendar.MILLISECOND, cal.getActualMaximum(Calendar.MILLISECOND));
        } else {
            cal = DateUtils.truncate(cal, Calendar.MONTH);
        }
        return cal;
    }

    /**
     * Moves cal in place to the first millisecond of its quarter, so 20 Aug 14:00 becomes 1 Jul
     * 00:00:00.000.
     */
    public static Calendar truncateQuarter(Calendar cal) {
        int quarter = cal.get(Calendar.MONTH) / 3;
        cal.set(Calendar.DAY_OF_MONTH, 1);
        switch (quarter) {
            case 0:
                cal.set(Calendar.MONTH, Calendar.JANUARY);
                break;
            case 1:
                cal.set(Calendar.MONTH, Calendar.APRIL);
                break;
            case 2:
                cal.set(Calendar.MONTH, Calendar.JULY);
                break;
            case 3:
                cal.set(Calendar.MONTH, Calendar.OCTOBER);
                break;
            default:
                cal.set(Calendar.MONTH, Calendar.JANUARY);
                break;
        }
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
        cal.set(Calendar.HOUR_OF_DAY, cal.getActualMinimum(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, cal.getActualMinimum(Calendar.MINUTE));
        cal.set(Calendar.SECOND, cal.getActualMinimum(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND, cal.getActualMinimum(Calendar.MILLISECOND));
        return cal;
    }


    /**
     * Steps one day at a time in the direction of the sign and counts only days that land on
     * Monday to Friday. Friday +1 therefore passes Saturday and Sunday and stops on Monday. Zero
     * leaves the calendar unchanged; the calendar passed in is modified and returned.
     */
    public static Calendar addWorkDays(Calendar calendar, int days) {
        int i = 0;
        while(i < Math.abs(days)) {
            calendar.add(Calendar.DAY_OF_MONTH, days < 0  ? -1 : 1);
            if (calendar.get(Calendar.DAY_OF_WEEK) >= Calendar.MONDAY && calendar.get(Calendar.DAY_OF_WEEK) <= Calendar.FRIDAY) {
                i++;
            }
        }
        return calendar;
    }
}
