/*
 * Collects ANTLR syntax errors for one query text into a WrongCbQLException, which the caller
 * reads after parsing through getCbQLException.
 */
package com.oblavel.codebeamer.search.query.antlr.impl;

import com.oblavel.codebeamer.search.query.antlr.impl.exception.WrongCbQLException;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.Token;
import org.apache.commons.lang3.StringUtils;

/**
 * Custom error listener intercepting errors from antlr lexer/parser.
 */
public class CbQLErrorListener extends BaseErrorListener {

    private final String cbQL;

    private WrongCbQLException cbQLException;

    public CbQLErrorListener(String cbQL) {
        this.cbQL = cbQL;
    }

    @Override
    public void syntaxError(final Recognizer<?, ?> recognizer, final Object offendingSymbol, final int line, final int charPositionInLine, final String msg,
                            final RecognitionException e) {
        // Only the first error is kept and later reports are ignored, so the exception points at
        // the earliest failure.
        if (cbQLException == null) {
            cbQLException = new WrongCbQLException(cbQL, line, charPositionInLine);

            if (offendingSymbol != null && offendingSymbol instanceof Token) {
                cbQLException.setToken(((Token) offendingSymbol).getText());
            }

            if (!StringUtils.isEmpty(msg)) {
                cbQLException.setCauseMessage(msg);
            }
        }

    }

    /**
     * Returns null when parsing reported no error.
     */
    public WrongCbQLException getCbQLException() {
        return cbQLException;
    }
}
