/*
 * Turns type mismatch, binding, input validation and constraint violation exceptions raised by any
 * controller into a redirect to the application's 404 page. Each handler delegates to
 * buildErrorView, which gets the page path from getErrorView with the request's context path in
 * front.
 */
package com.oblavel.codebeamer.controller.exception;

import com.oblavel.codebeamer.persistence.util.exception.CodebeamerInputValidationException;

import javax.servlet.http.HttpServletRequest;
import javax.validation.ConstraintViolationException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.TypeMismatchException;
import org.springframework.validation.BindException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

@ControllerAdvice
public class GlobalExceptionHandler {

	private static String ERROR_VIEW_JSP = "/404.jsp";

	/**
	 * A non-blank context path is put in front of the page path: "/cb" gives "/cb/404.jsp", while
	 * a null or blank path leaves "/404.jsp".
	 */
	public static String getErrorView(final String contextPath) {
		String result = ERROR_VIEW_JSP;
		if (StringUtils.isNoneBlank(contextPath)) {
			result = contextPath + result;
		}
		return result;
	}
	public static ModelAndView buildErrorView(final HttpServletRequest request) {
		final RedirectView redirectView = new RedirectView(getErrorView(request.getContextPath()));
		// With template expansion turned off, braces in the context path are not treated as URI
		// variables when the redirect URL is built.
		redirectView.setExpandUriTemplateVariables(false);
		return new ModelAndView(redirectView);
	}

	/**
	 * The exception itself is not inspected, and all four handlers return the same redirect.
	 */
	@ExceptionHandler(TypeMismatchException.class)
	public ModelAndView handleTypeMismatchExceptionWith404(final HttpServletRequest request) {
		return buildErrorView(request);
	}

	@ExceptionHandler(BindException.class)
	public ModelAndView handleBindExceptionWith404(final HttpServletRequest request) {
		return buildErrorView(request);
	}

	@ExceptionHandler(CodebeamerInputValidationException.class)
	public ModelAndView handleCodebeamerInputValidationExceptionWith404(final HttpServletRequest request) {
		return buildErrorView(request);
	}

	@ExceptionHandler(ConstraintViolationException.class)
	public ModelAndView handleMethodConstraintViolationExceptionWith404(final HttpServletRequest request) {
		return buildErrorView(request);
	}

}
