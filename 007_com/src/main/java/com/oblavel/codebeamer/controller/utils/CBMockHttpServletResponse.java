/*
 * Extends Spring's MockHttpServletResponse so it can be used as an HttpServletResponse.
 * setContentLengthLong is made a no-op that only logs a warning, so the recorded content length
 * stays unchanged.
 */
package com.oblavel.codebeamer.controller.utils;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Simple MockHttpServletResponse class with a stub implementation of setContentLengthLong()
 */
public class CBMockHttpServletResponse extends MockHttpServletResponse implements HttpServletResponse {

    private static final Logger logger = Logger.getLogger(CBMockHttpServletResponse.class);

    @Override
    public void setContentLengthLong(long length) {
        if (logger.isEnabledFor(Level.WARN)) {
            logger.warn("setContentLengthLong() is not implemented here");
        }
    }

}
