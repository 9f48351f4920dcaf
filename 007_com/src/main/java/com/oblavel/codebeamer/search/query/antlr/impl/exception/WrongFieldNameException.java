/*
 * Query error carrying a field name, exposed through a getter and inserted as argument {0} of
 * query.wrongField.message; getMessage is null until buildMessage runs.
 */
package com.oblavel.codebeamer.search.query.antlr.impl.exception;

import java.util.Locale;

import org.springframework.context.MessageSource;

public class WrongFieldNameException extends CbQLException {

    private String fieldName;

    public WrongFieldNameException(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    @Override
    public void buildMessage(MessageSource message, Locale locale) {
        cbQLErrorMessage = message.getMessage("query.wrongField.message", new Object[] {fieldName}, locale);
    }
}
