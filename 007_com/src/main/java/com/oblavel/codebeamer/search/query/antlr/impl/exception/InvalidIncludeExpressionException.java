/*
 * Unchecked query error holding the include parameter text; buildMessage fills argument {0} of
 * query.invalidIncludeExpression.message with it, and getMessage stays null until then.
 */
package com.oblavel.codebeamer.search.query.antlr.impl.exception;

import java.util.Locale;

import org.springframework.context.MessageSource;

public class InvalidIncludeExpressionException extends CbQLException {

     private String includeParameter;

    public InvalidIncludeExpressionException (String includeParameter) {
        this.includeParameter = includeParameter;
    }

    @Override
    public void buildMessage(MessageSource message, Locale locale) {
        cbQLErrorMessage = message.getMessage("query.invalidIncludeExpression.message", new Object[] {this.includeParameter}, locale);
    }
}
