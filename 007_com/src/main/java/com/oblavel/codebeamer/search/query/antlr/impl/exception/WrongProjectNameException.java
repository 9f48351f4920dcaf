/*
 * Query error carrying a project name; buildMessage inserts it as argument {0} of
 * query.wrongProjectName.message, and getMessage returns null before that.
 */
package com.oblavel.codebeamer.search.query.antlr.impl.exception;

import java.util.Locale;

import org.springframework.context.MessageSource;

public class WrongProjectNameException extends CbQLException {

    private String projectName;

    public WrongProjectNameException(String projectName) {
        this.projectName = projectName;
    }

    @Override
    public void buildMessage(MessageSource message, Locale locale) {
        cbQLErrorMessage = message.getMessage("query.wrongProjectName.message", new Object[] {projectName}, locale);
    }
}
