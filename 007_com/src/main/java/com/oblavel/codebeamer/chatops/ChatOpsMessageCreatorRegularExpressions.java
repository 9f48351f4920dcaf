/*
 * Holds precompiled command patterns. Work-item commands accept either an /issue/<n> URL (group
 * URLID) or a bare number (group ID) before the keyword, and capture their arguments in named
 * groups such as LIMIT, COMMENT, USERIDS and TRANS.
 */
package com.oblavel.codebeamer.chatops;

import java.util.regex.Pattern;

public class ChatOpsMessageCreatorRegularExpressions {
	public static final Pattern workItemDetailsCommandPattern = Pattern.compile("(\\/issue\\/(?<URLID>\\d+)[^\\s]*|^(?<ID>\\d+)|details)(?<KEY>\\s+details)?$");
	/**
	 * For example, '1234 comments 5' yields ID 1234 and LIMIT 5. The number is optional, so
	 * 'comments' alone also matches.
	 */
	public static final Pattern showCommentsCommandPattern = Pattern.compile("(\\/issue\\/(?<URLID>\\d+)[^\\s]*|(?<ID>\\d+){0,1})\\s*comments(\\s+(?<LIMIT>\\d+)){0,1}$");
	public static final Pattern addCommentCommandPattern =  Pattern.compile("(\\/issue\\/(?<URLID>\\d+)[^\\s]*|(?<ID>\\d+){0,1})\\s{0,1}add\\scomment(\\s+(?<COMMENT>.+)){0,1}$");
	public static final Pattern findWorkItemCommandPattern =  Pattern.compile("search(\\s+(?<PATTERN>.+)){0,1}$");
	public static final Pattern workItemAssignToMemberCommandPattern =  Pattern.compile("(\\/issue\\/(?<URLID>\\d+)[^\\s]*|(?<ID>\\d+){0,1})\\s{0,1}assign(\\s+(?<USERIDS>.+)){0,1}$");
	public static final Pattern changeWorkItemStatusCommandPattern =  Pattern.compile("(\\/issue\\/(?<URLID>\\d+)[^\\s]*|(?<ID>\\d+){0,1})\\s{0,1}transition(\\s+(?<TRANS>.+)){0,1}$");
	public static final Pattern workItemHistoryCommandPattern =  Pattern.compile("recent(\\s+(?<LIMIT>\\d+)){0,1}$");
	public static final Pattern disconnectCommandPattern =  Pattern.compile("disconnect");
	public static final Pattern helpCommandPattern =  Pattern.compile("(^$|help)");

	/**
	 * .* can always match the empty string, so the negative lookahead fails at every position,
	 * including on empty input.
	 */
	public static final Pattern noMatchingPattern = Pattern.compile("(?!.*)");//Cannot be matched by anything
}
