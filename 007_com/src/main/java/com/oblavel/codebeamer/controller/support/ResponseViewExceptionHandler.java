/*
 * Resolves exceptions thrown by controller handler methods annotated with @ResponseView, leaving
 * other handlers to the remaining resolvers. Input and validation failures get the shared error
 * view, and any other exception is rendered through the response view.
 */
package com.oblavel.codebeamer.controller.support;

import com.oblavel.codebeamer.controller.exception.GlobalExceptionHandler;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerInputValidationException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.ConstraintViolationException;

import org.springframework.beans.TypeMismatchException;
import org.springframework.validation.BindException;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.AbstractHandlerExceptionResolver;

/**
 * This class handles all exceptions rethrown by those methods with @ResponseView, so it does not
 * handle all exceptions from all controllers.
 *
 */
public class ResponseViewExceptionHandler extends AbstractHandlerExceptionResolver {

	public static final String EXCEPTION_VIEW = "Exception";

	private static final Class<?>[] HANDLER_CLASSES = new Class[] { HandlerMethod.class };

	/**
	 * Limiting mapped handlers to HandlerMethod and taking the lowest order value makes this
	 * resolver run before other resolvers for annotated methods.
	 */
	public ResponseViewExceptionHandler() {
		setMappedHandlerClasses(HANDLER_CLASSES);
		setOrder(Integer.MIN_VALUE);
	}

	@Override
	protected boolean shouldApplyTo(HttpServletRequest request, Object handler) {
		// Only annotated handler methods qualify; the instanceof check keeps other handler types
		// from a failing cast.
		return (handler instanceof HandlerMethod)
				&& ((HandlerMethod) handler).getMethodAnnotation(ResponseView.class) != null;
	}

	@Override
	protected ModelAndView doResolveException(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
		ModelAndView result;
		// Binding, type-conversion and validation errors count as bad input and share the error
		// view built by GlobalExceptionHandler.
		if (ex instanceof TypeMismatchException
				|| ex instanceof BindException
				|| ex instanceof CodebeamerInputValidationException
				|| ex instanceof ConstraintViolationException) {
			result = GlobalExceptionHandler.buildErrorView(request);
		} else {
			// The "response:" prefix selects the Exception response view, and the exception is put
			// in the model under the key "return".
			result = new ModelAndView("response:" + EXCEPTION_VIEW, "return", ex);
		}

		return result;
	}

}
