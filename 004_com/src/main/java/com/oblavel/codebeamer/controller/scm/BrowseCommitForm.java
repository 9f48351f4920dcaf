/*
 * Holds the parameters a commit list is filtered by: a free-text match, a committer, start and end
 * date strings and a named period. The committer choices are built on the first getUserOptions
 * call from per-submitter change-set counts for the repository, then kept on the form.
 * getDateRange first lets a named range overwrite startDate, then turns both date strings into
 * FancyDate values for the given user and locale.
 */
package com.oblavel.codebeamer.controller.scm;

import com.oblavel.codebeamer.persistence.dao.impl.ScmChangeSetDaoImpl;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.struts.DateRange;
import com.oblavel.codebeamer.utils.FancyDate;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.springframework.beans.PropertyValue;

/**
 * This form contains all the parameters used to filter the commits in a commit list.
 */
public class BrowseCommitForm extends BrowseRepositoryForm {
    /**
     * Label for committers whose name is blank. Their option value is "--", not the empty string
     * used by the "Any" entry.
     */
    private static String UNKNOWN_ATHOR = "Unknown";

    private static String anyUserLabel = "Any";

    /**
     * String with comments, filename and revision to match.
     */
    private String commentRevisionOrFile;

    /**
     * Start date of the period.
     */
    private String startDate;

    /**
     * End date of the period.
     */
    private String endDate;

    /**
     * Alternative period selection.
     */
    private String range;

    /**
     * Which user's commits we are interested in.
     */
    private String userName;

    /**
     * A list of all the commiters, so they can be chosen from the UI.
     */
    private List<PropertyValue> userOptions;

    /**
     * Generate the content of the userOptions.
     */
    @SuppressWarnings("boxing")
    private List<PropertyValue> generateUserOptions() {
        // The list is built only once per form. A list passed in through setUserOptions stops the
        // query from running at all.
        if (userOptions == null) {
            // Retrieve all different commiters
            Map<UserDto, Integer> commits = ScmChangeSetDaoImpl.getInstance().findChangeSetStatsByRepositoryGroupedBySubmitters(getRepositoryId());

            // The empty list is stored in the field first, so the adds below fill the cached list
            // directly.
            setUserOptions(new ArrayList<PropertyValue>());

            // First one is special "Any" user
            userOptions.add(new PropertyValue(anyUserLabel, ""));

            NumberFormat fmt = NumberFormat.getInstance();

            // Collect the other ones
            for (UserDto user : commits.keySet()) {
                String authorLabel = user.getName();
                String authorValue = authorLabel;
                // Blank names (null, empty or whitespace) share the "Unknown" label and the "--"
                // value, so they stay distinct from "Any".
                if (StringUtils.isBlank(authorLabel)) {
                    authorLabel = UNKNOWN_ATHOR;
                    authorValue = "--";
                }

                // The count is formatted for the default locale. For example, 1234 commits by
                // "dev" in an English locale give the label "dev (1,234)" with the value "dev".
                String lbl = authorLabel + " (" + fmt.format(commits.get(user)) + ")";
                userOptions.add(new PropertyValue(lbl, authorValue));
            }
        }

        return userOptions;
    }

    /**
     * @param userOptions the userOptions to set
     */
    public void setUserOptions(List<PropertyValue> userOptions) {
        this.userOptions = userOptions;
    }

    /**
     * @return the userOptions
     */
    public List<PropertyValue> getUserOptions() {
        if (userOptions == null) {
            generateUserOptions();
        }

        return userOptions;
    }

    /**
     * Returns with the date range defined by startDate and endDate.
     * @param user current user
     * @param locale current locale
     * @return date range
     */
    public DateRange getDateRange(UserDto user, Locale locale) {
    	// This must run before getStartDate is read, because it may overwrite the startDate field.
    	// The change stays on the form afterwards.
    	calculateDatesFromRange(user, locale);
        return new DateRange(FancyDate.getInstance(getStartDate(), user, locale), FancyDate.getInstance(getEndDate(), user, locale));
    }

    /**
     * Always returns an immutable empty list.
     */
    public List<Integer> getMatchingCommitIds() {
        return Collections.emptyList();
    }

    /**
     * Set commit filter.
     *
     * @param commitRevisionOrFile
     */
    public void setCommentRevisionOrFile(String commitRevisionOrFile) {
        this.commentRevisionOrFile = commitRevisionOrFile;
    }

    /**
     * Get the commit filter.
     *
     * @return commit filter
     */
    public String getCommentRevisionOrFile() {
        return commentRevisionOrFile;
    }

    /**
     * Set commiter.
     *
     * @param userName
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Get commiter.
     *
     * @return commiter.
     */
    public String getUserName() {
        return userName;
    }

    /**
     * Set start date.
     *
     * @param startDate
     */
    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    /**
     * Get start date.
     *
     * @return start date.
     */
    public String getStartDate() {
        return startDate;
    }

    /**
     * Set end date.
     *
     * @param endDate
     */
    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    /**
     * Get end date.
     *
     * @return end date.
     */
    public String getEndDate() {
        return endDate;
    }

    /**
     * @return the range
     */
    public String getRange() {
        return range;
    }

    /**
     * @param range the range to set
     */
    public void setRange(String range) {
        this.range = range;
    }

    /**
     * Default date format: the user's own format, or a fixed one without a user.
     *
     * @return instance of a date time format
     */
    public FastDateFormat getDefaultDateFormat(UserDto user) {
        // calculateDatesFromRange uses this format to write the computed start date string.
        return user != null ? user.getDateTimeFormat() : FastDateFormat.getInstance("MMM dd HH:mm yyyy");
    }

    /**
     * Calculates the dates from a range.
     */
    private void calculateDatesFromRange(UserDto user, Locale locale) {
        // Nothing changes when no range is set, or when only an end date was given. In every other
        // case, including when an explicit start date was given, the range overwrites startDate.
        // endDate is never changed here.
        if (StringUtils.isEmpty(range) || (StringUtils.isEmpty(startDate) && !StringUtils.isEmpty(endDate))) {
            return;
        }

        // The range is counted back from midnight today in the user's calendar.
        Calendar date = DateUtils.truncate(FancyDate.getCalendar(user), Calendar.DATE);

        if (range.equals("month")) {
            // "month" means the last 30 days. For example, midnight on 31 March goes back to
            // midnight on 1 March.
            date.add(Calendar.DAY_OF_YEAR, -30);
        } else if (range.equals("week")) {
            // "week" moves back to the calendar's first day of the current week. For example, on a
            // Thursday with Sunday as the first day, it moves to the previous Sunday.
            date.set(Calendar.DAY_OF_WEEK, date.getFirstDayOfWeek());
        } else if (range.equals("day")) {
            // "day" means from midnight yesterday.
            date.add(Calendar.DAY_OF_WEEK, -1);
        } else if (range.equals("year")) {
            date.add(Calendar.YEAR, -1);
        } else {
            // An unrecognised range value leaves startDate unchanged.
            return;
        }

        // The start date is stored as a string again, so getDateRange reads it through the same
        // path as a date the user typed.
        FastDateFormat fmt = getDefaultDateFormat(user);
        String startDateStr = fmt.format(date.getTime());
        setStartDate(startDateStr);
    }

}
