/*
 * Defines the fixed set of named relative dates, from "Now" through "End of last year", each with
 * an integer id and an anchor that resolves to a concrete moment. Callers look a choice up by id,
 * by label or by free-text definition, then ask it for a Date or a yyyy-MM-dd string in a given
 * time zone. The static table is the shared state: its array positions must equal the id
 * constants, because both lookup by id and decoding index straight into it. Equality and hashing
 * follow the anchor, so a decoded choice can match a predefined one.
 */
package com.oblavel.codebeamer.utils;

import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyNamedDto;

import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;

/**
 * Generic date definition, Enumeration data, with name
 *
 * 
 */
public class DateChoice extends ReadOnlyNamedDto {

    /**
     * Each constant is both the id of its choice and its index in dateOptions, so the values must
     * stay contiguous from 0.
     */
    public static final int NOW = 0;
    public static final int TODAY = 1;
    public static final int TOMORROW = 2;
    public static final int YESTERDAY = 3;
    public static final int BEGIN_OF_THIS_WEEK = 4;
    public static final int END_OF_THIS_WEEK = 5;
    public static final int BEGIN_OF_NEXT_WEEK = 6;
    public static final int END_OF_NEXT_WEEK = 7;
    public static final int BEGIN_OF_LAST_WEEK = 8;
    public static final int END_OF_LAST_WEEK = 9;
    public static final int BEGIN_OF_THIS_MONTH = 10;
    public static final int END_OF_THIS_MONTH = 11;
    public static final int BEGIN_OF_NEXT_MONTH = 12;
    public static final int END_OF_NEXT_MONTH = 13;
    public static final int BEGIN_OF_LAST_MONTH = 14;
    public static final int END_OF_LAST_MONTH = 15;
    public static final int BEGIN_OF_THIS_YEAR = 16;
    public static final int END_OF_THIS_YEAR = 17;
    public static final int BEGIN_OF_NEXT_YEAR = 18;
    public static final int END_OF_NEXT_YEAR = 19;
    public static final int BEGIN_OF_LAST_YEAR = 20;
    public static final int END_OF_LAST_YEAR = 21;

    /**
     * The order must match the id constants, since entries are fetched as dateOptions[id]; "Now"
     * has no anchor and so resolves to the current moment.
     */
    private static final DateChoice[] dateOptions = {
        new DateChoice(NOW, "Now", null),
        new DateChoice(TODAY, "Today", AnchoredDate.BEGIN_OF_TODAY),
        new DateChoice(TOMORROW, "Tomorrow", AnchoredDate.BEGIN_OF_TOMORROW),
        new DateChoice(YESTERDAY, "Yesterday", AnchoredDate.BEGIN_OF_YESTERDAY),
        new DateChoice(BEGIN_OF_THIS_WEEK, "Start of this week", AnchoredDate.BEGIN_OF_THIS_WEEK),
        new DateChoice(END_OF_THIS_WEEK, "End of this week", AnchoredDate.END_OF_THIS_WEEK),
        new DateChoice(BEGIN_OF_NEXT_WEEK, "Start of next week", AnchoredDate.BEGIN_OF_NEXT_WEEK),
        new DateChoice(END_OF_NEXT_WEEK, "End of next week", AnchoredDate.END_OF_NEXT_WEEK),
        new DateChoice(BEGIN_OF_LAST_WEEK, "Start of last week", AnchoredDate.BEGIN_OF_LAST_WEEK),
        new DateChoice(END_OF_LAST_WEEK, "End of last week", AnchoredDate.END_OF_LAST_WEEK),
        new DateChoice(BEGIN_OF_THIS_MONTH, "Start of this month", AnchoredDate.BEGIN_OF_THIS_MONTH),
        new DateChoice(END_OF_THIS_MONTH, "End of this month", AnchoredDate.END_OF_THIS_MONTH),
        new DateChoice(BEGIN_OF_NEXT_MONTH, "Start of next month", AnchoredDate.BEGIN_OF_NEXT_MONTH),
        new DateChoice(END_OF_NEXT_MONTH, "End of next month", AnchoredDate.END_OF_NEXT_MONTH),
        new DateChoice(BEGIN_OF_LAST_MONTH, "Start of last month", AnchoredDate.BEGIN_OF_LAST_MONTH),
        new DateChoice(END_OF_LAST_MONTH, "End of last month", AnchoredDate.END_OF_LAST_MONTH),
        new DateChoice(BEGIN_OF_THIS_YEAR, "Start of this year", AnchoredDate.BEGIN_OF_THIS_YEAR),
        new DateChoice(END_OF_THIS_YEAR, "End of this year", AnchoredDate.END_OF_THIS_YEAR),
        new DateChoice(BEGIN_OF_NEXT_YEAR, "Start of next year", AnchoredDate.BEGIN_OF_NEXT_YEAR),
        new DateChoice(END_OF_NEXT_YEAR, "End of next year", AnchoredDate.END_OF_NEXT_YEAR),
        new DateChoice(BEGIN_OF_LAST_YEAR, "Start of last year", AnchoredDate.BEGIN_OF_LAST_YEAR),
        new DateChoice(END_OF_LAST_YEAR, "End of last year", AnchoredDate.END_OF_LAST_YEAR)
    };
    /**
     * Read-only view over the same array, handed out by getOptions.
     */
    private static final List<DateChoice> optionList =
            Collections.unmodifiableList(Arrays.asList(dateOptions));


