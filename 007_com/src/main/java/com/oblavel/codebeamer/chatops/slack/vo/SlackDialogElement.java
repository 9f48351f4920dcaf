package com.oblavel.codebeamer.chatops.slack.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * An input element (field) of a Slack dialog.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SlackDialogElement {
    /**
     * E.g. "text", "textarea" or "select"; options apply only to "select".
     */
    private String type;
    private String label;
    /**
     * Becomes the key of the entered value in InteractiveMessageRequestData.submission.
     */
    private String name;
    private String value;
    /**
     * A Boolean, so null omits the key and Slack's default applies.
     */
    private Boolean optional;
    private List<SlackMenuOption> options;

    public SlackDialogElement() {
    }


    public SlackDialogElement(String type, String label, String name) {
        this.type = type;
        this.label = label;
        this.name = name;
    }


    public String getType() {
        return type;
    }


    public void setType(String type) {
        this.type = type;
    }


    public String getLabel() {
        return label;
    }


    public void setLabel(String label) {
        this.label = label;
    }


    public String getName() {
        return name;
    }


    public void setName(String name) {
        this.name = name;
    }


    public String getValue() {
        return value;
    }


    public void setValue(String value) {
        this.value = value;
    }


    public Boolean getOptional() {
        return optional;
    }


    public void setOptional(Boolean optional) {
        this.optional = optional;
    }


    public List<SlackMenuOption> getOptions() {
        return options;
    }


    public void setOptions(List<SlackMenuOption> options) {
        this.options = options;
    }
}
