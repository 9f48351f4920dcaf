package com.oblavel.codebeamer.controller.validators.parameter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Validates and translates request parameters to their corresponding type.
 * The request is refused if the input parameter cannot be resolved to that type.
 *
 * @param <T>
 *            the type of the request parameter
 * @param <V>
 *            the type that stores the possible values of the request parameter
 */
public interface RequestParameterValidator<T, V> {
    /**
     * Refuses the request through the response when the value can't be resolved.
     */
    void validate(HttpServletRequest request, HttpServletResponse response, T value);

    /**
     * Turns the raw parameter into its typed value.
     */
    V translate(T value);
}
