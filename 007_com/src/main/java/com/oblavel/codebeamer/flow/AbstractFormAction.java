/*
 * Base Spring Web Flow form action. It hands out form objects with their dependencies injected
 * from the application context. It also exposes the servlet request and the current user, and
 * offers a bind step that always lets the flow proceed.
 */
package com.oblavel.codebeamer.flow;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.webflow.action.FormAction;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

public class AbstractFormAction<T> extends FormAction {

	@Autowired
	protected ApplicationContext applicationContext;

	@Override
	@SuppressWarnings("unchecked")
	protected T getFormObject(RequestContext context) throws Exception {
		// The cast is unchecked, so a form of another type only fails later where T is used;
		// injecting beans here means every caller gets a form whose dependencies are set.
		T form = (T) super.getFormObject(context);
		ControllerUtils.autoWire(form, applicationContext);
		return form;
	}

	protected final HttpServletRequest getRequest(RequestContext context) {
		// This assumes a servlet environment; any other native request type throws
		// ClassCastException.
		return (HttpServletRequest) context.getExternalContext().getNativeRequest();
	}

	protected UserDto getCurrentUser(RequestContext context) {
		HttpServletRequest req = getRequest(context);
		return ControllerUtils.getCurrentUser(req);
	}

	public Event bindWithSuccess(RequestContext context) throws Exception {
		logger.warn("BIND WITH SUCCESS!");
		Event event = super.bind(context);
		// Any non-success bind result is swapped for success, so bind errors never stop the flow
		// from moving to the next state.
		if (!success().equals(event)) {
			logger.info("Ignoring bind errors if any and moving to success view");
			event = success();
		}
		return event;
	}
}
