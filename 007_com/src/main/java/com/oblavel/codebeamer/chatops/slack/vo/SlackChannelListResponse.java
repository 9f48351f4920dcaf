package com.oblavel.codebeamer.chatops.slack.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * Response holder of a channel list call; private channels come back as groups.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SlackChannelListResponse {
    /**
     * Public and private channels come in separate lists. Either may be null, so callers wanting
     * all must merge both.
     */
    private boolean ok;
    private String error;
    private List<Channel> channels;
    private List<Channel> groups;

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


    public List<Channel> getChannels() {
        return channels;
    }


    public void setChannels(List<Channel> channels) {
        this.channels = channels;
    }


    public List<Channel> getGroups() {
        return groups;
    }


    public void setGroups(List<Channel> groups) {
        this.groups = groups;
    }
}
