/*
 * Handles the change-status chat command. executeCommand runs parseParameters, collectCommandData
 * and the subclass's createResultMessage in that order on every call. Parsing reads a target
 * status name and a work item id from named regex groups. Collection reports a missing id or an
 * unknown item, and flags a missing status together with the id. Otherwise it looks for a workflow
 * transition from the item's current status whose target name matches. The first match is executed
 * through ChatOpsMessageSupport and its result text becomes the reply; when nothing matches, the
 * reply is a no-transition message.
 */
package com.oblavel.codebeamer.chatops;

import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.http.ResponseEntity;

public abstract class ChangeWorkItemStatusCommandExecutor
implements ChatOpsCommandExecutor<
ChangeWorkItemStatusMessageData, ChangeWorkItemStatusCommandParams> {

    @Autowired
    private MessageSource messageSource;

    @Autowired
    private TrackerItemDao trackerItemDao;

    @Autowired
    private ChatOpsMessageSupport chatOpsMessageSupport;

    @Override
    public Pattern getRegex() {
        return ChatOpsMessageCreatorRegularExpressions.changeWorkItemStatusCommandPattern;
    }

    @Override
    public ResponseEntity executeCommand(
        HttpServletRequest request,
        UserDto user,
        SlashCommandRequestData command) {
        ChangeWorkItemStatusCommandParams parsedParams =
                parseParameters(request, user, command);
        ChangeWorkItemStatusMessageData messageData =
                collectCommandData(request, user, parsedParams);
        return createResultMessage(request, user, messageData);
    }

    @Override
    public ChangeWorkItemStatusCommandParams parseParameters(
        HttpServletRequest request,
        UserDto user,
        SlashCommandRequestData command) {
        ChangeWorkItemStatusCommandParams commandParams =
                new ChangeWorkItemStatusCommandParams();

        Matcher matcher = ChatOpsMessageCreatorRegularExpressions.changeWorkItemStatusCommandPattern.matcher(command.getText());
        // find() must run before the named groups can be read. The processor selected this
        // executor only after the same pattern matched this text.
        matcher.find();

        String toStatus = matcher.group("TRANS");
        String rawWorkItemId = matcher.group("URLID");

        // The URL form of the id wins; the plain ID group is used only when URLID is blank.
        if (StringUtils.isBlank(rawWorkItemId)) {
            rawWorkItemId = matcher.group("ID");
        }

        commandParams.setToStatus(toStatus);
        if (StringUtils.isNotBlank(rawWorkItemId)) {
            // A value outside the int range makes parseInt throw NumberFormatException, and
            // nothing here catches it.
            Integer workItemId = Integer.parseInt(rawWorkItemId);
            commandParams.setWorkItemId(workItemId);
        }

        return commandParams;
    }

    @Override
    public ChangeWorkItemStatusMessageData collectCommandData(
        HttpServletRequest request,
        UserDto user,
        ChangeWorkItemStatusCommandParams commandParams) {
        ChangeWorkItemStatusMessageData messageData = new ChangeWorkItemStatusMessageData();

        // When both the id and the status are missing, the user gets a combined message. A status
        // given without an id gets only the missing-id message.
        if (commandParams.getWorkItemId() == null) {
            if (StringUtils.isBlank(commandParams.getToStatus())) {
                messageData.setText(
                    messageSource.getMessage(
                        "slack.commands.params.missing.workItemIdAndStatus",
                        null,
                        user.getLocale()));
                return messageData;
            }
            messageData.setText(
                messageSource.getMessage(
                    "slack.commands.params.missing.workItemId",
                    null,
                    user.getLocale()));
            return messageData;
        }

        TrackerItemDto workItem = trackerItemDao.findById(user, commandParams.getWorkItemId());
        if (workItem == null) {
            messageData.setText(
                messageSource.getMessage(
                    "slack.commands.noWorkItemWithId",
                    new Object[] {commandParams.getWorkItemId()},
                    user.getLocale()));
            return messageData;
        }

        // A blank status is not treated as an error. It sets missingToStatus and the id, leaves
        // the text unset, and leaves the reply to createResultMessage.
        if (StringUtils.isBlank(commandParams.getToStatus())) {
            messageData.setMissingToStatus(true);
            messageData.setWorkItemId(commandParams.getWorkItemId());
            return messageData;
        }

        TrackerItemDto workItemWithNewStatus = workItem.clone();
        Integer trackerId = workItem.getTracker().getId();

        NamedDto status = workItem.getStatus();
        // An item with no status passes null as the current status id to the transition lookup.
        Integer workItemStatusId = null;
        if (status != null) {
            workItemStatusId = status.getId();
        }
        List<WorkflowTransitionDto> stateTransitions =
                chatOpsMessageSupport.getWorkflowTransitions(
                    request, trackerId, workItemStatusId);
        // Target names are compared case-insensitively, so "resolved" matches a transition to
        // "Resolved". The first matching transition in the list wins and ends the method.
        for (WorkflowTransitionDto transition : stateTransitions) {
            if (transition.getToStatus().getName().equalsIgnoreCase(commandParams.getToStatus())) {
                workItemWithNewStatus.setStatus(transition.getToStatus());
                // The transition is executed by its id on the work item, and ChatOpsMessageSupport
                // returns the text to show.
                String resultMessage =
                        chatOpsMessageSupport.changeWorkItemStatus(
                            request, commandParams.getWorkItemId(), transition.getId());
                messageData.setText(resultMessage);
                return messageData;
            }
        }

        // The message arguments are the current status name (null when the item has no status) and
        // the requested status name as typed.
        messageData.setText(
            messageSource.getMessage(
                "slack.changestatus.notransition",
                new Object[] {status != null ? status.getName() : null, commandParams.getToStatus()},
                user.getLocale()));
        return messageData;
    }

}
