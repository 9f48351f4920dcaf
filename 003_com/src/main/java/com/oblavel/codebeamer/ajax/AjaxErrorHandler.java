/*
 * Turns an exception from a request handler into an HTTP 500 error that carries the exception's
 * message, instead of mapping it to an error view.
 */
package com.oblavel.codebeamer.ajax;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.SimpleMappingExceptionResolver;

public class AjaxErrorHandler extends SimpleMappingExceptionResolver {

    private static final Logger logger = Logger.getLogger(AjaxErrorHandler.class);

	@Override
	protected ModelAndView doResolveException(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
		if(ex != null) {
			try {
				logger.info("Unexpected exception when handling Ajax request", ex);
			    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
			} catch (IOException ioex) {
				logger.info("Exception during exception handling", ioex);
				// Returning null tells Spring this resolver did not handle the exception, so later
				// resolvers in the chain get a turn.
				return null;
			}
		}

        // An empty ModelAndView marks the exception as handled while rendering no view.
        ModelAndView mv = new ModelAndView();
        mv.clear();
        return mv;
	}
}
