/*
 * Unchecked exception type with the four standard RuntimeException constructors: none, message,
 * cause, and message with cause. Callers need not declare it in throws clauses.
 */
package com.oblavel.codebeamer.chatops;

public class InvalidChatOpsRequestException extends RuntimeException {
	
    public InvalidChatOpsRequestException() {
        super();
    }

    public InvalidChatOpsRequestException(String message) {
        super(message);
    }

    public InvalidChatOpsRequestException(Throwable cause) {
        super(cause);
    }

    public InvalidChatOpsRequestException(String message, Throwable cause) {
        super(message, cause);
    }

}
