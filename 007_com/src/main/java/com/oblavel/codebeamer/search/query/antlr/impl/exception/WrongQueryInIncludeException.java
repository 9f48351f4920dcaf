/*
 * Query error tagged with the clause kind that caused it; the enum constant selects the message
 * key rather than being passed as an argument.
 */
package com.oblavel.codebeamer.search.query.antlr.impl.exception;

import java.util.Locale;

import org.springframework.context.MessageSource;

public class WrongQueryInIncludeException extends CbQLException {

    public enum ErrorType {
        GroupBy, OrderBy;
    }

    private final ErrorType errorType;

    public WrongQueryInIncludeException(ErrorType errorType) {
        this.errorType = errorType;
    }

    @Override
    public void buildMessage(MessageSource message, Locale locale) {
        // For GroupBy the key becomes query.include.error.GroupBy.message, with no arguments.
        cbQLErrorMessage = message.getMessage("query.include.error." + errorType.name() + ".message", new Object[0], locale);
    }
}
