/*
 * Routes a raw interactive-message payload to a single executor bean. It deserializes the JSON
 * into the enabled platform's message class and takes the callback id prefix. It then scans the
 * executor beans from the Spring context for one that serves that platform and lists that id.
 * Finally it hands that executor the request, the current user and the parsed message.
 */
package com.oblavel.codebeamer.chatops;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.io.IOException;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.ResponseEntity;

public class ChatOpsInteractiveMessageActionProcessor {
	private static final Logger logger = Logger.getLogger(ChatOpsInteractiveMessageActionProcessor.class);

	private static final ObjectMapper mapper = new ObjectMapper();

	@Autowired
	private ApplicationContext context;

	/**
	 * Returns null rather than an error response when the payload cannot be parsed or no executor
	 * matches. Otherwise it returns whatever the chosen executor returns.
	 */
	public ResponseEntity processInteractiveMessageActionCommand(HttpServletRequest request, String payload)
	{
		if (logger.isDebugEnabled()) {
			logger.debug("Processing interactive message action: <" + payload + ">");
		}

		// Executors are looked up in the Spring context on every call rather than cached.
		Collection<ChatOpsInteractiveMessageActionExecutor> interactiveMessageActionExecutors = this.context.getBeansOfType(
				ChatOpsInteractiveMessageActionExecutor.class).values();

		if (logger.isDebugEnabled()) {
			logger.debug("The available interactive message action executors: " + interactiveMessageActionExecutors);
		}

		ChatOpsPlatform platform = Config.getChatOpsPlatformConfig().getEnabledChatOpsPlatform();
		if (logger.isDebugEnabled()) {
			logger.debug("The currently enabled chatOps platform is: <" + platform.name() + ">");
		}

		IdentifiableChatOpsInteractiveMessage parsedData = null;

		try {
			// The enabled platform supplies the target class. If that class does not implement
			// IdentifiableChatOpsInteractiveMessage, the cast throws ClassCastException, which is
			// not caught here.
			parsedData = (IdentifiableChatOpsInteractiveMessage) mapper.readValue(payload,
					platform.getInteractiveMessageActionTypeClass());
		} catch (IOException e) {
			logger.warn(e.getMessage(), e);
			return null;
		}

		String callbackId = extractCallbackId(parsedData);
		if (logger.isDebugEnabled()) {
			logger.debug("The interactive message action's ID: <" + callbackId + ">");
		}

		ChatOpsInteractiveMessageActionExecutor executor = null;
		// The first executor that serves the platform and lists the id wins. With several
		// candidates, the collection's iteration order decides which one runs.
		for (ChatOpsInteractiveMessageActionExecutor actionExecutor : interactiveMessageActionExecutors) {
			if (actionExecutor.isResponsibleForChatOpsPlatform(platform)
					&& actionExecutor.getCallBackIds().contains(callbackId)) {
				executor = actionExecutor;
				
				if (logger.isDebugEnabled()) {
					logger.debug("Found suitable interactive message action executor: <" + executor + ">");
				}
				
				break;
			}
		}

		if (executor == null) {
			logger.warn("No suitable command executor found for command!");
			return null;
		}

		UserDto user = ControllerUtils.getCurrentUser(request);

		return executor.executeAction(request, user, parsedData);
	}

	/**
	 * Keeps the text before the first colon, so 'assignMessage:42' gives 'assignMessage' and an id
	 * without a colon comes back whole. An id made only of colons splits to an empty array, giving
	 * null. A null callback id throws NullPointerException at the split.
	 */
	private String extractCallbackId(IdentifiableChatOpsInteractiveMessage data) {
		String callbackId = data.getCallbackId();
		String[] callbackParts = callbackId.split(":");

		if (callbackParts.length > 0) {
			return callbackParts[0];
		}

		return null;
	}
}
