/*
 * Guards a request parameter that must name a ReleaseFilterByTrackerTypes value. validate resolves
 * the value with lookup and has the injected responder deny the request on no match, while
 * translate returns the same lookup result for later use.
 */
package com.oblavel.codebeamer.controller.validators.parameter;

import com.oblavel.codebeamer.controller.support.SpecialRequestResponder;
import com.oblavel.codebeamer.wiki.plugins.versiontrends.ReleaseFilterByTrackerTypes;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("releaseFilterByTrackerTypesParameterValidator")
public class ReleaseFilterByTrackerTypesParameterValidator implements RequestParameterValidator<String, ReleaseFilterByTrackerTypes> {
    /**
     * The placeholder receives "request" or "response", so a null argument throws
     * NullPointerException with a message naming it.
     */
    private static final String NULL_MESSAGE_FORMAT = "The object %s must not be null.";
    private final SpecialRequestResponder requestResponder;

    @Autowired
    public ReleaseFilterByTrackerTypesParameterValidator(@Qualifier("static") final SpecialRequestResponder requestResponder) {
        this.requestResponder = requestResponder;
    }

    @Override
    public void validate(HttpServletRequest request, HttpServletResponse response, String value) {
        Validate.notNull(request, NULL_MESSAGE_FORMAT, "request");
        Validate.notNull(response, NULL_MESSAGE_FORMAT, "response");

        ReleaseFilterByTrackerTypes trackerTypes = ReleaseFilterByTrackerTypes.lookup(value);

        // A null lookup result denies the request without throwing or returning a flag.
        if (trackerTypes == null) {
            requestResponder.denyRequest(request, response);
        }
    }

    @Override
    public ReleaseFilterByTrackerTypes translate(String value) {
        // Repeats the lookup and returns null for an unknown value, which is the case validate
        // denies.
        return ReleaseFilterByTrackerTypes.lookup(value);
    }
}
