package com.oblavel.codebeamer.search.query.antlr.impl.exception;

import java.util.Locale;

import org.springframework.context.MessageSource;

/**
 * Query error carrying no data; buildMessage localizes a fixed key with an empty argument array,
 * so only the locale changes the text.
 */
public class TooManyGroupingExpressionForAggregateOrderException extends CbQLException {

    @Override
    public void buildMessage(MessageSource message, Locale locale) {
        cbQLErrorMessage = message.getMessage("query.tooManyGroupingExpressionForAggregateOrder.message", new Object[] {}, locale);
    }
}
