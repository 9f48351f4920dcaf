/*
 * Query error naming a function and the parameter it was called without; only the function name is
 * exposed through a getter.
 */
package com.oblavel.codebeamer.search.query.antlr.impl.exception;

import java.util.Locale;

import org.springframework.context.MessageSource;

public class MissingFunctionParameterException extends CbQLException {

    private String functionName;
    private String functionParameterName;

    public MissingFunctionParameterException(String functionName, String functionParameterName) {
        this.functionName = functionName;
        this.functionParameterName = functionParameterName;
    }

    public String getFunctionName() {
        return functionName;
    }

    @Override
    public void buildMessage(MessageSource message, Locale locale) {
        // The function name fills argument {0} and the parameter name fills {1} of the message
        // pattern.
        cbQLErrorMessage = message.getMessage("query.missingFunctionParameter.message", new Object[] {functionName, functionParameterName}, locale);
    }
}
