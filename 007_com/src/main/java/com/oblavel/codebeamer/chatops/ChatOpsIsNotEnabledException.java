/*
 * Unchecked exception meaning chat-ops is not enabled; its constructors only pass message and
 * cause to RuntimeException.
 */
package com.oblavel.codebeamer.chatops;

public class ChatOpsIsNotEnabledException extends RuntimeException {
	public ChatOpsIsNotEnabledException() {
		super();
	}

	public ChatOpsIsNotEnabledException(String message) {
		super(message);
	}

	public ChatOpsIsNotEnabledException(Throwable cause) {
		super(cause);
	}

	public ChatOpsIsNotEnabledException(String message, Throwable cause) {
		super(message, cause);
	}
}
