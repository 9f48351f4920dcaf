package com.oblavel.codebeamer.chatops.slack.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * A labelled group of options of a Slack menu.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SlackOptionGroup {
    private String text;
    private List<SlackMenuOption> options;

    /**
     * Used by Jackson to read a group.
     */
    public SlackOptionGroup() {
    }


    /**
     * The list is kept as given, not copied. Under NON_EMPTY a null or empty list is left out of
     * the JSON.
     */
    public SlackOptionGroup(String text, List<SlackMenuOption> options) {
        this.text = text;
        this.options = options;
    }


    public String getText() {
        return text;
    }


    public void setText(String text) {
        this.text = text;
    }


    public List<SlackMenuOption> getOptions() {
        return options;
    }


    public void setOptions(List<SlackMenuOption> options) {
        this.options = options;
    }
}
