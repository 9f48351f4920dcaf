package com.oblavel.codebeamer.chatops.slack.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * One option of a Slack menu: the text shown and the value sent back.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SlackMenuOption {
    private String text;
    private String value;
    private String label;

    /**
     * Used by Jackson to read an option.
     */
    public SlackMenuOption() {
    }


    /**
     * Leaves label null. Under NON_EMPTY a null or empty label is not written, so only text and
     * value are sent.
     */
    public SlackMenuOption(String text, String value) {
        this.text = text;
        this.value = value;
    }


    public String getText() {
        return text;
    }


    public void setText(String text) {
        this.text = text;
    }


    public String getValue() {
        return value;
    }


    public void setValue(String value) {
        this.value = value;
    }

    public String getLabel() {
        return label;
    }


    public void setLabel(String label) {
        this.label = label;
    }
}
