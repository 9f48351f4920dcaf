/*
 * Unchecked query error carrying a project id; buildMessage localizes query.removedProject.message
 * with the id as its single argument, and getMessage then returns that text.
 */
package com.oblavel.codebeamer.search.query.antlr.impl.exception;

import java.util.Locale;

import org.springframework.context.MessageSource;

public class CbQLRemovedProjectException extends CbQLException {

    private Integer projectId;

    public CbQLRemovedProjectException (Integer projectId) {
        this.projectId = projectId;
    }

    @Override
    public void buildMessage(MessageSource message, Locale locale) {
        cbQLErrorMessage = message.getMessage("query.removedProject.message", new Object[] {this.projectId}, locale);
    }
}
