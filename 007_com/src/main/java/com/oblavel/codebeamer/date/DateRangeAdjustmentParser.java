/*
 * Turns text such as "+2w" into a DateRangeAdjustment and matches pairs of such strings against
 * the preset ranges in PredefinedDateRangeSupport. isAdjustmentExpression is the gate for both:
 * parse throws on any string it rejects, and getPredefinedDateRange returns null unless both ends
 * pass.
 */
package com.oblavel.codebeamer.date;

import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.values.DateRange;
import com.oblavel.codebeamer.utils.Common;

import org.springframework.stereotype.Component;

/**
 * Parses a date range adjustment from string.
 */
@Component
public class DateRangeAdjustmentParser {

    /**
     * String.matches needs the whole string to fit: one sign character, one or more digits, one
     * unit letter.
     */
    private static final String PATTERN = "[+|-][0-9]+[d|w|q|m|y]";

    /**
     * @param expression the expression to parse
     * @return the parsed date range adjustment
     */
    public DateRangeAdjustment parse(final String expression) {
        if (isAdjustmentExpression(expression)) {
            // Example "+2w": first char '+' gives addition, last char 'w' is the unit, and
            // substring(1, 2) is "2".
            char firstChar = expression.charAt(0);
            char lastChar = expression.charAt(expression.length() - 1);
            String value = expression.substring(1, expression.length() - 1);
            Integer valueAsInteger = Common.tryToCreateInteger(value);

            return new DateRangeAdjustment(firstChar == '+', valueAsInteger, lastChar);
        } else {
            // Reached for null as well as for any text that does not fit the pattern.
            throw new IllegalArgumentException(expression + " date range adjusment does not match the predefined pattern!");
        }

    }

    public boolean isAdjustmentExpression(final String expression) {
        boolean result = false;
        if (expression != null) {
            if (expression.matches(PATTERN)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns the preset whose CBQL from and to both equal the given range's strings exactly, or
     * null when none do.
     */
    public PredefinedDateRange getPredefinedDateRange(DateRange dateRange) {

        PredefinedDateRange result = null;

        if (isAdjustmentExpression(dateRange.getFrom()) && isAdjustmentExpression(dateRange.getTo())) {
            for (PredefinedDateRangeGroup predefinedDateRangeGroup : PredefinedDateRangeSupport.RANGES) {
                for (PredefinedDateRange prefinedDateRange : predefinedDateRangeGroup.getDateRanges()) {
                    if (prefinedDateRange.getCbQLFrom().equals(dateRange.getFrom())
                            && (prefinedDateRange.getCbQLTo().equals(dateRange.getTo()))) {
                        // The loops do not stop at a hit, so if several presets match, the last
                        // one scanned wins.
                        result = prefinedDateRange;
                    }
                }
            }
        }

        return result;
    }

}
