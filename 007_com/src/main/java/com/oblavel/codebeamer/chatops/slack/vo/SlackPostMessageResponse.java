package com.oblavel.codebeamer.chatops.slack.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Response holder of a post message call; ts is the id of the posted message.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SlackPostMessageResponse {
    /**
     * A primitive, so a response without an ok key reads as false. Read error when ok is false.
     */
    private boolean ok;
    private String error;
    private String channel;
    private String ts;

    public boolean isOk() {
        return ok;
    }


    public void setOk(boolean ok) {
        this.ok = ok;
    }


    public String getError() {
        return error;
    }


    public void setError(String error) {
        this.error = error;
    }


    public String getChannel() {
        return channel;
    }


    public void setChannel(String channel) {
        this.channel = channel;
    }


    public String getTs() {
        return ts;
    }


    public void setTs(String ts) {
        this.ts = ts;
    }
}
