package com.oblavel.codebeamer.search.query.antlr.impl.exception;

import java.util.Locale;

import org.springframework.context.MessageSource;

/**
 * Reports a HAVING condition on a field that cannot be built with the given function.
 */
public class UnsupportedHavingExpression extends CbQLException {

    private String field;
    private String functionName;

    /**
     * The field comes first here, and the function comes first in the message arguments.
     */
    public UnsupportedHavingExpression(String field, String functionName) {
        this.field = field;
        this.functionName = functionName;
    }

    @Override
    public void buildMessage(MessageSource message, Locale locale) {
        // Arguments go in the order function, then field.
        cbQLErrorMessage = message.getMessage("query.unsupportedHavingExpression.message", new Object[] {this.functionName, this.field}, locale);
    }
}
