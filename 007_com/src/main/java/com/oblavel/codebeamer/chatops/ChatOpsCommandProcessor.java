/*
 * Dispatches an incoming slash command to one executor bean. Among all ChatOpsCommandExecutor
 * beans, it takes the first in iteration order that serves the enabled platform and whose regex
 * finds a match in the command text. If none matches, it falls back to a HelpCommandExecutor for
 * that platform. The chosen executor runs with the current user from the request, and null is
 * returned when no executor fits.
 */
package com.oblavel.codebeamer.chatops;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.ResponseEntity;

public class ChatOpsCommandProcessor {

	private static final Logger logger = Logger.getLogger(ChatOpsCommandProcessor.class);

	@Autowired
	private ApplicationContext context;


	public ResponseEntity processSlashCommand(HttpServletRequest request, SlashCommandRequestData command) {
		if (logger.isDebugEnabled()) {
			logger.debug("Processing chatOps slash command: <" + command.getCommand() + "> <"  + command.getText() + ">");
		}

        @SuppressWarnings("rawtypes")
        Collection<ChatOpsCommandExecutor> commandExecutors =
                context.getBeansOfType(ChatOpsCommandExecutor.class).values();

        if (logger.isDebugEnabled()) {
            logger.debug("The following command executors are available: " + commandExecutors);
        }

        final ChatOpsPlatform platform = Config.getChatOpsPlatformConfig().getEnabledChatOpsPlatform();

        if (logger.isDebugEnabled()) {
            logger.debug("The currently enabled chatOps platform is: <" + platform.name() + ">");
        }

        @SuppressWarnings("rawtypes")
        ChatOpsCommandExecutor executor = null;

        for (@SuppressWarnings("rawtypes") ChatOpsCommandExecutor chatOpsCommandExecutor : commandExecutors) {
            if (chatOpsCommandExecutor.isResponsibleForChatOpsPlatform(platform)) {
                // find() accepts a match anywhere in the text unless the pattern is anchored.
                // Because of the break, the first match wins, so overlapping patterns depend on
                // iteration order.
                if (chatOpsCommandExecutor.getRegex().matcher(command.getText()).find()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("The following command executor is suitable for command execution: <" + chatOpsCommandExecutor.getClass().getName() + ">");
                    }
                    executor = chatOpsCommandExecutor;
                    break;
                }
            }
        }

        // This loop has no break, so when several help executors serve the platform, the last one
        // iterated is kept.
        if (executor == null) {// Trying Help Executor
        	Collection<HelpCommandExecutor> helpMessageCreators = context.getBeansOfType(HelpCommandExecutor.class).values();
        	for (HelpCommandExecutor helpMessageCreator : helpMessageCreators) {
        		if (helpMessageCreator.isResponsibleForChatOpsPlatform(platform)) {
        			executor = helpMessageCreator;
				}
			}
        }

        if (executor != null) {
			// The user is resolved from the request, not from the command payload.
			UserDto user = ControllerUtils.getCurrentUser(request);

			return executor.executeCommand(request, user, command);
		}

		// The message did not match any of the regular expressions
		logger.warn("No suitable command executor found for command!");
		// Null tells the caller there is no reply; the warning above is the only record of the
		// miss.
		return null;


	}


}
