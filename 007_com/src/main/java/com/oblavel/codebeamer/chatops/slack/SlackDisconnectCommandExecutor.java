/*
 * Slack variant of the disconnect command: it claims the Slack platform and wraps the text already
 * prepared in the message data into a plain Slack payload, which it returns with HTTP 200.
 */
package com.oblavel.codebeamer.chatops.slack;

import com.oblavel.codebeamer.chatops.ChatOpsPlatform;
import com.oblavel.codebeamer.chatops.DisconnectCommandExecutor;
import com.oblavel.codebeamer.chatops.SimpleTextAwareMessageData;
import com.oblavel.codebeamer.chatops.slack.vo.SlackPayload;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class SlackDisconnectCommandExecutor extends DisconnectCommandExecutor {

    @Override
    public boolean isResponsibleForChatOpsPlatform(ChatOpsPlatform platform) {
        return ChatOpsPlatform.SLACK.equals(platform);
    }

    @Override
    public ResponseEntity createResultMessage(HttpServletRequest request, UserDto user, SimpleTextAwareMessageData messageData) {
        // No response type is set here, so the payload carries only the text prepared by the
        // shared disconnect logic.
        SlackPayload result = new SlackPayload();
        result.setText(messageData.getText());
        return new ResponseEntity(result, HttpStatus.OK);
    }
}