    /**
     * Keys are lowercased labels, making label lookup case-insensitive; it is filled by the static
     * block below, which must stay after dateOptions so the array exists when it runs.
     */
    private static final Map<String, DateChoice> dateChoiceLookupByLabel =
            new HashMap<String, DateChoice>();

    static {
        for (DateChoice option : dateOptions) {
            dateChoiceLookupByLabel.put(
                option.getLabel().toLowerCase(),
                option
            );
        }
    }

    /**
     * Format for date
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd";

    /** Anchor representing the date */
    private AnchoredDate anchor;

    /**
     * Convenience form that wraps the edge and period into a new AnchoredDate.
     */
    public DateChoice(int id, String name, AnchoredPeriod.Edge anchorEdge, AnchoredPeriod anchorPeriod) {
        this(id, name, new AnchoredDate(anchorEdge, anchorPeriod));
    }

    public DateChoice(int id, String name, AnchoredDate anchor) {
        super(id, name);
        this.anchor = anchor;
    }

    public String getLabel() {
        return getName();
    }

    public AnchoredDate getAnchor() {
        return anchor;
    }
    
    /**
     * With no anchor this returns the current instant; the time zone does not change that instant,
     * only how it is later formatted.
     */
    public Date getDate(TimeZone timezone) {
    	Date result = null;

    	if (anchor != null) {
    		// The first argument is passed as null; the zone is handed on for the anchor's own
    		// calculation.
    		result = this.anchor.getDate(null, timezone);
    	} else if (timezone != null) {
    		result = Date.from(ZonedDateTime.now(timezone.toZoneId()).toInstant());
    	} else {
    		result = new Date();
    	}
    	
    	return result;
    }

    public String getDateString(TimeZone timezone) {
		// Formats the resolved date in the same zone used to resolve it, so a day boundary falls
		// in that zone's calendar.
		FastDateFormat dt_fmt = FastDateFormat.getInstance(DATE_FORMAT, timezone);
		return dt_fmt.format(getDate(timezone));
    }
    
    /**
     * Returns the name of the date choice.
     */
    @Override
    public String toString() {
        return getName();
    }

    /**
     * Hashcode based on the anchor, which all equal date choices share
     */
    @Override
    public int hashCode() {
        // Uses only the anchor, which equals also requires to match, so equal choices get equal
        // hashes; "Now" and other anchorless choices hash to 0.
        return (anchor != null) ? anchor.hashCode() : 0;
    }


    /**
     * Equals based on the ID and an anchor. <br>
     * Different IDs are accepted unless one of them is "Today"; the anchors must always match.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj instanceof DateChoice) {
            DateChoice other = (DateChoice)obj;

            // Example: "Start of this week" (id 4) equals a decoded choice with id 22 and an equal
            // anchor, but "Today" (id 1) never equals a choice with a different id, even when the
            // anchors match.
            return
                (
                    getId().equals(other.getId()) ||
                    (getId().intValue() != TODAY &&
                    other.getId().intValue() != TODAY)
                ) &&
                (
                    (anchor == other.getAnchor()) ||
                    (anchor != null && anchor.equals(other.getAnchor()))
                );
        } else {
            return super.equals(obj);
        }
    }

    public static DateChoice decode(String definition) {
        DateChoice result = null;
        // Blank or whitespace-only input yields null.
        definition = StringUtils.trimToNull(definition);

        if(definition != null) {
            if("Now".equalsIgnoreCase(definition)) {
                result = dateOptions[NOW];
            } else if("Today".equalsIgnoreCase(definition)) {
                result = dateOptions[TODAY];
            } else if("Tomorrow".equalsIgnoreCase(definition)) {
                result = dateOptions[TOMORROW];
            } else if("Yesterday".equalsIgnoreCase(definition)) {
                result = dateOptions[YESTERDAY];
            } else {
                // Any other text becomes a new choice with id 22, one past the last predefined
                // index, so findDefinition will not return it by id; its label is the trimmed
                // text.
                result = new DateChoice(
                    dateOptions.length, definition,
                    AnchoredDate.decode(definition)
                );
            }
        }

        return result;
    }

    /**
     * @return an immutable list of predefined date options
     */
    public static List<DateChoice> getOptions() {
        return optionList;
    }

    /**
     * Accepts a Number id, a label in any case, or a short numeric string; anything unresolved
     * returns null.
     */
    public static DateChoice findDefinition(Object value) {
        if(value instanceof Number) {
            int id = ((Number)value).intValue();

            // Ids outside 0..21 give null rather than an exception.
            if(id >= 0 && id < dateOptions.length) {
                return dateOptions[id];
            }
        } else if(value != null) {
            String strval = value.toString();

            DateChoice choice = dateChoiceLookupByLabel.get(
                strval.toLowerCase()
            );

            if(choice != null) {
                return choice;
            } else if (strval.length() < 5) { // assume it was an int-string
                try {
                    // The recursion passes an Integer, so it takes the Number branch and cannot
                    // loop.
                    return findDefinition(Integer.decode(strval));
                } catch (NumberFormatException e) {
                    // ignore
                }
            }
        }

        return null;
    }

    /**
     * Returns null for an id outside the predefined range.
     */
    public static Date getDate(int which, TimeZone timezone) {
        DateChoice defined =
            (which >= 0 && which < dateOptions.length) ?
            dateOptions[which] : null;

        return (defined != null) ? defined.getDate(timezone) : null;
    }

    public static String getDateString(Object id, TimeZone timezone) {
        DateChoice defined = findDefinition(id);
        // An unknown id gives an empty string, not null.
        return (defined != null) ? defined.getDateString(timezone) : "";
    }
}
