package com.oblavel.codebeamer.event.util;

/**
 * Checked exception that event listeners may throw to veto an event.
 */
public class VetoException extends Exception {

    public VetoException(String message) {
        super(message);
    }

    public VetoException(String message, Throwable except) {
        super(message, except);
    }

    public VetoException(Throwable except) {
        super(except);
    }

}
