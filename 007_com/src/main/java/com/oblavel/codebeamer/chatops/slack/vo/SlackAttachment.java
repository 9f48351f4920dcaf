package com.oblavel.codebeamer.chatops.slack.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

/**
 * An attachment of a Slack message, with its fields and actions.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SlackAttachment {
    /**
     * Returned as callbackId in InteractiveMessageRequestData when a user clicks one of its
     * actions.
     */
    private String callback_id;
    private String color;
    private String title;
    private String text;
    /**
     * Plain text shown where the attachment can't be rendered.
     */
    private String fallback;
    private List<Field> fields;
    private List<SlackAction> actions;
    /**
     * Names of members, e.g. "text" or "fields", whose text is formatted as markdown.
     */
    private List<String> mrkdwn_in;

    public String getCallback_id() {
        return callback_id;
    }


    public void setCallback_id(String callback_id) {
        this.callback_id = callback_id;
    }


    public String getColor() {
        return color;
    }


    public void setColor(String color) {
        this.color = color;
    }


    public String getTitle() {
        return title;
    }


    public void setTitle(String title) {
        this.title = title;
    }


    public String getText() {
        return text;
    }


    public void setText(String text) {
        this.text = text;
    }


    public String getFallback() {
        return fallback;
    }

    public void setFallback(String fallback) {
        this.fallback = fallback;
    }

    public List<Field> getFields() {
        return fields;
    }


    public void setFields(List<Field> fields) {
        this.fields = fields;
    }


    public List<SlackAction> getActions() {
        return actions;
    }


    public void setActions(List<SlackAction> actions) {
        this.actions = actions;
    }


    public List<String> getMrkdwn_in() {
        return mrkdwn_in;
    }


    public void setMrkdwn_in(List<String> mrkdwn_in) {
        this.mrkdwn_in = mrkdwn_in;
    }


    /**
     * Creates the list lazily, so an attachment without actions keeps it null and it is left out
     * of the JSON.
     */
    public void addAction(SlackAction action) {
        if (actions == null) {
            actions = new ArrayList<SlackAction>();
        }
        actions.add(action);
    }

}
