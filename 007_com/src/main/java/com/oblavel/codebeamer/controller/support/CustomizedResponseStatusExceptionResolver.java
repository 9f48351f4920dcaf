/*
 * Sets the HTTP status for exceptions thrown by handler methods of RestController beans. The
 * status comes from a @ResponseStatus annotation found on the exception class or its supertypes;
 * without one it is 400 for message conversion failures and 500 otherwise. Because it returns no
 * view, later resolvers still handle the exception.
 */
package com.oblavel.codebeamer.controller.support;

import com.oblavel.codebeamer.controller.rest.RestController;

import java.util.Objects;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.http.HttpStatus;
import org.springframework.http.converter.HttpMessageConversionException;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.AbstractHandlerExceptionResolver;

/**
 * Customized response status resolver which integrates Exception Response Codes into responses for REST requests.
 */
@Component
public class CustomizedResponseStatusExceptionResolver extends AbstractHandlerExceptionResolver {

	private static final Class[] HANDLER_CLASSES = {HandlerMethod.class};

	public CustomizedResponseStatusExceptionResolver() {
		// Limiting this resolver to HandlerMethod handlers makes the cast in doResolveException
		// hold; the lowest order value makes it run before the other resolvers.
		setMappedHandlerClasses(HANDLER_CLASSES);
		setOrder(Integer.MIN_VALUE);
	}

	@Override
	protected ModelAndView doResolveException(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
		HandlerMethod handlerMethod = ((HandlerMethod)handler);
		if(handlerMethod.getBean() instanceof RestController) {
			response.setStatus(
					/* Use response status code of annotation if defined.*/
					Optional.ofNullable(getResponseStatus(ex))
					.filter(Objects::nonNull)
					.map(ResponseStatus::value)
					.filter(Objects::nonNull)
					.map(HttpStatus::value)

					/* Resolve response status code by exception type. */
					.orElseGet(() -> resolveStatusCodeOfException(ex))
					);
		}
		return null;
	}

	private Integer resolveStatusCodeOfException(Exception ex) {
		if (ex instanceof HttpMessageConversionException) {
			// Subclasses match too, such as HttpMessageNotReadableException for a malformed
			// request body.
			return HttpStatus.BAD_REQUEST.value();
		}

		return HttpStatus.INTERNAL_SERVER_ERROR.value();
	}

	private ResponseStatus getResponseStatus(Exception ex) {
		return AnnotationUtils.findAnnotation(ex.getClass(), ResponseStatus.class);
	}
}
