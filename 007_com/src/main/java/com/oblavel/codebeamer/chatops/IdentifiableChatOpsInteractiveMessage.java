package com.oblavel.codebeamer.chatops;

/**
 * Exposes a callback id that identifies an interactive chat message.
 */
public interface IdentifiableChatOpsInteractiveMessage {
	
	String getCallbackId();
}
