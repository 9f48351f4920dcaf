/*
 * Gathers the fixed strings and numbers that the chat-ops code shares: callback ids for
 * interactive messages and notifications, dialog field and action names, Codebeamer URL segments,
 * Slack message keywords and error codes, size limits and the initial permission scopes. Nothing
 * here runs logic, so each value matters only where other code compares or sends it. No callback
 * value contains a colon. This matters because the processor in this package keeps only the text
 * before the first colon of an incoming callback id.
 */
package com.oblavel.codebeamer.chatops;

import java.util.Arrays;
import java.util.List;

public class ChatOpsConstants {
	//
	//Interactive message callbacks
	//
	public static final String CALLBACK_ADD_COMMENT_DIALOG = "add_comment_dialog";
	/**
	 * Dialog callbacks use snake_case values, while the message callbacks below use camelCase.
	 * Whatever an executor lists in getCallBackIds is compared by exact, case-sensitive string
	 * equality, so the spelling must match character for character.
	 */
	public static final String CALLBACK_CREATE_CHANNEL_DIALOG = "create_channel_dialog";

	/**
	 * These are callback ids of interactive messages. The processor drops any suffix after a colon
	 * before matching, so an incoming 'assignMessage:42' still selects the executor that lists
	 * assignMessage.
	 */
	public static final String CALLBACK_WORKITEM_DETAILS_MESSAGE = "workItemMessage";
	public static final String CALLBACK_ASSIGN_MESSAGE = "assignMessage";
	public static final String CALLBACK_ASSIGN_TO_RELEASE_MESSAGE = "assignToReleaseMessage";
	public static final String CALLBACK_STATE_TRANSITIONS_MESSAGE = "transitionMessage";
	public static final String CALLBACK_PROJECT_LIST_MESSAGE = "projectListMessage";
	public static final String CALLBACK_TRACKER_LIST_MESSAGE = "trackerListMessage";
	public static final String CALLBACK_MY_WORKITEM_LIST_MESSAGE = "myWorkItemList";
	public static final String CALLBACK_MY_WORKITEM_LIST_PAGING = "pagingMyWorkItemList";
	public static final String CALLBACK_ATTACH_CONVERSATION_MESSAGE = "attachConversationMessage";
	public static final String CALLBACK_DETACH_CONVERSATION_MESSAGE = "detachConversationMessage";
	public static final String CALLBACK_SEARCH_RESULT_MESSAGE = "searchResultMessage";
	public static final String CALLBACK_SEARCH_SETTINGS_MESSAGE = "searchSettingsMessage";
	public static final String CALLBACK_PROJECTSELECT_MESSAGE = "createWorkItemProjectSelector";
	public static final String CALLBACK_TRACKERSELECT_MESSAGE = "createWorkItemTrackerSelector";
	public static final String CALLBACK_CREATE_WORKITEM_DIALOG = "create_workitem_dialog";

	/**
	 * Notification callbacks follow the same rule: any suffix after a colon in the incoming id is
	 * cut off before lookup.
	 */
	public static final String CALLBACK_STATUS_CHANGED_NOTIFICATION = "statusChangedNotification";
	public static final String CALLBACK_COMMENT_ADDED_NOTIFICATION = "commentAddedNotification";
	public static final String CALLBACK_ASSIGNED_TO_NOTIFICATION = "assignedToNotification";
	public static final String CALLBACK_WORKITEM_CREATED_NOTIFICATION = "workItemCreatedNotification";

	//
	//Field names
	//
	public static final String CHANNEL_NAME_FIELD = "channel_name";
	public static final String CHANNEL_TYPE_FIELD = "channel_type";

	public static final String COMMENT_MESSAGE_FIELD = "comment_message";

	/**
	 * The summary field's key is workItem_name, not a word like 'summary', so code reading the
	 * submitted summary must go through this constant.
	 */
	public static final String SUMMARY_FIELD = "workItem_name";
	public static final String DESCRIPTION_FIELD = "workItem_description";

	public static final String FORCE_FIELD = "force";

	//
	//Actions names
	//
	public static final String ACTION_ASSIGN = "assign";
	public static final String ACTION_TRANSITIONS = "transition";
	public static final String ACTION_COMMENT = "comment";
	public static final String ACTION_ATTACH_CONVERSATION = "attachConversation";
	public static final String ACTION_CANCEL = "cancel";
	public static final String ACTION_ASSIGN_TARGET = "assignTarget";
	public static final String ACTION_ASSIGN_TO_RELEASE_TARGET = "assignToReleaseTarget";
	public static final String ACTION_ASSIGN_TO_ME = "assignToMe";
	public static final String ACTION_CHANGE_STATUS = "changeStatus";
	public static final String ACTION_LIST_TRACKERS = "listTrackers";
	public static final String ACTION_CREATE_WORK_ITEM = "createWorkItem";
	public static final String ACTION_DETAILS = "details";
	public static final String ACTION_PROJECT_FOR_WORKITEM_CREATE = "projectForWorkItemCreate";
	public static final String ACTION_TRACKER_FOR_WORKITEM_CREATE = "trackerForWorkItemCreate";

