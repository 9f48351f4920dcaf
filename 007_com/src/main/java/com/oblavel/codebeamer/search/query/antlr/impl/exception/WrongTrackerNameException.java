/*
 * Query error carrying a tracker name; buildMessage inserts it as argument {0} of
 * query.wrongTrackerName.message, and getMessage returns null before that.
 */
package com.oblavel.codebeamer.search.query.antlr.impl.exception;

import java.util.Locale;

import org.springframework.context.MessageSource;

public class WrongTrackerNameException extends CbQLException {

    private String tarckerName;

    public WrongTrackerNameException(String tarckerName) {
        this.tarckerName = tarckerName;
    }

    @Override
    public void buildMessage(MessageSource message, Locale locale) {
        cbQLErrorMessage = message.getMessage("query.wrongTrackerName.message", new Object[] {tarckerName}, locale);
    }
}
