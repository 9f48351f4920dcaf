package com.oblavel.codebeamer.chatops.slack.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * Field names use snake_case so the JSON keys match without annotations; empty fields are omitted
 * on output.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SlackDialog {

    /**
     * A string identifier for this specific dialog.
     */
    private String callback_id;
    /**
     * A string that will be displayed as the header of the dialog.
     */
    private String title;
    /**
     * Defines the text of the submit button of the dialog.
     */
    private String submit_label;
    /**
     * An array of elements, or fields.
     */
    private List<SlackDialogElement> elements;

    public String getCallback_id() {
        return callback_id;
    }


    public void setCallback_id(String callback_id) {
        this.callback_id = callback_id;
    }


    public String getTitle() {
        return title;
    }


    public void setTitle(String title) {
        this.title = title;
    }


    public String getSubmit_label() {
        return submit_label;
    }


    public void setSubmit_label(String submit_label) {
        this.submit_label = submit_label;
    }


    public List<SlackDialogElement> getElements() {
        return elements;
    }


    public void setElements(List<SlackDialogElement> elements) {
        this.elements = elements;
    }

}
