/*
 * Unchecked exception with no state of its own; its four constructors pass an optional message and
 * cause straight to RuntimeException.
 */
package com.oblavel.codebeamer.chatops.slack.utils;

public class MissingPermissionException extends RuntimeException {

    public MissingPermissionException() {
        super();
    }


    public MissingPermissionException(String message) {
        super(message);
    }


    public MissingPermissionException(Throwable cause) {
        super(cause);
    }


    public MissingPermissionException(String message, Throwable cause) {
        super(message, cause);
    }

}
