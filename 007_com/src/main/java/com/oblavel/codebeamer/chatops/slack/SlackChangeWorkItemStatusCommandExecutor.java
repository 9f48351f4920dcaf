/*
 * Builds the Slack reply after a work item status change. The reply is normally a plain text
 * payload, but it becomes the item's list of available transitions when no target status was
 * given.
 */
package com.oblavel.codebeamer.chatops.slack;

import com.oblavel.codebeamer.chatops.ChangeWorkItemStatusCommandExecutor;
import com.oblavel.codebeamer.chatops.ChangeWorkItemStatusMessageData;
import com.oblavel.codebeamer.chatops.ChatOpsPlatform;
import com.oblavel.codebeamer.chatops.slack.vo.SlackPayload;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class SlackChangeWorkItemStatusCommandExecutor extends ChangeWorkItemStatusCommandExecutor {

    /**
     * Used only to build the transitions message for the work item when the target status is
     * missing.
     */
    @Autowired
    private SlackWorkItemTransitionsCommandExecutor slackWorkItemTransitionsMessageCreator;

    @Override
    public boolean isResponsibleForChatOpsPlatform(ChatOpsPlatform platform) {
        return ChatOpsPlatform.SLACK.equals(platform);
    }

    @Override
    public ResponseEntity createResultMessage(HttpServletRequest request, UserDto user, ChangeWorkItemStatusMessageData messageData) {
        SlackPayload result = new SlackPayload();
        result.setText(messageData.getText());
        // In that case the text set above is discarded and replaced by the transitions message for
        // the item id, still returned with status 200.
        if (messageData.isMissingToStatus()) {
            result = slackWorkItemTransitionsMessageCreator.createWorkItemTransitionsMessage(request, messageData.getWorkItemId());
        }
        return new ResponseEntity(result, HttpStatus.OK);
    }

}
