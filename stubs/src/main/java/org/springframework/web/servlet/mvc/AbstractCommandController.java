/*
 * Stand-in for org.springframework.web.servlet.mvc.AbstractCommandController of Spring Framework
 * 3.2 (removed in Spring 4): every request creates a new command, binds and validates it, and
 * passes it with its errors to handle(). Only the members that the project's controllers use.
 */
package org.springframework.web.servlet.mvc;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;

public abstract class AbstractCommandController extends BaseCommandController {

	@Override
	protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Object command = createCommand();
		BindException errors = bindAndValidate(request, command);
		return handle(request, response, command, errors);
	}

	protected abstract ModelAndView handle(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors) throws Exception;
}
