/*
 * Error for a query string that could not be parsed, holding the position of the problem plus an
 * optional token and cause text set after construction. buildMessage combines a base message with
 * an optional cause sentence.
 */
package com.oblavel.codebeamer.search.query.antlr.impl.exception;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.MessageSource;

public class WrongCbQLException extends CbQLException {
    private int line;
    private int charPositionInLine;
    private String token;
    private String causeMessage;
    private String cbQL;

    public WrongCbQLException(String cbQL, int line, int charPositionInLine) {
        this.line = line;
        this.charPositionInLine = charPositionInLine;
        this.cbQL = cbQL;
    }

    public int getLine() {
        return line;
    }

    public void setLine(int line) {
        this.line = line;
    }

    public int getCharPositionInLine() {
        return charPositionInLine;
    }

    public void setCharPositionInLine(int charPositionInLine) {
        this.charPositionInLine = charPositionInLine;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setCauseMessage(String causeMessage) {
        this.causeMessage = causeMessage;
    }

    @Override
    public void buildMessage(MessageSource message, Locale locale) {
        // Only the query text and the column reach the base message; line and token are kept for
        // callers through the getters.
        String result = message.getMessage("query.wrongCbQl.message", new Object[] {cbQL, charPositionInLine}, locale);
        // The cause sentence is appended after a single space only when causeMessage is neither
        // null nor empty.
        if (!StringUtils.isEmpty(causeMessage)) {
            result = result + " " + message.getMessage("query.wrongCbQl.cause.message", new Object[] {causeMessage}, locale);
        }
        cbQLErrorMessage = result;
    }
}
