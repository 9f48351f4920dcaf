/*
 * Jackson-bound holder for a response with an ok flag, an error string and a nested SlackBot;
 * unknown JSON properties are skipped on reading, and null or empty values are left out on
 * writing.
 */
package com.oblavel.codebeamer.chatops.slack.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SlackBotInfo {

    private boolean ok;
    private String error;
    private SlackBot bot;

    public boolean isOk() {
        return ok;
    }


    public void setOk(boolean ok) {
        this.ok = ok;
    }


    public SlackBot getBot() {
        return bot;
    }


    public void setBot(SlackBot bot) {
        this.bot = bot;
    }


    public String getError() {
        return error;
    }


    public void setError(String error) {
        this.error = error;
    }
    
}
