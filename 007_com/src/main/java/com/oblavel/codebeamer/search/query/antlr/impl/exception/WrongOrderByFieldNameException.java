/*
 * Query error carrying an order-by field name, exposed through a getter and inserted as argument
 * {0} of query.wrongOrderByField.message once buildMessage runs.
 */
package com.oblavel.codebeamer.search.query.antlr.impl.exception;

import java.util.Locale;

import org.springframework.context.MessageSource;

public class WrongOrderByFieldNameException extends CbQLException {

    private String fieldName;

    public WrongOrderByFieldNameException(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    @Override
    public void buildMessage(MessageSource message, Locale locale) {
        cbQLErrorMessage = message.getMessage("query.wrongOrderByField.message", new Object[] {fieldName}, locale);
    }
}
