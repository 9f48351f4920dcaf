/*
 * Formats the help command reply for Slack as an ephemeral message. The map's title becomes the
 * message text. Every other entry except the hint becomes a backtick-quoted command line in one
 * green attachment, and the hint is appended last.
 */
package com.oblavel.codebeamer.chatops.slack;

import com.oblavel.codebeamer.chatops.ChatOpsPlatform;
import com.oblavel.codebeamer.chatops.HelpCommandExecutor;
import com.oblavel.codebeamer.chatops.slack.vo.SlackAttachment;
import com.oblavel.codebeamer.chatops.slack.vo.SlackPayload;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class SlackHelpCommandExecutor extends HelpCommandExecutor {

	@Override
	public boolean isResponsibleForChatOpsPlatform(ChatOpsPlatform platform) {
		return ChatOpsPlatform.SLACK.equals(platform);
	}

	/**
	 * Lists every map entry as "`key` - value" lines. The "title" and "hint" entries are skipped
	 * by the loop.
	 */
	@Override
	public ResponseEntity createResultMessage(HttpServletRequest request, UserDto user, Map<String, String> messageData) {
		SlackPayload payload = new SlackPayload();
		// Ephemeral replies are shown only to the user who ran the command.
		payload.setResponse_type("ephemeral");
		String title = messageData.get("title");
		payload.setText(title);
		SlackAttachment attachment = new SlackAttachment();
		// "good" is Slack's preset green attachment colour.
		attachment.setColor("good");
		StringBuilder helpBuilder = new StringBuilder();
		// Lines appear in the map's iteration order, so the order of commands depends on the map
		// implementation passed in.
		for (Map.Entry<String, String> entry : messageData.entrySet()) {
			if ("title".equals(entry.getKey()) || "hint".equals(entry.getKey())) {
				continue;
			}
			helpBuilder.append("`").append(entry.getKey()).append("` - ").append(entry.getValue()).append("\n");
		}
		// The hint follows the final newline with no separator of its own. If the map has no hint,
		// StringBuilder appends the text "null".
		helpBuilder.append(messageData.get("hint"));
		attachment.setText(helpBuilder.toString());
		payload.setAttachments(Collections.singletonList(attachment));

		return new ResponseEntity(payload, HttpStatus.OK);
	}
}
