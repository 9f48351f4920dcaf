/*
 * Builds the list of time zone choices for forms, as PropertyValue pairs of a display label and a
 * time zone ID. The list is built once on first access and cached. Zones whose rules match the JVM
 * default zone are moved to the front. Each label is prefixed with the zone's raw UTC offset.
 * getValues(Locale) can rebuild the labels from the zone's display name in a given locale.
 */
package com.oblavel.codebeamer.controller.support;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.springframework.beans.PropertyValue;

/**
 * Utility class to provide TimeZones options for forms.
 * 
 */
public class TimeZoneOptions {
	private static Logger logger = Logger.getLogger( TimeZoneOptions.class );


	/**
	 * Cached option list. It stays null until the first getValues call, and later calls return
	 * this same collection.
	 */
	private Collection<PropertyValue> values = null;


	protected Collection<PropertyValue> init() {	
		Collection<PropertyValue> options = new ArrayList<PropertyValue>();
		options.addAll( Arrays.asList( new PropertyValue[]{	
				getPropertyValue( "Eastern Time-New York",					"America/New_York"),
				getPropertyValue( "Central Time-Chicago",					"America/Chicago"),
				getPropertyValue( "Mountain Time-Denver", 					"America/Denver"),
				getPropertyValue( "Pacific Time-Los Angeles", 				"America/Los_Angeles"),

				getPropertyValue( "Alaska Time", 							"US/Alaska"),
				getPropertyValue( "Hawaii Standard Time", 					"HST"),

				getPropertyValue( "New Zealand Time-Fiji", 					"NST"),
				getPropertyValue( "Solomon Time-Guadalcanal", 				"SST"),
				getPropertyValue( "Australia Eastern Time-Sydney", 			"Australia/Sydney"),
				getPropertyValue( "Australia Central Time-Darwin", 			"Australia/Darwin"),
				getPropertyValue( "Japan Time-Tokyo", 						"Asia/Tokyo"),
				getPropertyValue( "Korea Time-Seoul", 						"Asia/Seoul"),
				getPropertyValue( "China Taiwan Time-Shanghai", 			"Asia/Shanghai"),
				getPropertyValue( "Indochina Time", 						"Asia/Bangkok"),
				getPropertyValue( "Bangladesh Time-Dacca", 					"Asia/Dacca"),
				getPropertyValue( "India Time-Calcutta", 					"Asia/Calcutta"),
				getPropertyValue( "Pakistan Time-Karachi", 					"Asia/Karachi"),

				getPropertyValue( "Gulf Standard Time-Dubai", 				"Asia/Dubai"),
				getPropertyValue( "Iran Standard Time", 					"Asia/Tehran"),
				getPropertyValue( "Moscow Standard Time", 					"Europe/Moscow"),
				getPropertyValue( "Arabia Standard Time", 					"Asia/Riyadh"),

				getPropertyValue( "(Arabic) Egypt Time-Cairo", 				"Africa/Cairo"),
				getPropertyValue( "European Eastern Time-Istanbul", 				"Asia/Istanbul"),
				getPropertyValue( "European Central Time-Berlin", 			"Europe/Berlin"),
				getPropertyValue( "Greenwich Mean Time-London", 			"Europe/London"),
				getPropertyValue( "Universal Time Coordinated", 			"UTC"),

				getPropertyValue( "Central African Time-Cape Verde", 		"Atlantic/Cape_Verde"),
				getPropertyValue( "Brazil Eastern Time-Sao Paulo", 			"America/Sao_Paulo"),
				getPropertyValue( "Argentina Time-Buenos Aires", 			"America/Argentina/Buenos_Aires"),
				getPropertyValue( "Canada Newfoundland Time", 				"Canada/Newfoundland"),
				getPropertyValue( "Puerto Rico Time-Caracas", 				"America/Puerto_Rico"),
				getPropertyValue( "Atlantic Standard Time", 				"Canada/Atlantic"),
				getPropertyValue( "Eastern Standard Time", 					"US/East-Indiana"),

				getPropertyValue( "Midway Islands Time-Apia", 				"Pacific/Midway")
		}));		
		// Options whose rules match the default zone are inserted at index 0, so they come first.
		// Because each match goes to the front, matches end up in reverse of their listed order,
		// while the others keep their order.
		List<PropertyValue> list = new ArrayList<PropertyValue>( options.size() );
		// The default zone is read only once, when the cache is first filled, so a later change to
		// the default does not reorder the list.
		TimeZone defauTimeZone = TimeZone.getDefault();
		for ( PropertyValue option : options ) {
			TimeZone timeZone = TimeZone.getTimeZone((String) option.getValue());
			if ( defauTimeZone.hasSameRules(timeZone) ) {
				list.add(0, option);
			} else {
				list.add(option );
			}
		}
		return list;
	}
	protected PropertyValue getPropertyValue( String name, String id ) {
		TimeZone timeZone = TimeZone.getTimeZone( id );
		if ( timeZone == null ) {
			logger.error("Invalid time-zone <"+id+">");
			return new PropertyValue( "--", "UTC" );
		}
		// The raw offset leaves out daylight saving time. Integer division truncates toward zero,
		// so the sign stays on the hours. For example, 19800000 ms gives 330 minutes, which
		// becomes "+5:30", and -12600000 ms gives -210 minutes, which becomes -3 hours and 30
		// minutes, shown as "-3:30".
		int minutes = timeZone.getRawOffset() / 1000 / 60;
		int hours = minutes / 60;
		minutes = minutes % 60;
		minutes = Math.abs(minutes);
		// Negative hours already carry a minus sign, so only zero or positive hours get a "+".
		// Minutes are padded to two digits, so UTC shows "+0:00".
		String off = (hours<0?"":"+") + hours + ":" + (minutes>=10?""+minutes:"0"+minutes); 
		String label = "("+off+") "+name;
		return new PropertyValue( label , id );
	}
	public Collection<PropertyValue> getValues() {
		if ( values == null ) {
			values = init();
		}
		return values;
	}
	
	/**
	 * Return a list of Options with translated labels.
	 * 
	 * @param locale
	 * 			user's selected locale used to translate the options, if null the untranslated options are returned.
	 * 
	 * @return never null, the list of translated timezones.
	 */
	public Collection<PropertyValue> getValues(Locale locale) {
		// Makes sure the cache is filled before it is read below.
		getValues();
		if (locale == null) {
			return this.values;
		}
	
		// Builds new labels of the form "(offset) display name (ID)" in the cached order. The
		// cached list itself is not changed.
		List<PropertyValue> result = new ArrayList<PropertyValue>(this.values.size());
		for (PropertyValue value : this.values) {
			TimeZone tz = TimeZone.getTimeZone((String)value.getValue());
			String displayName = String.format("%s (%s)", tz.getDisplayName(locale), tz.getID());
			result.add(getPropertyValue(displayName, tz.getID()));
		}
		return result;
	}
}
