/*
 * Spring Validator for the Slack settings form model. When a bot token is entered, it first asks
 * the Slack API for the team that token belongs to: a null answer marks the token invalid, and a
 * team id other than the one entered marks the token as belonging to another team. An invalid-auth
 * error is recorded on botOauthToken and then rethrown, and every other exception also propagates,
 * so the required-field checks run only when the call succeeds or is skipped for a blank token.
 * Seven fields are then checked for blank values.
 */
package com.oblavel.codebeamer.chatops.slack.config;

import com.oblavel.codebeamer.chatops.slack.SlackRestApi;
import com.oblavel.codebeamer.chatops.slack.utils.MissingSlackPermissionScopeException;
import com.oblavel.codebeamer.chatops.slack.utils.SlackInvalidAuthException;
import com.oblavel.codebeamer.chatops.slack.vo.SlackConfigurationModel;
import com.oblavel.codebeamer.chatops.slack.vo.SlackTeamInfoResponse;
import com.oblavel.codebeamer.chatops.slack.vo.Team;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

public class SlackConfigValidator implements Validator {

    @Autowired
    private SlackRestApi slackRestApi;

    @Override
    public boolean supports( final Class<?> clazz ) {
        return SlackConfigurationModel.class.isAssignableFrom( clazz );
    }

    @Override
    public void validate( final Object target, final Errors errors ) {
        final SlackConfigurationModel config = ( SlackConfigurationModel ) target;

        // A blank token skips the API call; the required check at the end then reports it.
        if ( StringUtils.isNotBlank( config.getBotOauthToken() ) ) {
            try {
                final SlackTeamInfoResponse teamInfo = slackRestApi.getTeamInfo( config.getBotOauthToken() );
                if ( teamInfo != null ) {
                    final Team team = teamInfo.getTeam();
                    // Example: a token whose team is "T1" with "T2" entered as team id is rejected
                    // as changed; a blank team id skips this comparison and is caught by the
                    // required check below.
                    if ( StringUtils.isNotBlank( config.getTeamId() ) && ( !team.getId().equals( config.getTeamId() ) ) ) {
                        errors.rejectValue( "botOauthToken", "sysadmin.slackIntegration.botTokenChanged" );
                    }
                } else {
                    errors.rejectValue( "botOauthToken", "sysadmin.slackIntegration.invalidBotToken" );
                }
            } catch ( final SlackInvalidAuthException ex ) {
                errors.rejectValue( "botOauthToken", "sysadmin.slackIntegration.invalidBotToken" );
                throw ex;
            } catch ( final MissingSlackPermissionScopeException ex ) {
                throw ex;
            } catch ( final Exception e ) {
                throw e;
            }
        }

        // Each check adds "errors.required" with the field's label as message argument when the
        // value is null, empty or only whitespace.
        ValidationUtils.rejectIfEmptyOrWhitespace( errors, "teamId", "errors.required", new Object[] { "Team ID" } );
        ValidationUtils.rejectIfEmptyOrWhitespace( errors, "verificationToken", "errors.required", new Object[] { "Verification token" } );
        ValidationUtils.rejectIfEmptyOrWhitespace( errors, "slackWorkspaceUrl", "errors.required", new Object[] { "Team URL" } );
        ValidationUtils.rejectIfEmptyOrWhitespace( errors, "slackWorkspaceName", "errors.required", new Object[] { "Team name" } );
        ValidationUtils.rejectIfEmptyOrWhitespace( errors, "clientId", "errors.required", new Object[] { "Client ID" } );
        ValidationUtils.rejectIfEmptyOrWhitespace( errors, "clientSecret", "errors.required", new Object[] { "Client Secret" } );
        ValidationUtils.rejectIfEmptyOrWhitespace( errors, "botOauthToken", "errors.required", new Object[] { "Bot oAuth token" } );
    }

}
