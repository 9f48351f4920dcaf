package com.oblavel.codebeamer.chatops.slack.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

/**
 * A Slack message: its text and attachments, and how a reply is shown.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SlackPayload {
    private String text;
    private String response_type;
    /**
     * A Boolean rather than boolean, so an unset value stays null and is not written.
     */
    private Boolean replace_original;
    private List<SlackAttachment> attachments;

    public String getText() {
        return text;
    }


    public void setText(String text) {
        this.text = text;
    }


    public String getResponse_type() {
        return response_type;
    }


    public void setResponse_type(String response_type) {
        this.response_type = response_type;
    }


    public Boolean getReplace_original() {
        return replace_original;
    }


    public void setReplace_original(Boolean replace_original) {
        this.replace_original = replace_original;
    }


    public List<SlackAttachment> getAttachments() {
        return attachments;
    }


    public void setAttachments(List<SlackAttachment> attachments) {
        this.attachments = attachments;
    }


    /**
     * The list is created on first use, so a payload without attachments has no list and NON_EMPTY
     * omits the key. After setAttachments, later adds go into the list that was set.
     */
    public void addAttachment(SlackAttachment attachment) {
        if (attachments == null) {
            attachments = new ArrayList<SlackAttachment>();
        }
        attachments.add(attachment);
    }

}
