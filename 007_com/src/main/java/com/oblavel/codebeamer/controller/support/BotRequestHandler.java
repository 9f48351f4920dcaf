package com.oblavel.codebeamer.controller.support;

import javax.servlet.http.HttpServletRequest;

/**
 * Single-method contract turning a denied servlet request into a caller-chosen result.
 */
public interface BotRequestHandler<T> {
    public T denyRequest (final HttpServletRequest request);
}
