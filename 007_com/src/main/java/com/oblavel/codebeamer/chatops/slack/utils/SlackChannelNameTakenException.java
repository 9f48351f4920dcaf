/*
 * Unchecked exception holding nothing extra; each constructor forwards its message, cause, both or
 * neither to RuntimeException unchanged.
 */
package com.oblavel.codebeamer.chatops.slack.utils;

public class SlackChannelNameTakenException extends RuntimeException {

    public SlackChannelNameTakenException() {
        super();
    }


    public SlackChannelNameTakenException(String message) {
        super(message);
    }


    public SlackChannelNameTakenException(Throwable cause) {
        super(cause);
    }


    public SlackChannelNameTakenException(String message, Throwable cause) {
        super(message, cause);
    }

}
