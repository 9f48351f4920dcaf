/*
 * Checks the Derby date, rounding and character helpers against fixed expected values. Day counts
 * must map back to the exact same UTC midnight, the format patterns use percent codes with %% as a
 * literal percent sign, and nulls give null, zero or an integer extreme depending on the helper.
 * testTimeToSec is the only check that depends on the clock; it compares the helper with the
 * seconds elapsed since local midnight.
 */
package com.oblavel.codebeamer.persistence.test;

import com.oblavel.codebeamer.persistence.rdbms.derby.CompatibilityFunctions;
import com.oblavel.codebeamer.test.AbstractCodeBeamerTests;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;

public class CompatibilityFunctionsTests extends AbstractCodeBeamerTests {

    private static final Logger logger = Logger.getLogger(CompatibilityFunctionsTests.class);

	/**
	 * Both day conversion and the calendar checks use UTC, so a date maps to a whole number of
	 * days without a local offset.
	 */
	private static final TimeZone UTC = TimeZone.getTimeZone( "UTC" );

    public void testToFromDays() {
		// Expected values are days since 1970-01-01; for 1990-06-28 (month 5 is June) that is 20
		// years with 5 leap days, or 7305, plus 178 days, giving 7483.
		assertEquals(0, execTestToFromDays(1970, 0, 1));
        assertEquals(7483, execTestToFromDays(1990, 5, 28));
        assertEquals(13407, execTestToFromDays(2006, 8, 16));
    }

	/**
	 * Converts the date to days and back, checks the round trip gives the same instant and
	 * calendar date, and returns the day count.
	 */
	private int execTestToFromDays(int year, int month, int day) {
		Calendar cal = Calendar.getInstance( UTC );
		// Resetting to the epoch clears the current time of day, so after set() the calendar holds
		// midnight with zero milliseconds.
		cal.setTimeInMillis( 0 );
		cal.set( year, month, day );
		Integer days = CompatibilityFunctions.toDays( new java.sql.Date(cal.getTime().getTime()) );

		logger.info(days + " days since: " + cal.getTime());
		java.sql.Date computedDate = CompatibilityFunctions.fromDays( days );
		logger.info("java.sql.Date.getTime()="+DateFormat.getInstance().format( cal.getTime() ));
		logger.info("java.util.Date="+DateFormat.getInstance().format(computedDate));
		assertEquals( cal.getTime().getTime(), computedDate.getTime() );
		// Compares both raw milliseconds and Date equality, so no time-of-day part may survive
		// fromDays.
		assertEquals( cal.getTime(), computedDate );

		//
		// check if it is the same date
		//
		Calendar cal2 = Calendar.getInstance( UTC );
		// Reading the result back in UTC checks year, month and day separately, since one offset
		// in milliseconds would move the date.
		cal2.setTime( computedDate );
		assertEquals( year, cal2.get( Calendar.YEAR ) );
		assertEquals( month, cal2.get( Calendar.MONTH ) );
		assertEquals( day, cal2.get( Calendar.DAY_OF_MONTH ) );
		assertEquals( cal.getTime(), cal2.getTime() );
		return days;
	}

	public void testDateFormat(){
		// 3 March 2005 at 13:09:04 in the default time zone; the java.sql.Date keeps the time, so
		// hour fields format too.
		java.sql.Date theDate = new java.sql.Date( new GregorianCalendar( 2005, 2, 3, 13, 9, 4 ).getTime().getTime() );

		// %% gives a literal percent, so "%%%W%%" is a percent, the weekday name, then a percent.
		assertEquals( "%Thursday%", CompatibilityFunctions.dateFormat( theDate, "%%%W%%" ) );
		assertEquals( "Thursday March 2005", CompatibilityFunctions.dateFormat( theDate, "%W %M %Y" ) );

		assertEquals( "13:09:04", CompatibilityFunctions.dateFormat( theDate, "%H:%i:%s" ) );
		String internaltionalShortDateFormat = "%y %a %d %m %b %j";
		// %j is the day of the year padded to three digits: 31 + 28 + 3 = 62, giving 062.
		assertEquals( "05 Thu 03 03 Mar 062", CompatibilityFunctions.dateFormat( theDate, internaltionalShortDateFormat ) );

		// all combined
		assertEquals( "Thu|Mar|3|03|3|13|01|01|09|062|13|1|March|03|PM|01:09:04 PM|04|04|13:09:04|10|10|10|10|"+// %p|%r - will be PM in any case
					  "Thursday|2005|05|%",
                      CompatibilityFunctions.dateFormat(theDate, "%a|%b|%c|%d|%e|%H|%h|%I|%i|%j|%k|%l|%M|%m|%p|%r|%S|%s|%T|%u|%v|%U|%V|%W|%Y|%y|%%"));

		// The cast picks the Timestamp overload; a null date or a null pattern each give null.
		assertEquals( null, CompatibilityFunctions.dateFormat( (java.sql.Timestamp)null, null ) );
		assertEquals( null, CompatibilityFunctions.dateFormat( theDate, null ) );
		assertEquals( null, CompatibilityFunctions.dateFormat( (java.sql.Date)null, "%a" ) );
	}

