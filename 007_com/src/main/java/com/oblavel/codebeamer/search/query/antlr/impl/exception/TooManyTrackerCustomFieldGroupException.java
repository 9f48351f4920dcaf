package com.oblavel.codebeamer.search.query.antlr.impl.exception;

import java.util.Locale;

import org.springframework.context.MessageSource;

/**
 * Query error carrying no data; buildMessage localizes a fixed key with no arguments, so only the
 * locale changes the text.
 */
public class TooManyTrackerCustomFieldGroupException extends CbQLException {

    @Override
    public void buildMessage(MessageSource message, Locale locale) {
        cbQLErrorMessage = message.getMessage("query.tooManyTrackerCustomFieldGroup.message", new Object[] {}, locale);

    }
}
