/*
 * Builds the four date-range choices of a search filter: any time, checked by default, and the
 * last 7, 30 and 90 days. Their values are all or a negative day count, and labels and titles are
 * localized with the day count as the message argument.
 */
package com.oblavel.codebeamer.ui.view.action;

import com.oblavel.codebeamer.utils.LocalizedTextRetriever;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DateRangeInputBuilder {

    private final LocalizedTextRetriever localizedTextRetriever;

    @Autowired
    public DateRangeInputBuilder(final LocalizedTextRetriever localizedTextRetriever) {
        this.localizedTextRetriever = localizedTextRetriever;
    }

    public List<CheckableInputDto> build(final Locale locale) {
        final List<CheckableInputDto> results = new ArrayList<>();

        // The current time in milliseconds is appended to each id, so inputs from builds made in
        // different milliseconds get distinct ids.
        final long random = System.currentTimeMillis();

        // The any-time option uses the same text as label and title, with an empty string when the
        // key is missing.
        results.add(new CheckableInputDto(
            "everDateRangeOption" + random,
            localizedTextRetriever.getText(locale, "search.date.range.default.label", ""),
            localizedTextRetriever.getText(locale, "search.date.range.default.label", ""),
            null,
            "all",
            "",
            true));

        // For example, the 7-day option passes 7 as the argument of search.date.range.label and
        // carries the value -7.
        Object[] arguments = {7};
        results.add(new CheckableInputDto(
            "last7DaysDateRangeOption" + random,
            localizedTextRetriever.getText(locale, "search.date.range.label", "", arguments),
            localizedTextRetriever.getText(locale, "search.date.filter.title", "", arguments),
            null,
            "-7",
            "",
            false));

        arguments = new Object[] {30};
        results.add(new CheckableInputDto(
            "last30DaysDateRangeOption" + random,
            localizedTextRetriever.getText(locale, "search.date.range.label", "", arguments),
            localizedTextRetriever.getText(locale, "search.date.filter.title", "", arguments),
            null,
            "-30",
            "",
            false));

        arguments = new Object[] {90};
        results.add(new CheckableInputDto(
            "last90DaysDateRangeOption" + random,
            localizedTextRetriever.getText(locale, "search.date.range.label", "", arguments),
            localizedTextRetriever.getText(locale, "search.date.filter.title", "", arguments),
            null,
            "-90",
            "",
            false));

        return results;
    }
}
