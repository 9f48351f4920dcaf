/*
 * Jackson-bound holder of three strings; unknown properties are ignored when reading and null or
 * empty values are omitted when writing. Snake_case accessor names match the JSON keys.
 */
package com.oblavel.codebeamer.chatops.slack.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SlackDialogPayload {

    private String token;
    /**
     * Plain text, not a SlackDialog, so a SlackDialog must be serialized to a string before
     * setDialog.
     */
    private String dialog;
    private String trigger_id;

    public String getToken() {
        return token;
    }


    public void setToken(String token) {
        this.token = token;
    }


    public String getDialog() {
        return dialog;
    }


    public void setDialog(String dialog) {
        this.dialog = dialog;
    }


    public String getTrigger_id() {
        return trigger_id;
    }


    public void setTrigger_id(String trigger_id) {
        this.trigger_id = trigger_id;
    }

}
