/*
 * Holds the settings of one Slack workspace: seven strings (team id, verification token, workspace
 * URL and name, client id and secret, bot token) and a notifications flag. The constructor reads
 * them as attributes of the configuration subset it is given, so keys such as "[@teamId]" are
 * relative to that element. saveConfig instead writes full paths from the configuration root, e.g.
 * "slack.slackWorkspaceConfig[@teamId]", so it must receive the root configuration and not the
 * subset. SlackConfig uses it this way for both reading and saving.
 */
package com.oblavel.codebeamer.chatops.slack.config;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

import org.apache.commons.configuration2.Configuration;

public class SlackWorkspaceConfig implements BaseDto {

    private String teamId;
    private String verificationToken;
    private String slackWorkspaceUrl;
    private String slackWorkspaceName;
    private String clientId;
    private String clientSecret;
    private String botOauthToken;
    private boolean notificationsEnabled;

    public SlackWorkspaceConfig() {
    }

    /**
     * Expects the slackWorkspaceConfig element itself as argument; string attributes that are
     * absent are read as null.
     */
    public SlackWorkspaceConfig( final Configuration slackWorkspaceConfigTag ) {
        teamId = slackWorkspaceConfigTag.getString( "[@teamId]" );
        verificationToken = slackWorkspaceConfigTag.getString( "[@verificationToken]" );
        slackWorkspaceUrl = slackWorkspaceConfigTag.getString( "[@slackWorkspaceUrl]" );
        slackWorkspaceName = slackWorkspaceConfigTag.getString( "[@slackWorkspaceName]" );
        clientId = slackWorkspaceConfigTag.getString( "[@clientId]" );
        clientSecret = slackWorkspaceConfigTag.getString( "[@clientSecret]" );
        botOauthToken = slackWorkspaceConfigTag.getString( "[@botOauthToken]" );
        // Only the flag has a default: it is false when the attribute is missing.
        this.notificationsEnabled = slackWorkspaceConfigTag.getBoolean( "[@notificationsEnabled]", false );
    }

    /**
     * Keys are absolute from the root, and all eight values are written every time, including
     * those that are still null or false.
     */
    public void saveConfig( Configuration config ) {
        config.setProperty( "slack.slackWorkspaceConfig[@teamId]", getTeamId() );
        config.setProperty( "slack.slackWorkspaceConfig[@verificationToken]", getVerificationToken() );
        config.setProperty( "slack.slackWorkspaceConfig[@slackWorkspaceUrl]", getSlackWorkspaceUrl() );
        config.setProperty( "slack.slackWorkspaceConfig[@slackWorkspaceName]", getSlackWorkspaceName() );
        config.setProperty( "slack.slackWorkspaceConfig[@clientId]", getClientId() );
        config.setProperty( "slack.slackWorkspaceConfig[@clientSecret]", getClientSecret() );
        config.setProperty( "slack.slackWorkspaceConfig[@botOauthToken]", getBotOauthToken() );
        config.setProperty( "slack.slackWorkspaceConfig[@notificationsEnabled]", isNotificationsEnabled() );
    }

    public String getTeamId() {
        return teamId;
    }

    public void setTeamId( String teamId ) {
        this.teamId = teamId;
    }

    public String getVerificationToken() {
        return verificationToken;
    }

    public void setVerificationToken( String verificationToken ) {
        this.verificationToken = verificationToken;
    }

    public String getSlackWorkspaceUrl() {
        return slackWorkspaceUrl;
    }

    public void setSlackWorkspaceUrl( String slackWorkspaceUrl ) {
        this.slackWorkspaceUrl = slackWorkspaceUrl;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId( String clientId ) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret( String clientSecret ) {
        this.clientSecret = clientSecret;
    }

    public String getBotOauthToken() {
        return botOauthToken;
    }

    public void setBotOauthToken( String botOauthToken ) {
        this.botOauthToken = botOauthToken;
    }

    public boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }

    public void setNotificationsEnabled( boolean notificationsEnabled ) {
        this.notificationsEnabled = notificationsEnabled;
    }

    public String getSlackWorkspaceName() {
        return slackWorkspaceName;
    }

    public void setSlackWorkspaceName( String slackWorkspaceName ) {
        this.slackWorkspaceName = slackWorkspaceName;
    }

}
