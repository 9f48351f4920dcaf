/*
 * Query error carrying a date value string; the value can be replaced through the setter and is
 * passed as argument {0} of query.wrongDate.message when buildMessage runs.
 */
package com.oblavel.codebeamer.search.query.antlr.impl.exception;

import java.util.Locale;

import org.springframework.context.MessageSource;

public class WrongDateException extends CbQLException {
    private String dateValue;

    public WrongDateException(String dateValue) {
        this.dateValue = dateValue;
    }

    public String getDateValue() {
        return dateValue;
    }

    public void setDateValue(String dateValue) {
        this.dateValue = dateValue;
    }

    @Override
    public void buildMessage(MessageSource message, Locale locale) {
        cbQLErrorMessage = message.getMessage("query.wrongDate.message", new Object[]{dateValue}, locale);
    }
}
