package com.oblavel.codebeamer.chatops.slack.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The parts of a Slack request needed to verify it: the token, the user and team (nested or flat) and the response URL.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SlackVerifiableRequest {
    private String token;
    /**
     * The user and team arrive either as nested objects or as flat user_id and team_id. Both
     * shapes bind here and the unused pair stays null, so readers must check both.
     */
    private User user;
    private String user_id;
    private Team team;
    private String team_id;
    private String response_url;

    public String getToken() {
        return token;
    }


    public void setToken(String token) {
        this.token = token;
    }


    public User getUser() {
        return user;
    }


    public void setUser(User user) {
        this.user = user;
    }


    public String getUser_id() {
        return user_id;
    }


    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }


    public Team getTeam() {
        return team;
    }


    public void setTeam(Team team) {
        this.team = team;
    }


    public String getTeam_id() {
        return team_id;
    }


    public void setTeam_id(String team_id) {
        this.team_id = team_id;
    }


    public String getResponse_url() {
        return response_url;
    }


    public void setResponse_url(String response_url) {
        this.response_url = response_url;
    }
}
