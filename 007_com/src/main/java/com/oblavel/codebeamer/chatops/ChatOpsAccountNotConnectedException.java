/*
 * Unchecked exception offering the four standard RuntimeException constructors, each passing its
 * message and cause straight to the superclass.
 */
package com.oblavel.codebeamer.chatops;

public class ChatOpsAccountNotConnectedException extends RuntimeException {

    public ChatOpsAccountNotConnectedException() {
        super();
    }

    public ChatOpsAccountNotConnectedException(String message) {
        super(message);
    }

    public ChatOpsAccountNotConnectedException(Throwable cause) {
        super(cause);
    }

    public ChatOpsAccountNotConnectedException(String message, Throwable cause) {
        super(message, cause);
    }

}
