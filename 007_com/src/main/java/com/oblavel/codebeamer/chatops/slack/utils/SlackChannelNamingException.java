/*
 * Unchecked exception that may carry a code string besides its message and cause; the code is set
 * afterwards, since no constructor fills it.
 */
package com.oblavel.codebeamer.chatops.slack.utils;

public class SlackChannelNamingException extends RuntimeException {

    public SlackChannelNamingException() {
        super();
    }


    public SlackChannelNamingException(String message) {
        super(message);
    }


    public SlackChannelNamingException(Throwable cause) {
        super(cause);
    }


    public SlackChannelNamingException(String message, Throwable cause) {
        super(message, cause);
    }


    /**
     * Null until setErrorMessageSourceCode is called; the inherited getMessage never reads it, so
     * callers must fetch it separately.
     */
    private String errorMessageSourceCode;

    public String getErrorMessageSourceCode() {
        return errorMessageSourceCode;
    }


    public void setErrorMessageSourceCode(String errorMessageSourceCode) {
        this.errorMessageSourceCode = errorMessageSourceCode;
    }

}
