package com.oblavel.codebeamer.chatops.slack;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.oblavel.codebeamer.chatops.IdentifiableChatOpsInteractiveMessage;
import com.oblavel.codebeamer.chatops.slack.vo.Channel;
import com.oblavel.codebeamer.chatops.slack.vo.SlackAction;
import com.oblavel.codebeamer.chatops.slack.vo.Team;
import com.oblavel.codebeamer.chatops.slack.vo.User;

import java.util.List;
import java.util.Map;

/**
 * The payload Slack posts when a user clicks a message button or menu, or submits a dialog.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InteractiveMessageRequestData implements IdentifiableChatOpsInteractiveMessage {

    /**
     * Tells a button or menu click from a dialog submission.
     */
    private String type;
    /**
     * Only this field is renamed. The others map by their snake_case names, so renaming them
     * breaks deserialization.
     */
    @JsonProperty("callback_id")
    private String callbackId;
    private String token;
    private String trigger_id;
    private String response_url;
    private Team team;
    private Channel channel;
    private User user;
    /**
     * Filled for button and menu clicks; null for dialog submissions.
     */
    private List<SlackAction> actions;
    /**
     * Dialog element names to entered values; filled only for dialog submissions.
     */
    private Map<String, String> submission;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Comes from the callback_id of the attachment or dialog that produced the interaction.
     */
    @Override
    public String getCallbackId() {
        return callbackId;
    }

    public void setCallbackId(String callbackId) {
        this.callbackId = callbackId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getTrigger_id() {
        return trigger_id;
    }

    public void setTrigger_id(String trigger_id) {
        this.trigger_id = trigger_id;
    }

    public String getResponse_url() {
        return response_url;
    }

    public void setResponse_url(String response_url) {
        this.response_url = response_url;
    }

    public Team getTeam() {
        return team;
    }

    public void setTeam(Team team) {
        this.team = team;
    }

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public List<SlackAction> getActions() {
        return actions;
    }

    public void setActions(List<SlackAction> actions) {
        this.actions = actions;
    }

    public Map<String, String> getSubmission() {
        return submission;
    }

    public void setSubmission(Map<String, String> submission) {
        this.submission = submission;
    }

}
