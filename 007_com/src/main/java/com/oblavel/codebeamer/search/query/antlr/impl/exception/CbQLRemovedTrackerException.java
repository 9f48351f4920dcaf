/*
 * Unchecked query error carrying a tracker id; buildMessage localizes query.removedTracker.message
 * with the id as its single argument, and getMessage then returns that text.
 */
package com.oblavel.codebeamer.search.query.antlr.impl.exception;

import java.util.Locale;

import org.springframework.context.MessageSource;

public class CbQLRemovedTrackerException extends CbQLException {

     private Integer trackerId;

    public CbQLRemovedTrackerException (Integer trackerId) {
        this.trackerId = trackerId;
    }

    @Override
    public void buildMessage(MessageSource message, Locale locale) {
        cbQLErrorMessage = message.getMessage("query.removedTracker.message", new Object[] {this.trackerId}, locale);
    }
}
