/*
 * Builds the time-zone choices offered to users as Spring PropertyValue pairs, where the name is a
 * label such as "(+1:00) European Central Time-Berlin" and the value is the zone id. init
 * assembles the fixed entries through getPropertyValue, which prefixes each label with the zone's
 * raw UTC offset. Entries whose rules match the JVM default zone are moved to the front. getValues
 * builds the list once and caches it in values. getValues(Locale) reuses that cached order but
 * rebuilds every label from the zone's localized display name.
 */
package com.oblavel.codebeamer.controller.support;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.springframework.beans.PropertyValue;

public class TimeZoneOptions {
    private static Logger logger = Logger.getLogger(TimeZoneOptions.class);

    /**
     * Cached result of init, null until the first getValues call; both getValues methods read it.
     */
    private Collection<PropertyValue> values = null;

    protected Collection<PropertyValue> init() {
        // The order of these adds is the display order, except for entries moved to the front by
        // the loop below.
        Collection<PropertyValue> options = new ArrayList<PropertyValue>();

        /* North America */
        options.add(getPropertyValue("Eastern Time-New York", "America/New_York"));
        options.add(getPropertyValue("Central Time-Chicago", "America/Chicago"));
        options.add(getPropertyValue("Mountain Time-Denver", "America/Denver"));
        options.add(getPropertyValue("Pacific Time-Los Angeles", "America/Los_Angeles"));
        options.add(getPropertyValue("Alaska Time", "US/Alaska"));
        options.add(getPropertyValue("Hawaii Standard Time", "HST"));


        /* Oceania and East Asia */
        options.add(getPropertyValue("New Zealand Time-Fiji", "NST"));
        options.add(getPropertyValue("Solomon Time-Guadalcanal", "SST"));
        options.add(getPropertyValue("Australia Eastern Time-Sydney", "Australia/Sydney"));
        options.add(getPropertyValue("Australia Central Time-Darwin", "Australia/Darwin"));
        options.add(getPropertyValue("Japan Time-Tokyo", "Asia/Tokyo"));
        options.add(getPropertyValue("Korea Time-Seoul", "Asia/Seoul"));
        options.add(getPropertyValue("China Taiwan Time-Shanghai", "Asia/Shanghai"));

        /* Asia */
        options.add(getPropertyValue("Indochina Time", "Asia/Bangkok"));
        options.add(getPropertyValue("Bangladesh Time-Dacca", "Asia/Dacca"));
        options.add(getPropertyValue("India Time-Calcutta", "Asia/Calcutta"));
        options.add(getPropertyValue("Pakistan Time-Karachi", "Asia/Karachi"));
        options.add(getPropertyValue("Gulf Standard Time-Dubai", "Asia/Dubai"));

        options.add(getPropertyValue("Iran Standard Time", "Asia/Tehran"));
        options.add(getPropertyValue("Moscow Standard Time", "Europe/Moscow"));
        options.add(getPropertyValue("Arabia Standard Time", "Asia/Riyadh"));

        /* Africa */
        options.add(getPropertyValue("(Arabic) Egypt Time-Cairo", "Africa/Cairo"));

        /* Europe */
        options.add(getPropertyValue("European Eastern Time-Istanbul", "Asia/Istanbul"));
        options.add(getPropertyValue("European Central Time-Berlin", "Europe/Berlin"));
        options.add(getPropertyValue("Greenwich Mean Time-London", "Europe/London"));

        options.add(getPropertyValue("Universal Time Coordinated", "UTC"));
        options.add(getPropertyValue("Central African Time-Cape Verde", "Atlantic/Cape_Verde"));

        /* South America */
        options.add(getPropertyValue("Brazil Eastern Time-Sao Paulo", "America/Sao_Paulo"));
        options.add(getPropertyValue("Argentina Time-Buenos Aires", "America/Argentina/Buenos_Aires"));

        options.add(getPropertyValue("Canada Newfoundland Time", "Canada/Newfoundland"));
        options.add(getPropertyValue("Puerto Rico Time-Caracas", "America/Puerto_Rico"));
        options.add(getPropertyValue("Atlantic Standard Time", "Canada/Atlantic"));
        options.add(getPropertyValue("Eastern Standard Time", "US/East-Indiana"));
        options.add(getPropertyValue("Midway Islands Time-Apia", "Pacific/Midway"));

        // place local timezone before others, if applicable
        List<PropertyValue> list = new ArrayList<PropertyValue>(options.size());
        TimeZone defaultTimeZone = TimeZone.getDefault();
        for (PropertyValue option : options) {
            // The zone id is stored as the PropertyValue value, so it is read back from there and
            // resolved again.
            TimeZone timeZone = TimeZone.getTimeZone((String) option.getValue());
            // compare rules rather than ids
            if (defaultTimeZone.hasSameRules(timeZone)) {
                list.add(0, option);
            } else {
                list.add(option);
            }
        }
        return list;
    }

    protected PropertyValue getPropertyValue(String name, String id) {
        TimeZone timeZone = TimeZone.getTimeZone(id);
        if (timeZone == null) {
            logger.error("Invalid time-zone <" + id + ">");
            return new PropertyValue("--", "UTC");
        }

        // The offset is the standard offset and ignores daylight saving. For Canada/Newfoundland
        // the raw offset is -12600000 ms, which gives -210 minutes. hours is then -3, and -210 %
        // 60 is -30, which abs turns into 30, so the label reads "-3:30". Asia/Calcutta gives 330
        // minutes, hours 5 and minutes 30, which reads "+5:30".
        int minutes = timeZone.getRawOffset() / 1000 / 60;
        int hours = minutes / 60;
        minutes = minutes % 60;

        minutes = Math.abs(minutes);

        // Negative hours already carry their minus sign, so only non-negative values get a "+".
        // Minutes are zero-padded to two digits.
        String off =
            ( (hours < 0) ? "" : "+") + hours
            + ":" + ((minutes >= 10) ? ("" + minutes) : ("0" + minutes));

        String label = "(" + off + ") " + name;
        return new PropertyValue(label, id);
    }

    public Collection<PropertyValue> getValues() {
        // Lazy initialisation: init runs only on the first call, and later calls return the same
        // collection.
        if (values == null) {
            values = init();
        }
        return values;
    }

    public Collection<PropertyValue> getValues(Locale locale) {
        getValues();
        // With a null locale the shared cached collection itself is returned. Otherwise a new list
        // is built on each call.
        if (locale == null) {
            return this.values;
        } else {
            List<PropertyValue> result = new ArrayList<PropertyValue>(this.values.size());
            for (PropertyValue value : this.values) {
                final TimeZone tz = TimeZone.getTimeZone((String)value.getValue());
                // The label is rebuilt from the localized display name while keeping the offset
                // prefix and the original order, including the local-zone-first placement.
                result.add(getPropertyValue(tz.getDisplayName(locale), tz.getID()));
            }
            return result;
        }
    }
}
