/*
 * Receives chat-platform requests on two POST endpoints and hands each one unchanged to an
 * injected processor, returning the response entity that processor builds. Slash commands are
 * bound into a request data object, while interactive message actions arrive as one form field.
 */
package com.oblavel.codebeamer.controller.chatops;

import com.oblavel.codebeamer.chatops.ChatOpsCommandProcessor;
import com.oblavel.codebeamer.chatops.ChatOpsInteractiveMessageActionProcessor;
import com.oblavel.codebeamer.chatops.SlashCommandRequestData;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class ChatOpsController {

    @Autowired
    private ChatOpsCommandProcessor chatOpsCommandProcessor;

    @Autowired
    private ChatOpsInteractiveMessageActionProcessor chatOpsInteractiveMessageActionProcessor;

    /**
     * Requests whose content type is neither form-encoded nor JSON do not match this mapping and
     * never reach the method.
     */
    @RequestMapping(value = "chatops/command", method = RequestMethod.POST, consumes = { MediaType.APPLICATION_FORM_URLENCODED_VALUE, MediaType.APPLICATION_JSON_VALUE })
    public ResponseEntity handleSlashCommand(final HttpServletRequest request, final HttpServletResponse response, final SlashCommandRequestData command) {
        return chatOpsCommandProcessor.processSlashCommand(request, command);
    }

    /**
     * Handles interactive message actions posted as a form-encoded payload.
     */
	@RequestMapping(value = "chatops/interactive-message", method = RequestMethod.POST, consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
	public ResponseEntity handleInteractiveMessage(final HttpServletRequest request, final HttpServletResponse response, final String payload) {
        // An unannotated String parameter binds to the request parameter named payload, so it is
        // null when that field is absent; parsing is left to the processor.
        final ResponseEntity result = chatOpsInteractiveMessageActionProcessor.processInteractiveMessageActionCommand(request, payload);
        return result;
	}
}