	public void testRoundDecimals(){
		assertEquals( 1.0, CompatibilityFunctions.roundDecimals( new Double( 1.2 ), 0 ).doubleValue(), 0.0 );
		assertEquals( 1.2, CompatibilityFunctions.roundDecimals( new Double( 1.2 ), 1 ).doubleValue(), 0.0 );
		// 1.25 to one decimal gives 1.3, so halves round up.
		assertEquals( 1.3, CompatibilityFunctions.roundDecimals( new Double( 1.25 ), 1 ).doubleValue(), 0.0 );
		assertEquals( 1.2336, CompatibilityFunctions.roundDecimals( new Double( 1.2336325 ), 4 ).doubleValue(), 0.0 );
		// A negative count rounds left of the point: 23.298 to -1 decimals gives 20.0.
		assertEquals( 20.0, CompatibilityFunctions.roundDecimals( new Double( 23.298 ), -1 ).doubleValue(), 0.0 );
	}

	public void testDatediff() throws Exception{
		SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm", Locale.US );
		// Counts calendar days, not elapsed time: nearly 48 hours apart over a one-day change
		// gives 1.
		int diff = CompatibilityFunctions.dateDiff( new java.sql.Date( dateFormat.parse( "2006-04-02 23:59" ).getTime() ), new java.sql.Date( dateFormat.parse( "2006-04-01 00:01" ).getTime() ) );
		assertEquals( 1, diff );

		// Only 80 minutes apart but over midnight, with the later date second, gives -1.
		diff = CompatibilityFunctions.dateDiff( new java.sql.Date( dateFormat.parse( "2006-04-01 23:50" ).getTime() ), new java.sql.Date( dateFormat.parse( "2006-04-02 01:10" ).getTime() ) );
		assertEquals( -1, diff );

		// Over 21 hours apart on the same day gives 0.
		diff = CompatibilityFunctions.dateDiff( new java.sql.Date( dateFormat.parse( "2006-04-01 22:55" ).getTime() ), new java.sql.Date( dateFormat.parse( "2006-04-01 01:05" ).getTime() ) );
		assertEquals( 0, diff );

		// Both null give 0, a null second date gives Integer.MIN_VALUE and a null first date gives
		// Integer.MAX_VALUE.
		assertEquals( 0, CompatibilityFunctions.dateDiff( null, null ) );
		assertEquals( Integer.MIN_VALUE, CompatibilityFunctions.dateDiff( new java.sql.Date( dateFormat.parse( "2006-04-01 22:55" ).getTime() ), null ) );
		assertEquals( Integer.MAX_VALUE, CompatibilityFunctions.dateDiff( null, new java.sql.Date( dateFormat.parse( "2006-04-01 22:55" ).getTime() ) ) );
	}

	public void testTimeToSec(){
		assertNull( CompatibilityFunctions.timeToSec( null ) );

		java.util.Date now = new java.util.Date();
		Long timeToSec = CompatibilityFunctions.timeToSec( new java.sql.Timestamp( now.getTime() ) );
		assertNotNull( timeToSec );
		assertTrue( timeToSec.longValue() > 0 && timeToSec.longValue() < 24 * 3600 );
		// Truncating to the day gives local midnight, so the expected value is whole seconds since
		// then, within 0 to 86400.
		java.util.Date thisMornig = DateUtils.truncate( now, Calendar.DAY_OF_MONTH );
		long off = ( now.getTime() - thisMornig.getTime() ) / 1000;
		assertEquals( off, timeToSec.longValue() );
	}

    public void testChr(){
        // 65 is the code for the letter A.
        assertEquals( "A", CompatibilityFunctions.chr( 65 ) );
    }

}
