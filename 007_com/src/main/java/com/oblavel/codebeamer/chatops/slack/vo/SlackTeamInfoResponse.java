package com.oblavel.codebeamer.chatops.slack.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Response holder of the team info call; needed names the missing scope.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SlackTeamInfoResponse {
    /**
     * A primitive, so a response without an ok key reads as false.
     */
    private boolean ok;
    private String error;
    /**
     * Filled only when the response carries the key. Otherwise it stays null and is not written
     * again under NON_EMPTY.
     */
    private String needed;
    private Team team;

    public boolean isOk() {
        return ok;
    }


    public void setOk(boolean ok) {
        this.ok = ok;
    }


    public String getError() {
        return error;
    }


    public void setError(String error) {
        this.error = error;
    }


    public String getNeeded() {
        return needed;
    }


    public void setNeeded(String needed) {
        this.needed = needed;
    }


    public Team getTeam() {
        return team;
    }


    public void setTeam(Team team) {
        this.team = team;
    }
}
