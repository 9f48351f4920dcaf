/*
 * Unchecked exception that can also carry a length limit, which is set after construction through
 * setMaxLength because no constructor takes it.
 */
package com.oblavel.codebeamer.chatops.slack.utils;

public class SlackChannelNameTooLongException extends RuntimeException {

    /**
     * Stays 0 unless setMaxLength is called; none of the constructors set it.
     */
    private int maxLength;
    
    public SlackChannelNameTooLongException() {
        super();
    }


    public SlackChannelNameTooLongException(String message) {
        super(message);
    }


    public SlackChannelNameTooLongException(Throwable cause) {
        super(cause);
    }


    public SlackChannelNameTooLongException(String message, Throwable cause) {
        super(message, cause);
    }


    public int getMaxLength() {
        return maxLength;
    }


    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

}
