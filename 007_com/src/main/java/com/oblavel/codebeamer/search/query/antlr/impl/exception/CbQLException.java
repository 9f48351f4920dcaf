/*
 * Base for unchecked query errors whose text is localized later: getMessage returns null until a
 * subclass's buildMessage has filled cbQLErrorMessage.
 */
package com.oblavel.codebeamer.search.query.antlr.impl.exception;

import java.util.Locale;

import org.springframework.context.MessageSource;

public abstract class CbQLException extends RuntimeException {

    protected String cbQLErrorMessage;

    public abstract void buildMessage(MessageSource message, Locale locale);

    @Override
    public String getMessage() {
        return cbQLErrorMessage;
    }
}