	public static final String ACTION_PUBLIC_CHANNEL_SELECT = "publicChannelSelect";
	public static final String ACTION_PRIVATE_CHANNEL_SELECT = "privateChannelSelect";
	public static final String ACTION_DETACH_CHANNEL_SELECT = "detachChannelSelect";
	public static final String ACTION_SWITCH_BETWEEN_PUBLIC_PRIVATE = "switchBetweenPublicAndPrivate";
	public static final String ACTION_ATTACH_TO_THIS_CHANNEL = "attachToThisChannel";
	public static final String ACTION_DETACH_ALL_CHANNELS = "detachAllChannels";
	public static final String ACTION_CREATE_CHANNEL = "createChannel";
	public static final String ACTION_ACTIONS = "actions";
	public static final String ACTION_DETACH_CONVERSATION = "detachConversation";
	public static final String ACTION_NEXT_PAGE = "nextPage";
	public static final String ACTION_PREVIOUS_PAGE = "prevPage";
	public static final String ACTION_SEARCH_PROJECT_SELECT = "searchProjectSelect";
	public static final String ACTION_SEARCH_TYPE_SELECT = "searchTypeSelect";

	//
	//Codebeamer URL segments
	//
	public static final String ISSUE_URL_SEGMENT = "issue";
	/**
	 * These are path segments of Codebeamer URLs. The command patterns in this package likewise
	 * look for /issue/ followed by digits to find a work item id.
	 */
	public static final String PROJECT_URL_SEGMENT = "project";
	public static final String TRACKER_URL_SEGMENT = "tracker";
	public static final String DOCUMENT_URL_SEGMENT = "doc";
	public static final String WIKI_URL_SEGMENT = "wiki";
	public static final String REPORT_URL_SEGMENT = "query";

	//
	//Produced attachments
	//
	public static final String ATTACHMENT_COLOR_GOOD = "good";

	//
	//Produced controls
	//
	public static final String BUTTON_COLOR_RED = "danger";
	public static final String TEXTAREA = "textarea";

	//Field types
	public static final String DROPDOWN = "select";
	/**
	 * These are dialog element type keywords and must be spelled exactly as the chat platform
	 * expects them.
	 */
	public static final String TEXT = "text";
	public static final String FIELDS = "fields";
	public static final String EXTERNAL_DATASOURCE = "external";

	//Message visibility
	public static final String PRIVATE_MESSAGE = "ephemeral";
	/**
	 * These are Slack response_type values: ephemeral is shown only to the user who triggered the
	 * message, and in_channel is shown to everyone in the channel.
	 */
	public static final String PUBLIC_MESSAGE = "in_channel";

	//Error messages
	public static final String SLACK_MISSING_PERMISSION_SCOPE_ERROR = "missing_scope";
	/**
	 * These are error codes as Slack API responses report them, so any comparison against them
	 * depends on their exact spelling.
	 */
	public static final String SLACK_CHANNEL_CREATE_NAME_TAKEN_ERROR = "name_taken";

	//Message response type
	public static final String DIALOG_SUBMISSION = "dialog_submission";

	public static final String SLACK_AUTHORIZATION_ERROR_MESSAGE = "access_denied";
	public static final String SLACK_TOKEN_REVOKED_ERROR = "token_revoked";

	public static final String MANAGE_SLACK_CHANNEL_ACTION = "slackChannel";

	public static final String SLACK_ACCOUNT_INACTIVE_ERROR = "account_inactive";
	public static final String SLACK_CHANNEL_NOT_FOUND_ERROR = "channel_not_found";
	public static final String SLACK_INVALID_AUTH_ERROR = "invalid_auth";

	/**
	 * This limit is counted in characters of the channel name.
	 */
	public static final int SLACK_CHANNEL_NAME_MAX_LENGTH = 22;

	/**
	 * These limits cap how many elements a single message or control may carry when it is built.
	 */
	public static final int ACTION_LIMIT_PER_ATTACHMENT = 5;

	public static final int OPTION_LIMIT_PER_DROPDOWN_MENU = 100;

	public static final int ATTACHMENT_LIMIT_PER_MESSAGE = 100;

	/**
	 * This is a Slack emoji shortcode written between colons, which Slack renders as a check mark
	 * icon.
	 */
	public static final String ALREADY_ASSIGNED_INDICATOR = ":white_check_mark:";

	/**
	 * Arrays.asList returns a fixed-size list, so calling add or remove on this shared constant
	 * throws UnsupportedOperationException. Copy it into a new list before extending the scope
	 * set.
	 */
	public static final List<String> SLACK_USER_INITIAL_PERMISSION_SCOPES = Arrays.asList("channels:read",
			"channels:write", "groups:read", "groups:write", "chat:write:user", "chat:write:bot", "chat:write:user",
			"users:read", "team:read");
}
