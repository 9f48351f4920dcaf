/*
 * Renders navigation history for Slack. Each work item entry is rendered by
 * SlackWorkItemDetailsCommandExecutor, and only the attachments of those messages are collected,
 * in list order, under the history text. The same executor is also handed to the superclass.
 */
package com.oblavel.codebeamer.chatops.slack;

import com.oblavel.codebeamer.chatops.ChatOpsPlatform;
import com.oblavel.codebeamer.chatops.NavigationHistoryCommandExecutor;
import com.oblavel.codebeamer.chatops.NavigationHistoryMessageData;
import com.oblavel.codebeamer.chatops.WorkItemDetailsMessageData;
import com.oblavel.codebeamer.chatops.slack.vo.SlackAttachment;
import com.oblavel.codebeamer.chatops.slack.vo.SlackPayload;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class SlackNavigationHistoryCommandExecutor extends NavigationHistoryCommandExecutor {

    private SlackWorkItemDetailsCommandExecutor workItemDetailsMessageCreator;

    @Autowired
    public SlackNavigationHistoryCommandExecutor(SlackWorkItemDetailsCommandExecutor workItemDetailsMessageCreator) {
        super(workItemDetailsMessageCreator);
        this.workItemDetailsMessageCreator = workItemDetailsMessageCreator;
    }

    @Override
    public boolean isResponsibleForChatOpsPlatform(final ChatOpsPlatform platform) {
        return ChatOpsPlatform.SLACK.equals(platform);
    }

    @Override
    @SuppressWarnings("unchecked")
    public ResponseEntity createResultMessage(HttpServletRequest request, UserDto user, final NavigationHistoryMessageData messageData) {
        SlackPayload result = new SlackPayload();

        result.setText(messageData.getText());

        List<SlackAttachment> attachments = new ArrayList<>();

        for (WorkItemDetailsMessageData workItemDetailsMessageData : messageData.getWorkItemDetailsMessageDataList()) {
            ResponseEntity<SlackPayload> resultMessage = (ResponseEntity<SlackPayload>) workItemDetailsMessageCreator.createResultMessage(request, user, workItemDetailsMessageData);
            SlackPayload body = resultMessage.getBody();
            // The text of each item's message is dropped; only its attachments are merged.
            attachments.addAll(body.getAttachments());
        }
        result.setAttachments(attachments);
        return new ResponseEntity(result, HttpStatus.OK);
    }
}
