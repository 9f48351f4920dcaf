/*
 * Turns requests that UserAgent.isRobot flags into a redirect to /permissionDenied.do; any other
 * request gets null.
 */
package com.oblavel.codebeamer.controller.support;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.ModelAndView;

/**
 * Handles robot requests by redirecting them to the "denied" page.
 */
@Component
public class ModelAndViewBotRequestHandler implements BotRequestHandler<ModelAndView> {

    @Override
    public ModelAndView denyRequest(HttpServletRequest request) {
        // Null stays the result for non-robot requests, meaning nothing is denied.
        ModelAndView result = null;
        if (UserAgent.isRobot(request)) {
            result = new ModelAndView("redirect:/permissionDenied.do");
        }

        return result;
    }
}
