package com.oblavel.codebeamer.utils.velocitytool;

import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.struts.ActionUtils;
import com.oblavel.codebeamer.utils.FancyDate;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.text.NumberFormat;
import java.util.Date;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DurationFormatUtils;

/**
 * Velocity tool to handle textual content
 */
public class TextFormatter {
    /**
     * One processor instance is shared by every TextFormatter, so all templates render through the
     * same WikiMarkupProcessor.
     */
    private final static WikiMarkupProcessor wikiMarkupProcessor = WikiMarkupProcessor.getInstance();
    /**
     * Built once with the default locale of the JVM, not the locale of the user being served.
     */
    private final static NumberFormat numberFormat = NumberFormat.getInstance();

    /**
     * Safely trims a text
     *
     * @param text
     * @return
     */
    public String trim(String text) {
        // Null becomes an empty string so templates never print the literal "null".
        return text == null ? "" : text.trim();
    }

    /**
     * Safely trims a number (the {@link Number#toString()}, not some fancy prepared instance,
     * let's make this clear)
     *
     * @param text
     * @return
     */
    public String trim(Number text) {
        // Uses plain toString, so 1234.5 prints as "1234.5" with no grouping or locale separators.
        return text == null ? "" : text.toString();
    }

    /**
     * Delegates to {@link StringEscapeUtils#escapeHtml(String)} to protect attribute values and text from XSS
     *
     * @param text
     * @return
     */
    public String escape(String text) {
        // Null input is passed straight to escapeHtml, which returns null rather than an empty
        // string.
        final String escapedHtml = StringEscapeUtils.escapeHtml(text);
        return escapedHtml;
    }

    /**
     * Safely prints a number (the {@link Number#toString()})
     *
     * @param number
     * @return
     */
    public String escape(Number number) {
        // Numbers need no escaping; null becomes an empty string like trim(Number).
        return number == null ? "" : number.toString();
    }

    /**
     * Transforms a text containing markup tags into HTML for rendering
     *
     * @param text
     * @param markup
     * @return
     */
    public String format(String text, String markup) {
        return wikiMarkupProcessor.transformToHtml(text, markup);
    }

    /**
     * The project and user name are ignored here; only the four-argument form taking a UserDto
     * renders with project context.
     */
    public String format(String text, String markup, ProjectDto projectDto, String userName) {
        return format(text, markup);
    }

    /**
     * Same as {@link #format(String, String)}; the user is not used
     *
     * @param text
     * @param markup
     * @param user
     * @return
     */
    public String format(String text, String markup, UserDto user) {
        return format(text, markup);
    }

    /**
     * Same as {@link #format(String, String)} but renders in the context of the given project and user
     *
     * @param text
     * @param markup
     * @param projectDto
     * @param userDto
     * @return
     */
    public String format(String text, String markup, ProjectDto projectDto, UserDto userDto) {
        // The boolean passed as true is the only difference from the two-argument call besides the
        // project and user.
        return wikiMarkupProcessor.transformToHtml(text, markup, true, projectDto, userDto);
    }

    /**
     * Returns the long number formatted basing on locale settings
     *
     * @param value  the number to format
     * @return The formatted number
     */
    public String formatLong(long value) {
        // NumberFormat is not thread-safe, and this shared static instance is used from every
        // call.
        synchronized (numberFormat) {
            return numberFormat.format(value);
        }
    }

    /**
     * Returns the double number formatted basing on locale settings
     *
     * @param value  the number to format
     * @return The formatted number
     */
    public String formatDouble(double value) {
        synchronized (numberFormat) {
            return numberFormat.format(value);
        }
    }

    /**
     * Formats the given date (and time if required) using a {@link FancyDate} instance to present something "fancy" about the date
     *
     * @param user
     * @param date
     * @param time
     * @return
     */
    public String formatDate(UserDto user, Date date, Boolean time) {
        // Only Boolean.TRUE includes the time; both null and FALSE render the date alone.
        return new FancyDate(date, user, Boolean.TRUE.equals(time)).toString();
    }

    /**
     * Returns a "fancy" date
     * @see #formatDate(UserDto, Date, Boolean)
     * @param user
     * @param date
     * @return
     */
    public String formatDate(UserDto user, Date date) {
        // Passing null means the time part is left out.
        return formatDate(user, date, null);
    }

    /**
     * Returns a duration in seconds as a human-oriented text
     * @param durationInSeconds
     * @return
     */
    public String formatDurationWords(long durationInSeconds) {
        // Seconds are scaled to milliseconds; leading and trailing zero units are suppressed, so
        // 3600 gives "1 hour".
        final String text = DurationFormatUtils.formatDurationWords(durationInSeconds * 1000L, true, true);
        return text;
    }

    /**
     * Truncates a too long text, replacing the overflow with an ellipsis. The method returns <code>null</code> if
     * the text is <code>null</code> and an empty text if the input is empty.
     *
     * @param text
     * @return
     */
    public String abbreviate(String text) {
        // A default width of 64 means text longer than 64 characters becomes 61 characters plus
        // "...".
        return StringUtils.abbreviate(text, 64);
    }

    /**
     * Truncates a too long text, replacing the overflow with an ellipsis. The method returns <code>null</code> if
     * the text is <code>null</code> and an empty text if the input is empty.
     *
     * @param text
     * @param maxWidth
     * @return
     */
    public String abbreviate(String text, int maxWidth) {
        // StringUtils.abbreviate throws IllegalArgumentException when maxWidth is below 4.
        return StringUtils.abbreviate(text, maxWidth);
    }

    /**
     * Builds a URL by appending the given parameters. A <code>null</code> url is treated as empty.
     *
     * @param url
     * @param params
     * @return
     */
    public String buildUrl(String url, String params) {
        // The url is trimmed, and null becomes an empty string before parameters are appended.
        return ActionUtils.appendParam(StringUtils.trimToEmpty(url), params, true);
    }
}
