/*
 * Binds request parameters into an AllowedTrackersConfig, stores it in the session under
 * "SESSION_ATTRIBUTE_ALLOWED_TRACKER_CONFIG" and redirects to the new-issue page. It adds proj_id
 * to that URL only when proj_id is set.
 */
package com.oblavel.codebeamer.servlet.bugs.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractCommandController;

public class CreateIssueSomewhereController extends AbstractCommandController {

    private static final Logger logger = Logger.getLogger(CreateIssueSomewhereController.class);

    public CreateIssueSomewhereController() {
        setCommandClass(AllowedTrackersConfig.class);
    }

    @Override
    protected ModelAndView handle(HttpServletRequest request, HttpServletResponse response,
            Object command, BindException errors) throws Exception {
        AllowedTrackersConfig myCommand = (AllowedTrackersConfig) command;
        logger.debug("Will be creating an issue in some of the trackers of: " + myCommand);

        // A binding error is thrown as the BindException itself, before any redirect is built or
        // the session is changed.
        if (errors.hasErrors()) {
            throw errors;
        }

        String url = "/proj/tracker/newIssue.do?comeBack=true";
        if (myCommand.getProj_id() != null) {
            url += "&proj_id="+myCommand.getProj_id();
        }

        ModelAndView mv = new ModelAndView("redirect:"+url);
        // The config object is stored in the session before the redirect.
        request.getSession().setAttribute("SESSION_ATTRIBUTE_ALLOWED_TRACKER_CONFIG", myCommand);

        return mv;
    }

}
