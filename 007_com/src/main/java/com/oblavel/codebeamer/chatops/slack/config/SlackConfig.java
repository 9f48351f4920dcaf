/*
 * Holds the Slack integration switch and its workspace settings, read from and written to an
 * Apache Commons Configuration under the "slack" key. The constructor reads slack[@enabled], which
 * is false when absent, and passes the "slackWorkspaceConfig" subset to SlackWorkspaceConfig.
 */
package com.oblavel.codebeamer.chatops.slack.config;

import com.oblavel.codebeamer.chatops.ChatOpsConfig;
import com.oblavel.codebeamer.chatops.ChatOpsPlatform;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

public class SlackConfig implements ChatOpsConfig {

    private boolean enabled;

    private SlackWorkspaceConfig workspaceConfig;

    /**
     * Leaves workspaceConfig null; it must be set before saveConfig, which calls it directly.
     */
    public SlackConfig() {
    }

    public SlackConfig( final Configuration config ) {
        final Configuration slackTag = config.subset( "slack" );
        this.enabled = slackTag.getBoolean( "[@enabled]", false );
        workspaceConfig = new SlackWorkspaceConfig( slackTag.subset( "slackWorkspaceConfig" ) );
    }

    @Override
    public ChatOpsPlatform getPlatformType() {
        return ChatOpsPlatform.SLACK;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled( final boolean enabled ) {
        this.enabled = enabled;
    }

    public void saveConfig( final Configuration config ) {
        // The whole slack subtree is cleared first, so any key not rewritten below is removed from
        // the configuration.
        config.clearProperty( "slack" );

        config.setProperty( "slack[@enabled]", isEnabled() );

        // Passes the root configuration, since the workspace settings are written with their full
        // "slack.slackWorkspaceConfig" paths.
        getWorkspaceConfig().saveConfig( config );
    }

    public SlackWorkspaceConfig getWorkspaceConfig() {
        return workspaceConfig;
    }

    public void setWorkspaceConfig( SlackWorkspaceConfig workspaceConfig ) {
        this.workspaceConfig = workspaceConfig;
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString( this );
    }

}
