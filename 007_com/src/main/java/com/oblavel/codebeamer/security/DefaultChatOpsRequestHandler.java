/*
 * Supplies a ChatOps request validator that claims no platform and, if asked to process a request
 * anyway, logs a warning and throws ChatOpsIsNotEnabledException instead of returning a wrapped
 * request.
 */
package com.oblavel.codebeamer.security;

import com.oblavel.codebeamer.chatops.ChatOpsIsNotEnabledException;
import com.oblavel.codebeamer.chatops.ChatOpsPlatform;
import com.oblavel.codebeamer.chatops.ChatOpsRequestValidator;
import com.oblavel.codebeamer.manager.UserManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.context.MessageSource;

/**
 * Default handler for ChatOps platform requests, used when no ChatOps platform is enabled; it rejects every request.
 */
public class DefaultChatOpsRequestHandler implements ChatOpsRequestValidator {
	private static final Logger logger = Logger.getLogger(DefaultChatOpsRequestHandler.class);


	@Override
	public boolean isResponsibleForChatOpsPlatform(ChatOpsPlatform platform) {
		// Answers false for any platform argument, null included, so this validator never claims
		// one.
		return false;
	}


	@Override
	public SecurityRequestWrapper processRequest(HttpServletRequest request, HttpServletResponse response, UserManager userManager, MessageSource messageSource) {
		logger.warn("There is not any ChatOps plarform enabled!");
		throw new ChatOpsIsNotEnabledException("Requested a chatops endpoint but there is no chatops platform enabled!");
	}
}
