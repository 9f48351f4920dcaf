/*
 * Builds the help reply as a map from command syntax to localized description, plus separate
 * "title" and "hint" entries. executeCommand passes the raw command straight to
 * collectCommandData, so the parseParameters override, which returns null, is not used on that
 * path. createResultMessage is redeclared abstract, so a concrete subclass decides how the map is
 * rendered. All texts use the user's locale.
 */
package com.oblavel.codebeamer.chatops;

import static com.oblavel.codebeamer.chatops.ChatOpsMessageCreatorRegularExpressions.helpCommandPattern;

import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.http.ResponseEntity;

public abstract class HelpCommandExecutor implements ChatOpsCommandExecutor<Map<String, String>, SlashCommandRequestData> {

	@Autowired
	private MessageSource messageSource;

	@Override
	public Pattern getRegex() {
		return helpCommandPattern;
	}

	@Override
	public ResponseEntity executeCommand(HttpServletRequest request, UserDto user, SlashCommandRequestData command) {
		// The command itself goes in as the params argument, and collectCommandData does not read
		// it.
		Map<String, String> messageData = collectCommandData(request, user, command);
		return createResultMessage(request, user, messageData);
	}

	@Override
	public SlashCommandRequestData parseParameters(HttpServletRequest request, UserDto user, SlashCommandRequestData command) {
		return null;
	}

	@Override
	public Map<String, String> collectCommandData(HttpServletRequest request, UserDto user, SlashCommandRequestData commandParams) {
		// A HashMap keeps no insertion order, so a renderer cannot rely on the order of these
		// puts. "title" and "hint" are not command syntaxes and have to be told apart from the
		// command entries by key.
		Map<String, String> helpTexts = new HashMap<>();
		helpTexts.put("title", messageSource.getMessage("slack.help.commands.title", null, user.getLocale()));
		// Each key is the literal syntax shown to the user, so a changed command needs both its
		// key here and its message code updated.
		helpTexts.put("/cb [ID] details", messageSource.getMessage("slack.help.commands.details", null, user.getLocale()));
		helpTexts.put("/cb [ID] comments [limit]", messageSource.getMessage("slack.help.commands.comments", null, user.getLocale()));
		helpTexts.put("/cb recent [limit]", messageSource.getMessage("slack.help.commands.recent", null, user.getLocale()));
		helpTexts.put("/cb [ID] add comment comment message", messageSource.getMessage("slack.help.commands.addComment", null, user.getLocale()));
		helpTexts.put("/cb search PATTERN", messageSource.getMessage("slack.help.commands.search", null, user.getLocale()));
		helpTexts.put("/cb [ID] assign @user1 @user2...", messageSource.getMessage("slack.help.commands.assignUser", null, user.getLocale()));
		helpTexts.put("/cb [ID] transition STATUS NAME", messageSource.getMessage("slack.help.commands.transition", null, user.getLocale()));
		helpTexts.put("/cb disconnect", messageSource.getMessage("slack.help.commands.disconnect", null, user.getLocale()));
		helpTexts.put("/cb help", messageSource.getMessage("slack.help.commands.help", null, user.getLocale()));
		helpTexts.put("hint", messageSource.getMessage("slack.help.commands.hint", null, user.getLocale()));


		return helpTexts;
	}

	/**
	 * Redeclared abstract to fix the map type that a subclass must render.
	 */
	@Override
	public abstract ResponseEntity createResultMessage(HttpServletRequest request, UserDto user, Map<String, String> messageData);
}
