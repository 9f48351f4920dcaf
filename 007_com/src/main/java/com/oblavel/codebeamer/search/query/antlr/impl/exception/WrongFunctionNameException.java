/*
 * Query error carrying a function name, exposed through a getter and inserted as argument {0} of
 * query.wrongFunctionName.message; getMessage is null until buildMessage runs.
 */
package com.oblavel.codebeamer.search.query.antlr.impl.exception;

import java.util.Locale;

import org.springframework.context.MessageSource;

public class WrongFunctionNameException extends CbQLException {

    private String functionName;

    public WrongFunctionNameException(String functionName) {
        this.functionName = functionName;
    }

    public String getFunctionName() {
        return functionName;
    }

    @Override
    public void buildMessage(MessageSource message, Locale locale) {
        cbQLErrorMessage = message.getMessage("query.wrongFunctionName.message", new Object[] {functionName}, locale);
    }
}
