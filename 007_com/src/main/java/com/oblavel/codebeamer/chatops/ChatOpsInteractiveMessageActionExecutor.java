/*
 * Contract for chat-platform handlers of interactive messages: the processor picks one by platform
 * and callback id, then calls executeAction.
 */
package com.oblavel.codebeamer.chatops;

import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.ResponseEntity;

public interface ChatOpsInteractiveMessageActionExecutor<T extends IdentifiableChatOpsInteractiveMessage> extends ChatOpsPlatformDependent {
	ResponseEntity executeAction(HttpServletRequest request, UserDto user, T message);

	List<String> getCallBackIds();
}
