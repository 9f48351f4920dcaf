package com.oblavel.codebeamer.search.query.antlr.impl.exception;

import java.util.Locale;

import org.springframework.context.MessageSource;

/**
 * Reports a value that the field does not accept.
 */
public class WrongFieldValueException extends CbQLException {

    private String field;
    private String value;

    /**
     * The field is the first constructor argument but the second message argument.
     */
    public WrongFieldValueException(String field, String value) {
        this.field = field;
        this.value = value;
    }

    public String getField() {
        return field;
    }

    public String getValue() {
        return value;
    }

    @Override
    public void buildMessage(MessageSource message, Locale locale) {
        // Arguments are the rejected value and then the field, as the widgets pass them too.
        cbQLErrorMessage = message.getMessage("query.wrongFieldValue.message", new Object[] {value, field}, locale);
    }
}
