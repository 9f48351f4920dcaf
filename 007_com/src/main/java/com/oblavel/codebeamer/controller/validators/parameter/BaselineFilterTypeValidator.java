/*
 * Guards a request parameter that must name a BaselineFilterType. validate denies the request
 * through the injected responder when lookup finds no match, and translate returns that same
 * lookup result.
 */
package com.oblavel.codebeamer.controller.validators.parameter;

import com.oblavel.codebeamer.controller.project.BaselineFilterType;
import com.oblavel.codebeamer.controller.support.SpecialRequestResponder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("baselineFilterTypeValidator")
public class BaselineFilterTypeValidator implements RequestParameterValidator<String, BaselineFilterType> {
    /**
     * The %s is filled with the argument's name, so a null request makes Validate.notNull throw
     * NullPointerException with "The object request must not be null."
     */
    private static final String NULL_MESSAGE_FORMAT = "The object %s must not be null.";
    private final SpecialRequestResponder requestResponder;

    @Autowired
    public BaselineFilterTypeValidator(@Qualifier("static") final SpecialRequestResponder requestResponder) {
        this.requestResponder = requestResponder;
    }

    @Override
    public void validate(HttpServletRequest request, HttpServletResponse response, String value) {
        Validate.notNull(request, NULL_MESSAGE_FORMAT, "request");
        Validate.notNull(response, NULL_MESSAGE_FORMAT, "response");

        BaselineFilterType baselineFilterType = BaselineFilterType.lookup(value);

        // An unknown value causes a denial rather than an exception, and validate returns nothing
        // to show it.
        if (baselineFilterType == null) {
            requestResponder.denyRequest(request, response);
        }
    }

    @Override
    public BaselineFilterType translate(String value) {
        // Gives null for a value lookup cannot match, so it relies on validate having accepted the
        // value first.
        return BaselineFilterType.lookup(value);
    }
}
