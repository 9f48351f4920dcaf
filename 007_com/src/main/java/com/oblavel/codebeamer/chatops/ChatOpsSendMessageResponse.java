/*
 * Holds the result of sending a chatOps message: the sent message's timestamp as text and an error
 * text, both null until set.
 */
package com.oblavel.codebeamer.chatops;

public class ChatOpsSendMessageResponse {

    private String sentMessageTimestamp;
    private String error;

    public String getSentMessageTimestamp() {
        return sentMessageTimestamp;
    }

    public void setSentMessageTimestamp(String sentMessageTimestamp) {
        this.sentMessageTimestamp = sentMessageTimestamp;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
