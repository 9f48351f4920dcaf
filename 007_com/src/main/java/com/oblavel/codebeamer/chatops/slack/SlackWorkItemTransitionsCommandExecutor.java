/*
 * Builds a Slack message that lists the workflow transitions open to a work item's current status,
 * and handles the button or menu choice the user makes on it. createWorkItemTransitionsMessage
 * tags the attachment with the callback id "transitionMessage:<workItemId>", and executeAction
 * splits that id on ':' to get the item back, so both methods must keep that format. Each
 * transition action carries the transition id as its value, which executeAction parses and passes
 * to ChatOpsMessageSupport to change the status. Cancel rebuilds the work item details message
 * through SlackWorkItemDetailsCommandExecutor in place of this one.
 */
package com.oblavel.codebeamer.chatops.slack;

import com.oblavel.codebeamer.chatops.ChatOpsInteractiveMessageActionExecutor;
import com.oblavel.codebeamer.chatops.ChatOpsMessageSupport;
import com.oblavel.codebeamer.chatops.ChatOpsPlatform;
import com.oblavel.codebeamer.chatops.WorkItemDetailsCommandParams;
import com.oblavel.codebeamer.chatops.WorkItemDetailsMessageData;
import com.oblavel.codebeamer.chatops.slack.utils.ChatOpsIntegrationUtils;
import com.oblavel.codebeamer.chatops.slack.vo.SlackAction;
import com.oblavel.codebeamer.chatops.slack.vo.SlackAttachment;
import com.oblavel.codebeamer.chatops.slack.vo.SlackMenuOption;
import com.oblavel.codebeamer.chatops.slack.vo.SlackPayload;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.ui.view.IssueStatusStyles;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class SlackWorkItemTransitionsCommandExecutor implements ChatOpsInteractiveMessageActionExecutor<InteractiveMessageRequestData>  {

    /**
     * Callback id prefixes this executor answers to; executeAction compares the part of the
     * incoming callback id before ':' with the same literal.
     */
    private static final List<String> callbackIds = Arrays.asList("transitionMessage");

    @Autowired
    private MessageSource messageSource;

    @Autowired
    private TrackerItemDao trackerItemDao;

    @Autowired
    private ChatOpsMessageSupport chatOpsMessageSupport;
    
    @Autowired
    private IssueStatusStyles issueStatusStyles;

    @Autowired
    private SlackWorkItemDetailsCommandExecutor workItemDetailsMessageCreator;

    @Override
    public List<String> getCallBackIds() {
        return callbackIds;
    }

    @Override
    public boolean isResponsibleForChatOpsPlatform( final ChatOpsPlatform platform ) {
        return ChatOpsPlatform.SLACK.equals( platform );
    }

    /**
     * Returns a payload with only text when the id is null, no item is found or the user lacks
     * permission; otherwise it returns one attachment with the transition actions and a cancel
     * button. All texts use the current user's locale.
     */
    public SlackPayload createWorkItemTransitionsMessage( final HttpServletRequest request, final Integer workItemId ) {
        final UserDto user = ControllerUtils.getCurrentUser( request );
        final String callbackId = "transitionMessage:" + workItemId;
        final SlackPayload result = new SlackPayload();

        if ( workItemId == null ) {
            result.setText( messageSource.getMessage( "slack.commands.params.missing.workItemId", null, user.getLocale() ) );
            return result;
        }

        final TrackerItemDto workItem = trackerItemDao.findById( user, workItemId );
        if ( workItem == null ) {
            result.setText( messageSource.getMessage( "slack.commands.noWorkItemWithId", new Object[] { workItemId }, user.getLocale() ) );
            return result;
        }

        // The summary is fetched before the permission check so the no-permission message can name
        // the item.
        final String workItemName = ChatOpsIntegrationUtils.getSummaryPermissionsChecked( user, workItem, messageSource );
        if ( !ChatOpsIntegrationUtils.hasUserPermissionForTrackerItemField( user, workItem, 7, 2 ) ) {
            result.setText( messageSource.getMessage( "slack.changestatus.nopermission", new Object[] { workItemName }, user.getLocale() ) );
            return result;
        }

        final Integer trackerId = workItem.getTracker().getId();
        final NamedDto status = workItem.getStatus();
        // Stays null when the item has no status, and null is then passed on as the status to look
        // up transitions from.
        Integer workItemStatusId = null;
        if ( status != null ) {
            workItemStatusId = status.getId();
        }
        final List<WorkflowTransitionDto> stateTransitions = chatOpsMessageSupport.getWorkflowTransitions( request, trackerId, workItemStatusId );

        final SlackAttachment attachment = new SlackAttachment();

        if ( stateTransitions.isEmpty() ) {
            attachment.setText( messageSource.getMessage( "slack.changestatus.noAvailableStateTransitions", null, user.getLocale() ) );
        } else {
            attachment.setText( messageSource.getMessage( "slack.changestatus.stateTransitions", null, user.getLocale() ) );
        }

        // A blank tracker key falls back to "#", so the title reads e.g. "#-42 Login fails"
        // instead of "BUG-42 Login fails".
        final String trackerKey = StringUtils.isBlank( workItem.getTracker().getKeyName() ) ? "#" : workItem.getTracker().getKeyName();

        attachment.setTitle( ChatOpsIntegrationUtils.createCodeBeamerLink( "issue", workItemId, trackerKey + "-" + workItem.getId() + " " + workItemName ) );
        attachment.setMrkdwn_in( Arrays.asList( "text" ) );
        attachment.setFallback( messageSource.getMessage( "slack.changestatus.fallback", null, user.getLocale() ) );
        // The attachment bar takes the background colour of the item's status style.
        attachment.setColor( issueStatusStyles.getStyle( workItem, true ).backgroundColor );
        attachment.setCallback_id( callbackId );

        // Offer the transitions in a dropdown if they and the cancel button together make more than 5 actions,
        // otherwise as separate buttons
        if ( ( stateTransitions.size() + 1 ) > 5 ) {
            final SlackAction transDropdown = new SlackAction( "changeStatus", messageSource.getMessage( "slack.changestatus.fallback", null, user.getLocale() ), "select" );
            final List<SlackMenuOption> actionOptions = new ArrayList<>();
            for ( final WorkflowTransitionDto transition : stateTransitions ) {
                // A transition without a target status name is shown with the "unset" label rather
                // than an empty option.
                final String toStatusName = transition.getToStatusName() != null ? transition.getToStatusName() : messageSource.getMessage( "issue.flag.Unset.label", null, user.getLocale() );
                // The option value is the transition id as text; executeAction reads it back from
                // selected_options.
                actionOptions.add( new SlackMenuOption( toStatusName, transition.getId().toString() ) );
            }
            transDropdown.setOptions( actionOptions );
            if ( !actionOptions.isEmpty() ) {
                attachment.addAction( transDropdown );
            }
        } else {
            for ( final WorkflowTransitionDto transition : stateTransitions ) {
                final String toStatusName = transition.getToStatusName() != null ? transition.getToStatusName() : messageSource.getMessage( "issue.flag.Unset.label", null, user.getLocale() );
                final SlackAction transButton = new SlackAction( "changeStatus", toStatusName );
                // For buttons the transition id travels in the action value instead of in a menu
                // option.
                transButton.setValue( transition.getId().toString() );
                attachment.addAction( transButton );
            }
        }

        // Cancel is added in every case, after the transition actions, so it always appears last.
        final SlackAction cancelAction = new SlackAction( "cancel", messageSource.getMessage( "slack.action.cancel", null, user.getLocale() ) );
        cancelAction.setStyle( "danger" );
        attachment.addAction( cancelAction );

        if ( !attachment.getActions().isEmpty() ) {
            result.addAttachment( attachment );
        }
        return result;
    }

    /**
     * For callback id "transitionMessage:42" this yields callbackItem "transitionMessage" and
     * itemId 42; a missing or non-numeric second part leaves itemId null. Returns null when the
     * callback prefix or the action name matches neither branch.
     */
    @Override
    public ResponseEntity executeAction( final HttpServletRequest request, final UserDto user, final InteractiveMessageRequestData data ) {
        final String[] callbackParts = data.getCallbackId().split( ":" );
        final String callbackItem = callbackParts[ 0 ];
        Integer itemId = null;
        try {
            itemId = callbackParts.length > 1 ? Integer.parseInt( callbackParts[ 1 ] ) : null;
        } catch ( final NumberFormatException e ) {
        }

        // Only the first action of the request is handled.
        final SlackAction action = data.getActions().get( 0 );

        if ( "transitionMessage".equals( callbackItem ) ) {
            // Change workitem status
            if ( "changeStatus".equals( action.getName() ) ) {
                Integer transitionId = null;
                // A select menu reports its choice in selected_options, a button in its value;
                // either must hold a number, since the NumberFormatException from parseInt is not
                // caught here.
                if ( action.getSelected_options() != null && !action.getSelected_options().isEmpty() ) {
                    final SlackMenuOption selectedOption = action.getSelected_options().get( 0 );
                    transitionId = Integer.parseInt( selectedOption.getValue() );
                } else {
                    transitionId = Integer.parseInt( action.getValue() );
                }
                final SlackPayload result = new SlackPayload();
                // The reply text is whatever message changeWorkItemStatus returns for the attempt.
                result.setText( chatOpsMessageSupport.changeWorkItemStatus( request, itemId, transitionId ) );
                return new ResponseEntity( result, HttpStatus.OK );
            }
            // Cancel transition  
            else if ( "cancel".equals( action.getName() ) ) {
                // Cancel rebuilds the details view for the same item with its actions enabled, and
                // setReplace(true) marks it to take the place of the transitions message.
                final WorkItemDetailsCommandParams commandParams = new WorkItemDetailsCommandParams();
                commandParams.setWorkItemId( itemId );
                commandParams.setActionsDisabled( false );
                commandParams.setVisible( false );
                final WorkItemDetailsMessageData messageData = workItemDetailsMessageCreator.collectCommandData( request, user, commandParams );
                messageData.setReplace( true );
                return workItemDetailsMessageCreator.createResultMessage( request, user, messageData );
            }
        }

        return null;
    }

    public ChatOpsMessageSupport getChatOpsMessageSupport() {
        return chatOpsMessageSupport;
    }

    public void setChatOpsMessageSupport( final ChatOpsMessageSupport chatOpsMessageSupport ) {
        this.chatOpsMessageSupport = chatOpsMessageSupport;
    }

}
