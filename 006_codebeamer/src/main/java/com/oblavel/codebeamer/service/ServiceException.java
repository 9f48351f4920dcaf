package com.oblavel.codebeamer.service;

/**
 * Signals a failed service call: an unsuccessful HTTP status or an error of the underlying client.
 */
public class ServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServiceException(String message) {
        super(message);
    }

    /**
     * The message becomes the cause's toString(), or null without a cause.
     */
    public ServiceException(Throwable cause) {
        super(cause);
    }
}
