package com.oblavel.codebeamer.chatops.slack.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Response holder of a channel invite call; private channels come back as group.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SlackChannelInviteResponse {
    /**
     * false by default. Public channels come in channel, private ones in group, so only one of
     * them is set.
     */
    private boolean ok;
    private String error;
    private Channel channel;
    private Channel group;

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


    public Channel getChannel() {
        return channel;
    }


    public void setChannel(Channel channel) {
        this.channel = channel;
    }


    public Channel getGroup() {
        return group;
    }


    public void setGroup(Channel group) {
        this.group = group;
    }
}
