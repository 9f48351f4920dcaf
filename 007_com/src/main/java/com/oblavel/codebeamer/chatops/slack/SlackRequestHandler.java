/*
 * Vets every request before it reaches a chatops REST endpoint. Paths outside "/rest/chatops/" are
 * wrapped and passed on unchecked. Chatops paths must pass four checks in order: Slack enabled, a
 * matching verification token, a Slack user id linked to a local account, and, for an activated
 * account, the API permission. Each failure throws. The unlinked-account and missing-permission
 * cases first write an ephemeral JSON reply so that Slack shows the user why the request stopped.
 * On success the Slack wrapper is returned, with the local user attached when that user is
 * activated.
 */
package com.oblavel.codebeamer.chatops.slack;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.chatops.ChatOpsAccountNotConnectedException;
import com.oblavel.codebeamer.chatops.ChatOpsConstants;
import com.oblavel.codebeamer.chatops.ChatOpsIsNotEnabledException;
import com.oblavel.codebeamer.chatops.ChatOpsPlatform;
import com.oblavel.codebeamer.chatops.ChatOpsRequestValidator;
import com.oblavel.codebeamer.chatops.InvalidChatOpsRequestException;
import com.oblavel.codebeamer.chatops.slack.utils.ChatOpsIntegrationUtils;
import com.oblavel.codebeamer.chatops.slack.utils.MissingPermissionException;
import com.oblavel.codebeamer.chatops.slack.vo.SlackPayload;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserPermission;
import com.oblavel.codebeamer.security.SecurityRequestWrapper;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.context.MessageSource;

/**
 * Handles the requests coming from Slack<br/>
 * <br/>
 *
 *
 */
public class SlackRequestHandler implements ChatOpsRequestValidator {
    private static final Logger logger = Logger.getLogger(SlackRequestHandler.class);

    /**
     * Shared mapper that serialises SlackPayload replies in respond.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    @Override
    public boolean isResponsibleForChatOpsPlatform(ChatOpsPlatform platform) {
        return ChatOpsPlatform.SLACK.equals(platform);
    }

    @Override
    public SecurityRequestWrapper processRequest(HttpServletRequest request, HttpServletResponse response, UserManager userManager, MessageSource messageSource) {
        // Strips the context path, so context "/cb" with URI "/cb/rest/chatops/slack" gives
        // "/rest/chatops/slack".
        final String requestURIWithoutContextPath = request.getRequestURI().substring(request.getContextPath().length());
        if (!requestURIWithoutContextPath.startsWith("/rest/chatops/")) {
            logger.debug("The rest request is not a chatOps request!");
            // Non-chatops requests get a plain wrapper with no Slack checks and no user.
            return new SecurityRequestWrapper(request);
        }

        //When the Slack integration is configured for the current workspace, check all the requests
        if (!Config.getSlackConfig().isEnabled()) {
            logger.warn("Slack is not enabled!");
            throw new ChatOpsIsNotEnabledException("Requested a slack endpoint but slack is not enabled!");
        }

        // The wrapper parses the body or form fields once here; the token and Slack user id
        // checked below come from that parse.
        SlackRequestWrapper slackRequest = new SlackRequestWrapper(request);
        //Every slack request must contain the verification token
        if (!slackRequest.isValidToken()) {
            logger.warn("The slack request has a missing or an invalid token!");
            throw new InvalidChatOpsRequestException("The slack request has a missing or an invalid token!");
        }
        //if there is no slack account connection
        //ask the user to authorize the needed permissions
        String slackUserId = slackRequest.getSlackUserId();
        // A null result means no local account is linked to this Slack user id.
        UserDto user = userManager.findBySlackUserId(slackUserId);
        if (user == null) {
            //slack commands are always on the user's behalf
            //in order everything to work the user must complete the authorization to CB (user input required)
            SlackPayload message = new SlackPayload();
            // The reply carries an authorization link for the initial permission scopes. No user
            // locale is known yet, so the text is always English.
            String url = ChatOpsIntegrationUtils.createMissinSlackgPermissionAuthorizationUrl(ChatOpsConstants.SLACK_USER_INITIAL_PERMISSION_SCOPES);
            message.setText(messageSource.getMessage("slack.commands.account.notconnected",new Object[] {url}, new Locale("en")));
            // "ephemeral" shows the reply only to the requesting user, and replace_original false
            // keeps the message the user interacted with.
            message.setResponse_type("ephemeral");
            message.setReplace_original(Boolean.FALSE);
            // The reply is written before throwing, so Slack still receives a 200 with readable
            // text even though processing stops.
            respond(response,message);
            throw new ChatOpsAccountNotConnectedException("Slack account is not connected to the CodeBeamer account!");
        } else {
            // For a deactivated account only a warning is logged; the wrapper is returned without
            // a user and without the permission check.
            if(user.isActivated()){
                // Attaches the local account to the wrapper that is returned; the API permission
                // check just below runs on this same wrapper.
                slackRequest.setUser(user);
                //for using the API via slack the user needs the API permission
                if(!slackRequest.isUserInRole(UserPermission.api_permission.name())){
                    SlackPayload message = new SlackPayload();
                    // Unlike the unlinked case, this reply uses the user's own locale.
                    message.setText(messageSource.getMessage("slack.permissions.missing.apiPermission",null, user.getLocale()));
                    message.setResponse_type("ephemeral");
                    respond(response,message);
                    throw new MissingPermissionException(UserPermission.api_permission.name()+" is required to use Slack integration!");
                }
            }else{
                logger.warn("User "+user.getName()+" is not activated!");
            }
        }
        return slackRequest;
    }

    /**
     * Writes the payload as a 200 JSON body. An IOException is only logged, so the caller still
     * goes on to throw its own exception.
     */
    private void respond(HttpServletResponse response, SlackPayload message) {
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType("application/json");
        try {
            response.getWriter().append(mapper.writeValueAsString(message)).flush();
        } catch (IOException e) {
            logger.warn(e.getMessage(), e);
        }
    }

}
