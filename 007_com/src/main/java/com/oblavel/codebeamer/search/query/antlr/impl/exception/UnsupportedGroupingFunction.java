package com.oblavel.codebeamer.search.query.antlr.impl.exception;

import java.util.Locale;

import org.springframework.context.MessageSource;

/**
 * Reports a grouping (or projection) function that a field does not support.
 */
public class UnsupportedGroupingFunction extends CbQLException {

    private String field;
    private String groupingFunction;

    /**
     * The constructor takes the field first, but the message arguments put the function first.
     * Keep both orders in step when the message changes.
     */
    public UnsupportedGroupingFunction(String field, String groupingFunction) {
        this.field = field;
        this.groupingFunction = groupingFunction;
    }

    @Override
    public void buildMessage(MessageSource message, Locale locale) {
        // Arguments go in the order function, then field, like UnsupportedCbQLOperationException.
        cbQLErrorMessage = message.getMessage("query.unsupportedGroupingFunction.message", new Object[] {this.groupingFunction, this.field}, locale);
    }
}
