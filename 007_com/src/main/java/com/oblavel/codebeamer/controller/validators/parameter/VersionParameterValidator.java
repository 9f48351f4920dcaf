package com.oblavel.codebeamer.controller.validators.parameter;

import com.oblavel.codebeamer.controller.support.SpecialRequestResponder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class VersionParameterValidator {
    private final SpecialRequestResponder requestResponder;

    @Autowired
    public VersionParameterValidator(@Qualifier("static") final SpecialRequestResponder requestResponder) {
        this.requestResponder = requestResponder;
    }

    /**
     * It validates the request parameter for "version" and "revision". If the value parameter found with one of this and its
     * value is not an Integer value, then the request will be denied.
     *
     * @param request
     *            HttpServletRequest
     * @param response
     *            HttpServletResponse
     */
    public boolean validate(HttpServletRequest request, HttpServletResponse response) {
        boolean validRequest = true;

        // Both parameters are optional; a missing one counts as valid.
        String parameter = request.getParameter("revision");
        if (parameter != null && !isInteger(parameter)) {
            // The second check still runs after a refusal, so both bad parameters can each call
            // the responder.
            requestResponder.denyRequest(request, response);
            validRequest = false;
        }

        parameter = request.getParameter("version");
        if (parameter != null && !isInteger(parameter)) {
            requestResponder.denyRequest(request, response);
            validRequest = false;
        }

        return validRequest;
    }

    /**
     * Accepts anything Integer.valueOf can parse, such as "-5" or "+7"; "1.0" or a value beyond
     * int range is rejected.
     */
    private boolean isInteger(final String parameter) {
        boolean result = true;
        try {
            Integer.valueOf(parameter);
        } catch (NumberFormatException ex) {
            result = false;
        }
        return result;
    }
}
