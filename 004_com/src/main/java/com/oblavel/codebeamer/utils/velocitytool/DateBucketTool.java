package com.oblavel.codebeamer.utils.velocitytool;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.utils.FancyDateFormat;
import com.oblavel.codebeamer.wiki.plugins.recentactivities.Activity;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.MessageSource;

/**
 * Groups the set of dates by time buckets.
 */
public class DateBucketTool {
    
    private FancyDateFormat dateFormat;
    
    /**
     * An empty list leaves dateFormat null, so render must not be called in that case.
     */
    public DateBucketTool(UserDto user, Locale locale, MessageSource messageSource, List<Activity> activities) {
        if(activities.isEmpty()) {
            return;
        }
        
        // Expects activities sorted newest first: the last entry is the earliest, the first is the
        // latest.
        Date earliestDate = activities.get(activities.size()-1).getDate();
        Date latestDate = activities.get(0).getDate();
        boolean dateOnly = false;
        
        // if the latest and earliest date is a day or more apart then only the date portion is shown
        long length = latestDate.getTime()-earliestDate.getTime();
        // Example: a span of 86400000 ms, exactly 24 hours, already switches to date-only output.
        if(length>=86400000l) { // milliseconds in a day
            dateOnly = true;
        }
        
        dateFormat = FancyDateFormat.getInstance(dateOnly ? user.getDateFormatPattern() : user.getDateTimeFormatPattern(), user.getTimeZone(), locale, messageSource);
    }
    
    public String render(Date date) {
        return removeMinutes(dateFormat.format(date));
    }

    private static String removeMinutes(String dateString) {
        // cuts everything after the first colon and shows the time as whole hours
        if(StringUtils.contains(dateString, ":")) {
            // Example: "Mar 3 14:37" becomes "Mar 3 14:00"; strings without a colon are returned
            // unchanged.
            dateString = StringUtils.substringBefore(dateString, ":") + ":00";
        }
        return dateString;
    }
}
