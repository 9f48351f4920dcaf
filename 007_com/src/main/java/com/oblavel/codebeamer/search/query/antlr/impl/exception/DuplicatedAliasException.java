package com.oblavel.codebeamer.search.query.antlr.impl.exception;

import java.util.Locale;

import org.springframework.context.MessageSource;

/**
 * Reports an alias used for more than one projection of the SELECT clause.
 */
public class DuplicatedAliasException extends CbQLException {

    private String alias;

    public DuplicatedAliasException(String alias) {
        this.alias = alias;
    }

    /**
     * No default text is given, so a missing message key makes Spring's getMessage throw
     * NoSuchMessageException.
     */
    @Override
    public void buildMessage(MessageSource message, Locale locale) {
        // The repeated alias is the only message argument.
        cbQLErrorMessage = message.getMessage("query.duplicatedAlias.message", new Object[] {alias}, locale);
    }
}
