package com.oblavel.codebeamer.servlet.report;

import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.struts.DateRange;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Report query structure. 
 */
public class ReportColumn implements Serializable {
    /**
     * Data types
     */
    public static final int TEXT = -1;
    /**
     * Stored as the "type" attribute. The numbers must stay stable because persisted XML carries
     * them.
     */
    public static final int INTEGER = 1;
    public static final int DECIMAL = 2;
    public static final int DATE = 3;

    /**
     * Sentinel kept in inValues[0] to mark a relative duration instead of two absolute dates.
     */
    public static final String DURATION_KEY = "duration";

    /**
     * Column XML label id. 
     */
    private String label_id;

    /**
     * Defines column table name (optional).
     */
    private String name;

    /**
     * Defines custom and internal rendering function, if null the default function is used.
     */
    private String printableName;

    /**
     * Column value(s) (optional). 
     */
    private List<String> inValues;

    /**
     * Order for ORDER BY section.
     */
    private String order = "asc";

    /**
     * Column type. One of:<dl>
     * <dt>-1</dt><dd>TEXT</dd>
     * <dt>1</dt><dd>INTEGER</dd>
     * <dt>2</dt><dd>DECIMAL</dd>
     * <dt>3</dt><dd>DATE</dd>
     * </dl>
     */
    private int type = INTEGER;

    /**
     * Defines if the column is visible or not.
     */
    private boolean visible = true;

    /**
     * Filter negation.
     */
    private boolean not = false;

    /**
     * @param type the type to set.
     */
    public void setType(final int type) {
        this.type = type;
    }

    /**
     * @return the type.
     */
    public int getType() {
        return type;
    }

    /**
     * Is the column matches type integer.
     *
     * @return <code>true</code> if the column matches type integer.
     */
    public boolean isInteger() {
        return this.type == INTEGER;
    }

    /**
     * @return is the column decimal.
     */
    public boolean isDecimal() {
        return this.type == DECIMAL;
    }

    /**
     * @return is the column a String.
     */
    public boolean isString() {
        return this.type == TEXT;
    }

    /**
     * @return is the column a date.
     */
    public boolean isDate() {
        return this.type == DATE;
    }

    /**
     * @return is the column a date range.
     */
    public boolean isDateRange() {
        // A date range is exactly two values, either DURATION_KEY followed by a duration, or a
        // begin date followed by an end date.
        return this.type == DATE && inValues != null && inValues.size() == 2;
    }

    /**
     * Sets date ranges.
     *
     * @param dateRange the given date range.
     */
    public void setDateRange(final DateRange dateRange) {
        // Forces DATE and replaces any earlier values, so the two-value rule of isDateRange holds
        // afterwards.
        type = DATE;
        if (inValues == null) {
            inValues = new ArrayList<String>(2);
        }
        else {
            inValues.clear();
        }
        if (dateRange.isDuration()) {
            inValues.add(DURATION_KEY);
            inValues.add(dateRange.getDuration());
        }
        else {
            // A null bound is stored as "", which parseDate turns back into null.
            inValues.add(formatDate(dateRange.getBegin()));
            inValues.add(formatDate(dateRange.getEnd()));
        }
    }

    /**
     * Returns the date range for the given user.
     *
     * @param user the user to create date range for.
     *
     * @return the date range for the given user.
     */
    public DateRange getDateRange(final UserDto user) {
        DateRange dateRange = null;

        if (isDateRange()) {
            if (DURATION_KEY.equals(inValues.get(0))) {
                // Durations are resolved in the user's time zone. A null user passes a null zone.
                dateRange = new DateRange(inValues.get(1), user != null ? user.getTimeZone() : null, null);
            }
            else {
                dateRange = new DateRange(parseDate(inValues.get(0)), parseDate(inValues.get(1)));
            }
        }

        return dateRange;
    }

    public List<String> getInValues() {
        // Returns the live list when it exists, so callers such as mapTrackerIds can edit values
        // in place. The empty fallback is immutable.
        return (inValues != null) ? inValues : Collections.EMPTY_LIST;
    }

    public void setValue(final String value) {
        addInValue(value);
    }

    public void addInValue(final String value) {
        if (inValues == null) {
            inValues = new ArrayList<String>(4);
        }

        // Blank values are stored as null entries, not skipped, so the positions stay aligned with
        // the source in elements.
        inValues.add(StringUtils.trimToNull(value));
    }

    /**
     * Returns true if all in values are null.
     *
     * @return true if all in values are null.
     */
    public boolean isNullValue() {
        boolean isNull = true;
        // An empty or missing list also counts as null.
        if (inValues != null && !inValues.isEmpty()) {
            for (String value : inValues) {
                if (value != null) {
                    isNull = false;
                    break;
                }
            }
        }
        return isNull;
    }
    
    public void setLabelId(final String labelId) {
        this.label_id = labelId;
    }

    public String getLabelId() {
        return label_id;
    }

    /**
     * Populates crq IN value (i.e. in <column name="xxx" type="1" not="false"><in value="12" string="Won't implement"/></column>.
     *
     * @param value the string.
     */
    public void setString(final String value) {
        addInString(value);
    }

    public void addInString(final String value) {
        // Any string value switches the whole column to TEXT, including values that were added
        // earlier.
        this.type = TEXT;
        addInValue(value);
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = StringUtils.trimToNull(name);
    }

    public String getOrder() {
        return order;
    }

    /**
     * @param value the order by value: "asc" or "desc" (optional).
     */
    public void setOrder(String value) {
        if (value == null || value.trim().length() == 0) {
            // Anything not starting with "DES", ignoring case, becomes ASC. The field's own
            // default stays lowercase "asc" until this setter runs.
            order = "ASC";
        }
        else {
            value = value.trim();
            if (value.toUpperCase().startsWith("DES")) {
                order = "DESC";
            }
            else {
                order = "ASC";
            }
        }
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(final boolean visible) {
        this.visible = visible;
    }

    public String getPrintableName() {
        return printableName;
    }

    public void setPrintableName(final String printable) {
        this.printableName = StringUtils.trimToNull(printable);
    }

    /**
     * Return filter negation.
     *
     * @return <code>true</code> if filter negated.
     */
    public boolean isNot() {
        return not;
    }

    /**
     * Set filter negation.
     *
     * @param not the negation value to set.
     */
    public void setNot(final boolean not) {
        this.not = not;
    }

    /**
     * @return the column name.
     */
    @Override
    public String toString() {
        // Returns null when no name is set.
        return name; // note: do not return label_id
    }

    /**
     * Formats the given date with the GMT date time format.
     *
     * @param date the date to format.
     *
     * @return the formatted string for the given date, empty if the date is null.
     */
    public static String formatDate(final Date date) {
        String result = "";

        if (date != null) {
            result = TrackerLayoutLabelDto.getGMTDateTimeFormat().format(date);
        }

        return result;
    }

    /**
     * Parses the given string back to date.
     *
     * @param dateString the string to parse.
     *
     * @return the parsed date.
     */
    public static Date parseDate(final String dateString) {
        Date date = null;

        if (StringUtils.isNotBlank(dateString)) {
            try {
                // Parse failures yield null rather than an exception.
                date = (Date) TrackerLayoutLabelDto.decodeString(null, dateString, 3);
            }
            catch (Exception ignored) {}
        }

        return date;
    }
}
