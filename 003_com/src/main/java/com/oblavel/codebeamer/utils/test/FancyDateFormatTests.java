/*
 * Checks FancyDateFormat output against a SimpleDateFormat built by hand, for dates taken relative
 * to the clock in the default time zone and English locale. Today and yesterday are expected to
 * shrink to a word plus the time whatever the pattern, dates in the current year to lose the year
 * part, and last year's dates to keep the full pattern.
 */
package com.oblavel.codebeamer.utils.test;

import com.oblavel.codebeamer.utils.FancyDateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import junit.framework.TestCase;

public class FancyDateFormatTests extends TestCase {

    public void testTodayFormat() {
        execTestForDayWithPattern("Today", 0);
    }

    public void testYesterdayFormat() {
        execTestForDayWithPattern("Yesterday", -1);
    }

    public void testLastYearDateFormat() {
        Calendar cal = Calendar.getInstance();

        // Adding -1 to YEAR always lands in the previous calendar year, so each of the three
        // patterns is expected unchanged, year included.
        cal.add(Calendar.YEAR, -1);

        String dateTimeFormat1 = "MMM dd yyyy HH:mm";
        FancyDateFormat ff = FancyDateFormat.getInstance(dateTimeFormat1, TimeZone.getDefault(), Locale.ENGLISH);
        SimpleDateFormat sf = new SimpleDateFormat("MMM dd yyyy HH:mm", Locale.ENGLISH);

        assertEquals(sf.format(cal.getTime()), ff.format(cal.getTime()));

        String dateTimeFormat2 = "dd.MM.yyyy HH:mm";
        ff = FancyDateFormat.getInstance(dateTimeFormat2, TimeZone.getDefault(), Locale.ENGLISH);
        sf = new SimpleDateFormat(dateTimeFormat2, Locale.ENGLISH);

        assertEquals(sf.format(cal.getTime()), ff.format(cal.getTime()));

        String dateTimeFormat3 = "yyyy-MM-dd HH:mm";
        ff = FancyDateFormat.getInstance(dateTimeFormat3, TimeZone.getDefault(), Locale.ENGLISH);
        sf = new SimpleDateFormat(dateTimeFormat3, Locale.ENGLISH);

        assertEquals(sf.format(cal.getTime()), ff.format(cal.getTime()));
    }

    public void testThisYearFormat() {
        Calendar cal = Calendar.getInstance();

        // roll, unlike add, never changes the year: early in January the day wraps to late
        // December of the same year, so the date stays in the current year.
        cal.roll(Calendar.DAY_OF_YEAR, -2);

        FancyDateFormat ff = FancyDateFormat.getInstance("MMM dd yyyy HH:mm", TimeZone.getDefault(), Locale.ENGLISH);
        // The expected pattern is the FancyDateFormat pattern with its year field and separator
        // removed, e.g. "dd.MM.yyyy HH:mm" becomes "dd.MM HH:mm".
        SimpleDateFormat sf = new SimpleDateFormat("MMM dd HH:mm", Locale.ENGLISH);

        assertEquals(sf.format(cal.getTime()), ff.format(cal.getTime()));

        ff = FancyDateFormat.getInstance("dd.MM.yyyy HH:mm", TimeZone.getDefault(), Locale.ENGLISH);
        sf = new SimpleDateFormat("dd.MM HH:mm", Locale.ENGLISH);

        assertEquals(sf.format(cal.getTime()), ff.format(cal.getTime()));

        ff = FancyDateFormat.getInstance("yyyy-MM-dd HH:mm", TimeZone.getDefault(), Locale.ENGLISH);
        sf = new SimpleDateFormat("MM-dd HH:mm", Locale.ENGLISH);

        assertEquals(sf.format(cal.getTime()), ff.format(cal.getTime()));
    }

    private void execTestForDayWithPattern(String pattern, int dayOffset) {
        Calendar cal = Calendar.getInstance();

        // add, not roll, so yesterday on the first day of a year falls in the previous year.
        cal.add(Calendar.DAY_OF_YEAR, dayOffset);

        FancyDateFormat ff = FancyDateFormat.getInstance("MMM dd yyyy HH:mm", TimeZone.getDefault(), Locale.ENGLISH);
        // Quoting the word makes SimpleDateFormat print it literally, so the expected text is the
        // word, a space and the 24-hour time; it is reused for all three patterns, year-first
        // "yyyy.dd.MM" included.
        SimpleDateFormat sf = new SimpleDateFormat("'" + pattern + "' HH:mm", Locale.ENGLISH);

        assertEquals(sf.format(cal.getTime()), ff.format(cal.getTime()));

        ff = FancyDateFormat.getInstance("dd.MM.yyyy HH:mm", TimeZone.getDefault(), Locale.ENGLISH);

        assertEquals(sf.format(cal.getTime()), ff.format(cal.getTime()));

        ff = FancyDateFormat.getInstance("yyyy.dd.MM HH:mm", TimeZone.getDefault(), Locale.ENGLISH);

        assertEquals(sf.format(cal.getTime()), ff.format(cal.getTime()));
    }

}
