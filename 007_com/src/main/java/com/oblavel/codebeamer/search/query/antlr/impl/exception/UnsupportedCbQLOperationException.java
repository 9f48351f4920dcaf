/*
 * Query error for an operation applied to a field; both values are kept as given and rendered into
 * one localized message.
 */
package com.oblavel.codebeamer.search.query.antlr.impl.exception;

import java.util.Locale;

import org.springframework.context.MessageSource;

public class UnsupportedCbQLOperationException extends CbQLException {

    private String field;
    private String operation;

    public UnsupportedCbQLOperationException(String field, String operation) {
        this.field = field;
        this.operation = operation;
    }

    @Override
    public void buildMessage(MessageSource message, Locale locale) {
        // The operation is argument {0} and the field is {1}, the reverse of the constructor
        // order.
        cbQLErrorMessage = message.getMessage("query.unsupported.operation.message", new Object[] {this.operation, this.field}, locale);
    }
}
