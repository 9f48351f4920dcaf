package com.oblavel.codebeamer.controller.support;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Component;

/**
 * Creates all necessary instances of {@link GlobalMessages} used for display info/warning/error messages.
 */
@Component
public class DefaultGlobalMessagesFactory implements GlobalMessagesFactory {

	@Override
	public GlobalMessages createGlobal(HttpServletRequest request) {
		// The global and local message sets both come from the request.
		return GlobalMessages.getInstance(request);
	}

	@Override
	public GlobalMessages createLocal(HttpServletRequest request) {
		return GlobalMessages.getLocalMessages(request);
	}


}
