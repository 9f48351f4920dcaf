/*
 * Unchecked exception holding no extra data; every constructor just hands its message and cause,
 * if given, to RuntimeException.
 */
package com.oblavel.codebeamer.chatops.slack.utils;

public class SlackInvalidAuthException extends RuntimeException {

    public SlackInvalidAuthException() {
        super();
    }


    public SlackInvalidAuthException(String message) {
        super(message);
    }


    public SlackInvalidAuthException(Throwable cause) {
        super(cause);
    }


    public SlackInvalidAuthException(String message, Throwable cause) {
        super(message, cause);
    }

}
