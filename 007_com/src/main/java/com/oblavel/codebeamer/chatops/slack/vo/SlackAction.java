package com.oblavel.codebeamer.chatops.slack.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * A button or menu (type "select") of a Slack message attachment.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SlackAction {
    /**
     * Names match the JSON keys Slack uses. Under NON_EMPTY, null or empty members are left out,
     * so a button carries no options.
     */
    private String name;
    private String text;
    private String type;
    private String value;
    private String style;
    /**
     * Fills a menu from a source such as users or channels, in place of options.
     */
    private String data_source;
    private List<SlackMenuOption> options;
    private List<SlackOptionGroup> option_groups;
    /**
     * Filled by Slack in the payload when a user picks a menu entry.
     */
    private List<SlackMenuOption> selected_options;

    /**
     * Needed for deserialization.
     */
    public SlackAction() {
    }


    /**
     * A button.
     */
    public SlackAction(String name, String text) {
        // Shorthand for type "button".
        this(name, text, "button");
    }


    /**
     * For a menu pass "select" and give options, option_groups or data_source.
     */
    public SlackAction(String name, String text, String type) {
        this.name = name;
        this.text = text;
        this.type = type;
    }


    public String getName() {
        return name;
    }


    public void setName(String name) {
        this.name = name;
    }


    public String getText() {
        return text;
    }


    public void setText(String text) {
        this.text = text;
    }


    public String getType() {
        return type;
    }


    public void setType(String type) {
        this.type = type;
    }


    public String getValue() {
        return value;
    }


    public void setValue(String value) {
        this.value = value;
    }


    public String getStyle() {
        return style;
    }


    public void setStyle(String style) {
        this.style = style;
    }


    public String getData_source() {
        return data_source;
    }


    public void setData_source(String data_source) {
        this.data_source = data_source;
    }


    public List<SlackMenuOption> getOptions() {
        return options;
    }


    public void setOptions(List<SlackMenuOption> options) {
        this.options = options;
    }


    public List<SlackOptionGroup> getOption_groups() {
        return option_groups;
    }


    public void setOption_groups(List<SlackOptionGroup> option_groups) {
        this.option_groups = option_groups;
    }


    public List<SlackMenuOption> getSelected_options() {
        return selected_options;
    }


    public void setSelected_options(List<SlackMenuOption> selected_options) {
        this.selected_options = selected_options;
    }
}
