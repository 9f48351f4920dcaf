/*
 * Flat, mutable copy of Slack settings: one flag taken from a SlackConfig itself and the rest read
 * from its workspace config, each exposed by a plain getter and setter. It can be built empty and
 * filled through setters, or filled in one step from a SlackConfig. It keeps no reference back to
 * the SlackConfig, so later changes to that config are not seen here, and setters here do not
 * change it.
 */
package com.oblavel.codebeamer.chatops.slack.vo;

import com.oblavel.codebeamer.chatops.slack.config.SlackConfig;

public class SlackConfigurationModel {

    /**
     * Read from the SlackConfig itself, unlike the other fields, which come from its workspace
     * config.
     */
    private boolean enabled;
    
    private String teamId;
    private String verificationToken;
    private String slackWorkspaceUrl;
    private String slackWorkspaceName;
    private String clientId;
    private String clientSecret;
    private String botOauthToken;
    
    private boolean notificationsEnabled;

    public boolean isEnabled() {
        return enabled;
    }


    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Leaves every String null and both flags false, for callers that fill the model through
     * setters.
     */
    public SlackConfigurationModel() {
    }

    /**
     * Needs a non-null slackConfig whose getWorkspaceConfig returns non-null, since every field
     * but enabled dereferences it directly; getWorkspaceConfig is called again for each field
     * rather than once.
     */
    public SlackConfigurationModel(SlackConfig slackConfig) {
        this.enabled = slackConfig.isEnabled();
        this.teamId = slackConfig.getWorkspaceConfig().getTeamId();
        this.verificationToken = slackConfig.getWorkspaceConfig().getVerificationToken();
        this.slackWorkspaceUrl = slackConfig.getWorkspaceConfig().getSlackWorkspaceUrl();
        this.slackWorkspaceName = slackConfig.getWorkspaceConfig().getSlackWorkspaceName();
        this.clientId = slackConfig.getWorkspaceConfig().getClientId();
        this.clientSecret = slackConfig.getWorkspaceConfig().getClientSecret();
        this.botOauthToken = slackConfig.getWorkspaceConfig().getBotOauthToken();
        this.notificationsEnabled = slackConfig.getWorkspaceConfig().isNotificationsEnabled();
    }


    public String getTeamId() {
        return teamId;
    }


    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }


    public String getVerificationToken() {
        return verificationToken;
    }


    public void setVerificationToken(String verificationToken) {
        this.verificationToken = verificationToken;
    }


    public String getSlackWorkspaceUrl() {
        return slackWorkspaceUrl;
    }


    public void setSlackWorkspaceUrl(String slackWorkspaceUrl) {
        this.slackWorkspaceUrl = slackWorkspaceUrl;
    }


    public String getSlackWorkspaceName() {
        return slackWorkspaceName;
    }


    public void setSlackWorkspaceName(String slackWorkspaceName) {
        this.slackWorkspaceName = slackWorkspaceName;
    }


    public String getClientId() {
        return clientId;
    }


    public void setClientId(String clientId) {
        this.clientId = clientId;
    }


    public String getClientSecret() {
        return clientSecret;
    }


    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }


    public String getBotOauthToken() {
        return botOauthToken;
    }
  
    
    public void setBotOauthToken(String botOauthToken) {
        this.botOauthToken = botOauthToken;
    }


    public boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }

    
    public void setNotificationsEnabled(boolean notificationsEnabled) {
        this.notificationsEnabled = notificationsEnabled;
    }
}
