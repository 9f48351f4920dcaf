package com.oblavel.codebeamer.chatops.slack.utils;

import java.util.List;

/**
 * Unchecked exception thrown when the Slack token lacks a permission scope; the message is a
 * message source code and the missing scopes are set afterwards, when known.
 */
public class MissingSlackPermissionScopeException extends RuntimeException {

    /**
     * Null until set, and stays null when the scopes are unknown.
     */
    private List<String> missingPermissions;

    public MissingSlackPermissionScopeException() {
        super();
    }


    /**
     * The message is a message source code, not text to show as is.
     */
    public MissingSlackPermissionScopeException(String message) {
        super(message);
    }


    public List<String> getMissingPermissions() {
        return missingPermissions;
    }


    public void setMissingPermissions(List<String> missingPermissions) {
        this.missingPermissions = missingPermissions;
    }

}
