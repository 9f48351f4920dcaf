/*
 * Query error pairing a function name with a parameter value; neither has a getter, so they are
 * reachable only through the localized message.
 */
package com.oblavel.codebeamer.search.query.antlr.impl.exception;

import java.util.Locale;

import org.springframework.context.MessageSource;

public class WrongFunctionParameterValueException extends CbQLException {

    private String functionName;
    private String functionParameterValue;

    public WrongFunctionParameterValueException(String functionName, String functionParameterValue) {
        this.functionName = functionName;
        this.functionParameterValue = functionParameterValue;
    }


    @Override
    public void buildMessage(MessageSource message, Locale locale) {
        // The function name fills {0} and the value fills {1}.
        cbQLErrorMessage = message.getMessage("query.wrongFunctionParameterValue.message", new Object[] {functionName, functionParameterValue}, locale);
    }
}
