/*
 * Unchecked exception without state of its own; the four constructors pass any message and cause
 * unchanged to RuntimeException.
 */
package com.oblavel.codebeamer.chatops.slack.utils;

public class SlackTokenRevokedException extends RuntimeException {

    public SlackTokenRevokedException() {
        super();
    }


    public SlackTokenRevokedException(String message) {
        super(message);
    }


    public SlackTokenRevokedException(Throwable cause) {
        super(cause);
    }


    public SlackTokenRevokedException(String message, Throwable cause) {
        super(message, cause);
    }
}
