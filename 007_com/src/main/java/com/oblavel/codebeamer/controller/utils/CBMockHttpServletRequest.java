/*
 * Extends Spring's MockHttpServletRequest and passes each of the four constructors straight to the
 * matching base constructor, with or without a ServletContext and with or without an HTTP method
 * and request URI. It supplies fixed answers for the async, dispatcher, long content length,
 * multipart, session-id and upgrade methods of HttpServletRequest. Every instance reports a plain
 * synchronous REQUEST dispatch. Most of the other stubs log a warning and return null or an empty
 * list, so callers must handle those results because no exception is raised.
 */
package com.oblavel.codebeamer.controller.utils;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.Part;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Simple MockHttpServletRequest class with stub implementations of additional HttpServletRequest methods
 */
public final class CBMockHttpServletRequest extends MockHttpServletRequest implements HttpServletRequest {

    private static final Logger logger = Logger.getLogger(CBMockHttpServletRequest.class);

    public CBMockHttpServletRequest(ServletContext servletContext) {
        super(servletContext);
    }

    public CBMockHttpServletRequest() {
        super();
    }

    public CBMockHttpServletRequest(ServletContext servletContext, String method, String requestURI) {
        super(servletContext, method, requestURI);
    }

    public CBMockHttpServletRequest(String method, String requestURI) {
        super(method, requestURI);
    }

    @Override
    public boolean isAsyncStarted() {
        // Async is always reported as not started and not supported, which is consistent with
        // startAsync below returning null instead of a context.
        return false;
    }

    @Override
    public boolean isAsyncSupported() {
        return false;
    }

    @Override
    public AsyncContext getAsyncContext() {
        return null;
    }

    @Override
    public DispatcherType getDispatcherType() {
        // Fixed at REQUEST, so code that branches on forward, include or error dispatch always
        // takes the plain-request path.
        return DispatcherType.REQUEST;
    }

    /*
     * The methods below are not supported; they only log a warning and return an empty result.
     */

    @Override
    public long getContentLengthLong() {
        // Returns zero whatever content was set on the mock, and unlike the stubs below it logs
        // nothing.
        return 0L;
    }

    @Override
    public Part getPart(String name) throws IOException, ServletException {
        // The level check skips the log call when WARN is disabled. The same guard is repeated in
        // each stub below.
        if (logger.isEnabledFor(Level.WARN)) {
            logger.warn("getPart() method is not implemented here");
        }

        return null;
    }

    @Override
    public Collection<Part> getParts() throws IOException, ServletException {
        if (logger.isEnabledFor(Level.WARN)) {
            logger.warn("getParts() method is not implemented here");
        }

        // EMPTY_LIST is immutable, so a caller that tries to add parts to this result gets an
        // UnsupportedOperationException.
        return Collections.EMPTY_LIST;
    }

    @Override
    public String changeSessionId() {
        if (logger.isEnabledFor(Level.WARN)) {
            logger.warn("changeSessionId() method is not implemented here");
        }

        // No new session id is produced, so a caller that stores the result must accept null.
        return null;
    }

    @Override
    public AsyncContext startAsync() throws IllegalStateException {
        if (logger.isEnabledFor(Level.WARN)) {
            logger.warn("startAsync() method is not implemented here");
        }

        return null;
    }

    @Override
    public AsyncContext startAsync(ServletRequest servletRequest, ServletResponse servletResponse) throws IllegalStateException {
        if (logger.isEnabledFor(Level.WARN)) {
            logger.warn("startAsync() method is not implemented here");
        }

        return null;
    }

    @Override
    public <T extends HttpUpgradeHandler> T upgrade(Class<T> httpUpgradeHandlerClass) throws IOException, ServletException {
        if (logger.isEnabledFor(Level.WARN)) {
            logger.warn("upgrade() method is not implemented here");
        }

        return null;
    }

}
