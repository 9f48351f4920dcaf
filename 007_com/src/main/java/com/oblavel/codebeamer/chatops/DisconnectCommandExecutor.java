/*
 * Handles the disconnect chat command by clearing the user's stored Slack user id and Slack token
 * settings and replying with a localized success text. executeCommand skips parameter parsing and
 * passes null parameters to collectCommandData, which clears the settings as a side effect and
 * then builds the text. The result is handed to createResultMessage for rendering.
 */
package com.oblavel.codebeamer.chatops;

import static com.oblavel.codebeamer.chatops.ChatOpsMessageCreatorRegularExpressions.disconnectCommandPattern;

import com.oblavel.codebeamer.controller.usersettings.UserSetting;
import com.oblavel.codebeamer.controller.usersettings.UserSettingSupport;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.http.ResponseEntity;

/**
 * Default implementation for the `disconnect` command.
 */
public abstract class DisconnectCommandExecutor implements ChatOpsCommandExecutor<SimpleTextAwareMessageData, Object> {
	
	@Autowired
	private MessageSource messageSource;
	@Autowired
	private UserSettingSupport userSettingSupport;

	@Override
	public Pattern getRegex() {
		return disconnectCommandPattern;
	}

	@Override
	public ResponseEntity executeCommand(HttpServletRequest request, UserDto user, SlashCommandRequestData command) {
		// The command takes no arguments, so parseParameters is not called and null is passed as
		// the params, which collectCommandData ignores.
		SimpleTextAwareMessageData messageData = collectCommandData(request, user, null);
		return createResultMessage(request, user, messageData);
	}

	@Override
	public Object parseParameters(HttpServletRequest request, UserDto user, SlashCommandRequestData command) {
		return null;
	}

	@Override
	public SimpleTextAwareMessageData collectCommandData(HttpServletRequest request, UserDto user, Object commandParams) {
		SimpleTextAwareMessageData messageData = new SimpleTextAwareMessageData();
		// Clearing is done here rather than in executeCommand, so any caller of collectCommandData
		// disconnects the user and does not just build the text.
		userSettingSupport.clearUserSetting(user, UserSetting.SLACK_USER_ID);
		userSettingSupport.clearUserSetting(user, UserSetting.SLACK_USER_TOKEN);
		// The message uses the user's stored locale, not the request locale.
		messageData.setText(messageSource.getMessage("slack.disconnect.success", null, user.getLocale()));
		return messageData;


	}

	
}
