/*
 * Resolves the escalation query field into an escalation criterion built by the base class's
 * resolveEscalation. The field's single value is a parenthesised comma list mixing dates, an
 * escalation level and the word FIRED. Only the EQ operator is accepted. Each list item is tried
 * in turn as the from date, then the to date, and otherwise as a level number or FIRED. Short
 * relative dates are resolved in the user's time zone. getTrackerField returns null, and
 * projection and group value resolution throw.
 */
package com.oblavel.codebeamer.search.query.antlr.impl.resolver;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.search.query.antlr.CbQLCriterion;
import com.oblavel.codebeamer.search.query.antlr.CbQLProjectionWrapper;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLDateUtil;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLOperator;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.UnsupportedCbQLOperationException;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.WrongFieldValueException;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLTrackerLayoutLabelDto;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

/**
 * Encapsulates escalation.
 *
 */
@Component
public class CbQLTrackerItemEscalationField extends CbQLTrackerItemAbstractEscalationField {

    private static final String ESCALATION = "escalation";
    private static final String FIRED = "FIRED";
    /**
     * Matches a sign, exactly one digit and a unit letter, such as '+2w' or '-1D'; '+10d' does not
     * match.
     */
    private static final Pattern SHORT_DATE = Pattern.compile("([+-])(\\d)([dwmyDWMY])");

    @Override
    public CbQLCriterion resolve(QueryContext queryContext, String cbQLVariable, String cbQLOperator, List<String> cbQLValue) {
        if (!CbQLOperator.EQ.getCbQlOp().equals(cbQLOperator.toLowerCase())) {
            throw new UnsupportedCbQLOperationException(cbQLVariable, cbQLOperator);
        }
        // An empty list is rejected here. A list holding an empty string passes and is split
        // below.
        if (cbQLValue.size() == 0) {
            throw new WrongFieldValueException(cbQLVariable, null);
        }

        // The user must be present in the context because its time zone is read directly for short
        // date expressions.
        UserDto user = (UserDto) queryContext.getParameter(QueryContext.PARAM_TYPE.USER);
        TimeZone timeZone = user.getTimeZone();
        // Parentheses are removed anywhere and the rest is split on commas without trimming.
        // '(+1w,+2w,3)' gives '+1w', '+2w' and '3'. In '(+1w, 2)' the item ' 2' keeps its space,
        // fails the integer parse and ends in WrongFieldValueException.
        String[] escalationValues = cbQLValue.get(0).replaceAll("[()]", "").split(",");

        Date from = null;
        Date to = null;
        Integer level = null;
        boolean fired = false;

        for (String escalationValue : escalationValues) {
            // The first item that parses as a date or a short date fills from, and the next such
            // item fills to. An item that fails both checks falls through to the level and FIRED
            // checks.
            if (from == null) {
                try {
                    from = CbQLDateUtil.parse(escalationValue);
                    continue;
                } catch (ParseException e) {
                    // not an absolute date, try the short form below
                }

                Matcher m = SHORT_DATE.matcher(escalationValue);
                if (m.matches()) {
                    // Example: '+1w' yields the groups '+', '1' and 'w', which
                    // CbQLDateUtil.resolveShortDateExpression turns into a calendar in the user's
                    // time zone.
                    from = CbQLDateUtil.resolveShortDateExpression(m.group(1), m.group(2), m.group(3), timeZone).getTime();
                    continue;
                }
            } else if (to == null) {
                try {
                    to = CbQLDateUtil.parse(escalationValue);
                    continue;
                } catch (ParseException e) {
                    // not an absolute date, try the short form below
                }

                Matcher m = SHORT_DATE.matcher(escalationValue);
                if (m.matches()) {
                    to = CbQLDateUtil.resolveShortDateExpression(m.group(1), m.group(2), m.group(3), timeZone).getTime();
                    continue;
                }
            }

            // A later number replaces an earlier level. An item that is neither an integer nor
            // FIRED, ignoring case, throws WrongFieldValueException carrying the whole original
            // value.
            try {
                level = Integer.valueOf(escalationValue);
            } catch (NumberFormatException e) {
                fired = FIRED.equalsIgnoreCase(escalationValue);
                if (!fired) {
                    throw new WrongFieldValueException(cbQLVariable, cbQLValue.get(0));
                }
            }
        }
        // Example: '(+1w,+2w,3,fired)' passes the two resolved short dates, level 3 and fired
        // true, together with the operator.
        return super.resolveEscalation(queryContext, from, to, cbQLOperator, level, fired);
    }

    @Override
    protected Integer getFieldId() {
        return null;
    }

    @Override
    protected String getFieldName() {
        return ESCALATION;
    }

    @Override
    public CbQLProjectionWrapper getProjectionCriteria(String cbQLVariable, String groupingFunction) {
        throw new UnsupportedOperationException();
    }

    @Override
    public NamedDto resolveGroupValue(QueryContext queryContext, CbQLProjectionWrapper wrapper, Serializable value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public CbQLTrackerLayoutLabelDto getTrackerField(Integer projectId, Integer trackerId, String cbQLVariable,
            Integer fieldId, QueryContext queryContext) {
        // No layout label is built for this field, so callers receive null.
        return null;
    }
}
