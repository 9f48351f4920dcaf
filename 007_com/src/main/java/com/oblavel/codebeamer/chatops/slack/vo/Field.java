package com.oblavel.codebeamer.chatops.slack.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A field of a Slack message attachment; short fields are shown side by side.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Field {
    private String title;
    private String value;
    /**
     * "short" is a Java keyword, hence _short with an explicit JSON name. A Boolean, so null
     * leaves the key out under NON_EMPTY.
     */
    @JsonProperty("short")
    private Boolean _short;

    public Field() {
    }


    /**
     * _short stays null, so the field is written without it.
     */
    public Field(String title, String value) {
        this.title = title;
        this.value = value;
    }


    public String getTitle() {
        return title;
    }


    public void setTitle(String title) {
        this.title = title;
    }


    public String getValue() {
        return value;
    }


    public void setValue(String value) {
        this.value = value;
    }


    public Boolean get_short() {
        return _short;
    }


    public void set_short(Boolean _short) {
        this._short = _short;
    }
}
