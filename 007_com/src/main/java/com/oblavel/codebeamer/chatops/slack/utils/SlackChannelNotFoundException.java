/*
 * Unchecked exception without fields of its own; the four constructors only relay an optional
 * message and cause to RuntimeException.
 */
package com.oblavel.codebeamer.chatops.slack.utils;

public class SlackChannelNotFoundException extends RuntimeException {
    
    public SlackChannelNotFoundException() {
        super();
    }


    public SlackChannelNotFoundException(String message) {
        super(message);
    }


    public SlackChannelNotFoundException(Throwable cause) {
        super(cause);
    }


    public SlackChannelNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

}
