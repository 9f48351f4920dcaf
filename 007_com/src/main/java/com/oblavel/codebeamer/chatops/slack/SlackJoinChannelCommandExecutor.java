/*
 * Builds and handles the Slack interactive message that links a tracker work item to a Slack
 * channel. createAttachConversationMessage returns a message with a public/private toggle, a menu
 * of channels not yet bound to the item, and buttons to bind the current channel or create a new
 * one. Every message and dialog carries a callback id of the form prefix, colon, work item id.
 * executeAction splits that id, dispatches on the prefix and the clicked action name, and binds
 * through ChatOpsMessageSupport.bindWorkItemToChannel. Creating a channel takes two rounds: a
 * button opens a dialog, and the dialog's submission creates the channel, binds it and posts the
 * outcome.
 */
package com.oblavel.codebeamer.chatops.slack;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.chatops.ChatOpsInteractiveMessageActionExecutor;
import com.oblavel.codebeamer.chatops.ChatOpsMessageSupport;
import com.oblavel.codebeamer.chatops.ChatOpsPlatform;
import com.oblavel.codebeamer.chatops.slack.config.SlackWorkspaceConfig;
import com.oblavel.codebeamer.chatops.slack.utils.ChatOpsIntegrationUtils;
import com.oblavel.codebeamer.chatops.slack.utils.MissingSlackPermissionScopeException;
import com.oblavel.codebeamer.chatops.slack.utils.SlackChannelNotFoundException;
import com.oblavel.codebeamer.chatops.slack.utils.SlackTokenRevokedException;
import com.oblavel.codebeamer.chatops.slack.vo.Channel;
import com.oblavel.codebeamer.chatops.slack.vo.SlackAction;
import com.oblavel.codebeamer.chatops.slack.vo.SlackAttachment;
import com.oblavel.codebeamer.chatops.slack.vo.SlackDialog;
import com.oblavel.codebeamer.chatops.slack.vo.SlackDialogElement;
import com.oblavel.codebeamer.chatops.slack.vo.SlackMenuOption;
import com.oblavel.codebeamer.chatops.slack.vo.SlackPayload;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.chat.ChatOpsSupport;
import com.oblavel.codebeamer.controller.usersettings.UserSetting;
import com.oblavel.codebeamer.controller.usersettings.UserSettingSupport;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dto.ChatOpsChannelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Both callback prefixes route here, so clicks on the attach message and submissions of the
 * create-channel dialog both reach executeAction.
 */
public class SlackJoinChannelCommandExecutor implements ChatOpsInteractiveMessageActionExecutor<InteractiveMessageRequestData> {

	private static final Logger logger = Logger.getLogger(SlackJoinChannelCommandExecutor.class);
	/**
	 * These match the text before the colon in the callback ids set by
	 * createAttachConversationMessage and openChannelCreateDialog, and executeAction compares
	 * against the same strings.
	 */
	private static final List<String> callbackIds = Arrays.asList("attachConversationMessage", "create_channel_dialog");

	@Autowired
	private MessageSource messageSource;

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private UserSettingSupport userSettingSupport;

	@Autowired
	private ChatOpsMessageSupport chatOpsMessageSupport;

	@Autowired
	private ChatOpsSupport chatOpsSupport;

	@Autowired
	private SlackRestApi slackRestApi;

	@Override
	public List<String> getCallBackIds() {
		return callbackIds;
	}

	@Override
	public boolean isResponsibleForChatOpsPlatform(ChatOpsPlatform platform) {
		return ChatOpsPlatform.SLACK.equals(platform);
	}

	/**
	 * Returns the payload without sending it, so the caller decides how it is delivered. isPrivate
	 * selects which channel list is fetched, which menu action name is used and which toggle label
	 * is shown. An id that findById cannot resolve yields only an ephemeral text. A missing scope
	 * yields an ephemeral authorization prompt. A revoked token yields a plain text.
	 */
	public SlackPayload createAttachConversationMessage(HttpServletRequest request, Integer workItemId, boolean isPrivate) {
	    String callbackId = "attachConversationMessage:";
        SlackPayload result = new SlackPayload();
		UserDto user = ControllerUtils.getCurrentUser(request);

        TrackerItemDto workItem = trackerItemManager.findById(user, workItemId);

        if (workItem == null) {
            result.setText(messageSource.getMessage("slack.commands.noWorkItemWithId", new Object[] {workItemId}, user.getLocale()));
            result.setResponse_type("ephemeral");
            return result;
        }
        String workItemName = ChatOpsIntegrationUtils.getSummaryPermissionsChecked(user, workItem, messageSource);

        SlackAttachment attachment = new SlackAttachment();
        // The id suffix, e.g. "attachConversationMessage:42", is how executeAction later learns
        // which item a clicked button refers to.
        attachment.setCallback_id(callbackId + workItemId);

        attachment.setText(messageSource.getMessage("slack.attachchannel.title", new Object[] {workItemName}, user.getLocale()));

        String switchActionCode = "slack.attachchannel.actions.switchToPrivate";
        String channelSelectActionName = "publicChannelSelect";

        // With isPrivate false the toggle offers switching to private and the menu is named
        // publicChannelSelect; with true both are swapped, and executeAction branches on that menu
        // name.
        if (isPrivate) {
            switchActionCode = "slack.attachchannel.actions.switchToPublic";
            channelSelectActionName = "privateChannelSelect";
        }
        SlackAction switchBetweenPublicAndPrivate = new SlackAction("switchBetweenPublicAndPrivate", messageSource.getMessage(switchActionCode, null, user.getLocale()));
        // The toggle carries the opposite visibility. Clicking it on the public view sends "true",
        // and executeAction rebuilds the message with private channels.
        switchBetweenPublicAndPrivate.setValue(Boolean.toString(!isPrivate));

        SlackAction channelSelect = new SlackAction(channelSelectActionName, messageSource.getMessage("slack.attachchannel.actions.channelselector.name", null, user.getLocale()), "select");

        SlackAction attachToThisChannel = new SlackAction("attachToThisChannel", messageSource.getMessage("slack.attachchannel.actions.attachToThis", null, user.getLocale()));
        SlackAction createChannel = new SlackAction("createChannel", messageSource.getMessage("slack.attachchannel.actions.attachToNew", null, user.getLocale()));

        // The channel list is fetched with the current user's stored Slack token, not the bot
        // token.
        String userOauthToken = userSettingSupport.getUserSetting(user, UserSetting.SLACK_USER_TOKEN);
        List<Channel> channelList = null;
        try {
            channelList = slackRestApi.getChannelList(userOauthToken, isPrivate);
        } catch (MissingSlackPermissionScopeException e) {
            SlackPayload authmessage = new SlackPayload();
            // The authorization link asks for the channel read and write scopes that the list call
            // needs.
            String url = ChatOpsIntegrationUtils.createMissinSlackgPermissionAuthorizationUrl(Arrays.asList("channels:read", "channels:write"));

            String text = messageSource.getMessage("slack.permissions.missing", new Object[] {url}, user.getLocale());
            authmessage.setText(text);
            authmessage.setResponse_type("ephemeral");
            return authmessage;
        } catch (SlackTokenRevokedException ex) {
            result.setText(messageSource.getMessage("slack.errors.tokenrevoked", null, user.getLocale()));
            return result;
        }
        List<SlackMenuOption> options = new ArrayList<>();
        try {
            // Channels already bound to this item are collected by external id and left out of the
            // menu. For example, if channel C1 is already linked, only the other channels are
            // offered.
            List<ChatOpsChannelDto> associatedChannels = chatOpsSupport.findChannelsByAssociatedObject(request, user, new ReferenceDto<TrackerItemDto>(workItem));
			List<String> externalChannelIds = new ArrayList<>();
    		for (ChatOpsChannelDto channel: associatedChannels) {
    			externalChannelIds.add(channel.getExternalChannelId());
    		}

            // channelList may be null if the API call returns nothing; then no options are added.
            for (Channel channel: channelList != null ? channelList : new ArrayList<Channel>()) {
                if (externalChannelIds.contains(channel.getId())) {
                    continue;
                }
                SlackMenuOption option = new SlackMenuOption();
                option.setText(channel.getName());
                option.setValue(channel.getId());
                options.add(option);
            }
		} catch (AccessRightsException ex) {
			logger.warn(ex.getMessage(), ex);
		}
        channelSelect.setOptions(options);

        // This list order is the order in which the four controls appear in the message.
        attachment.setActions(Arrays.asList(switchBetweenPublicAndPrivate, channelSelect, attachToThisChannel, createChannel));
		result.addAttachment(attachment);
		return result;
	}

	/**
	 * Uses the trigger id of the button click to open the dialog. The submission returns with
	 * callback id "create_channel_dialog:<id>" and the fields channel_name and channel_type.
	 */
	private void openChannelCreateDialog(UserDto user, Integer workItemId, String triggerId) {
	    String callbackId = "create_channel_dialog:" + workItemId;

        SlackDialog dialog = new SlackDialog();
        dialog.setCallback_id(callbackId);
        dialog.setSubmit_label(messageSource.getMessage("button.create", null, user.getLocale()));
        dialog.setTitle(messageSource.getMessage("slack.createchannel.dialog.title", null, user.getLocale()));

        List<SlackDialogElement> elements = new ArrayList<>();

        SlackDialogElement channelNameInput = new SlackDialogElement("text", messageSource.getMessage("slack.createchannel.dialog.input.channelName", null, user.getLocale()), "channel_name");
        channelNameInput.setOptional(Boolean.FALSE);
        elements.add(channelNameInput);

        SlackDialogElement typeSelect = new SlackDialogElement("select", messageSource.getMessage("slack.createchannel.dialog.input.typeSelect", null, user.getLocale()), "channel_type");
        typeSelect.setOptional(Boolean.FALSE);
        // Preselects "false", the public option. The option values "false" and "true" are later
        // read with Boolean.parseBoolean when the dialog is submitted.
        typeSelect.setValue("false");

        SlackMenuOption publicOption = new SlackMenuOption();
        publicOption.setLabel(messageSource.getMessage("slack.createchannel.dialog.input.typeSelect.public", null, user.getLocale()));
        publicOption.setValue("false");

        SlackMenuOption privateOption = new SlackMenuOption();
        privateOption.setLabel(messageSource.getMessage("slack.createchannel.dialog.input.typeSelect.private", null, user.getLocale()));
        privateOption.setValue("true");

        typeSelect.setOptions(Arrays.asList(publicOption, privateOption));
        elements.add(typeSelect);

        dialog.setElements(elements);

        slackRestApi.openDialog(dialog, triggerId);
    }

    /**
     * Returns a response only for attach-message actions that answer at once. A createChannel
     * click, an unknown action name or an unknown prefix falls through to null. A dialog
     * submission also returns null and reports its outcome by posting a message.
     */
    @Override
	public ResponseEntity executeAction(HttpServletRequest request, UserDto user,
			InteractiveMessageRequestData data) {
        // "attachConversationMessage:42" gives the prefix "attachConversationMessage" and item id
        // 42. An id without a colon, or a non-numeric suffix, leaves itemId null.
        String[] callbackParts = data.getCallbackId().split(":");
        String callbackItem = callbackParts[0];
        Integer itemId = null;

        try {
            itemId = callbackParts.length > 1 ? Integer.parseInt(callbackParts[1]) : null;
        } catch (NumberFormatException e) {
            // item id is null
        }

        // Only the first action of the request is considered.
        SlackAction action = data.getActions().get(0);
        SlackPayload result = new SlackPayload();
        // The default reply goes only to the clicking user.
        result.setResponse_type("ephemeral");

        if ("attachConversationMessage".equals(callbackItem)) {
            if ("switchBetweenPublicAndPrivate".equals(action.getName())) {
                SlackPayload attachConversationMessage = createAttachConversationMessage(request, itemId, Boolean.parseBoolean(action.getValue()));
                // A rebuilt message replaces the menu it came from unless the builder already set
                // this flag.
                if(attachConversationMessage.getReplace_original() == null) {
                    attachConversationMessage.setReplace_original(Boolean.TRUE);
                }
                return new ResponseEntity(attachConversationMessage, HttpStatus.OK);
            } else if ("publicChannelSelect".equals(action.getName())) {
                // Only the first selected menu option is used.
                SlackMenuOption selectedOption = action.getSelected_options().get(0);
                String userOauthToken = userSettingSupport.getUserSetting(user, UserSetting.SLACK_USER_TOKEN);

                // Rejects a blank channel id before any Slack call is made.
                if (StringUtils.isBlank(selectedOption.getValue()) ) {
                    result.setText(messageSource.getMessage("slack.attachchannel.errors.emptyChannelId", null, user.getLocale()));
                    return new ResponseEntity(result, HttpStatus.OK);
                }

                try {
                    // The menu option holds only the channel id, so the channel name is fetched
                    // here before binding.
                    Channel channelInfo = slackRestApi.getChannelInfo(userOauthToken, selectedOption.getValue(), false);
                    result.setText(chatOpsMessageSupport.bindWorkItemToChannel(request, selectedOption.getValue(), channelInfo.getName(), false, itemId));
                } catch (SlackChannelNotFoundException e) {
                    result.setText(messageSource.getMessage("slack.commands.noWorkItemWithId", new Object[] {selectedOption.getValue()}, user.getLocale()));
                }
                return new ResponseEntity(result, HttpStatus.OK);
            } else if ("privateChannelSelect".equals(action.getName())) {
                SlackMenuOption selectedOption = action.getSelected_options().get(0);

                // Private channels are bound with no name and without a channel lookup.
                result.setText(chatOpsMessageSupport.bindWorkItemToChannel(request, selectedOption.getValue(), null, true, itemId));
                return new ResponseEntity(result, HttpStatus.OK);
            } else if ("attachToThisChannel".equals(action.getName())) {
			    // Binds the channel in which the button was clicked.
			    String channelId = data.getChannel().getId();
			    boolean isPrivate = false;

                // The bot's public channel list is used to decide visibility: a null list, or a
                // list without the current channel, marks it private. Without a workspace config
                // the channel counts as public.
                SlackWorkspaceConfig workspaceConfig = Config.getSlackConfig().getWorkspaceConfig();
                if (workspaceConfig != null) {
                    List<Channel> channelList = slackRestApi.getChannelList(workspaceConfig.getBotOauthToken(), false);

                    isPrivate = true;
                    if (channelList != null) {
                        for (Channel channel : channelList) {
                            if (StringUtils.equals(channelId, channel.getId())) {
                                isPrivate = false;
                            }
                        }
                    }
                }

			    result.setText(chatOpsMessageSupport.bindWorkItemToChannel(request, channelId, data.getChannel().getName(), isPrivate, itemId));
			    return new ResponseEntity(result, HttpStatus.OK);
            } else if ("createChannel".equals(action.getName())) {
                // Opens the dialog and sends no direct reply; the work continues when the dialog
                // is submitted.
                openChannelCreateDialog(user, itemId, data.getTrigger_id());
            }
        } else if ("create_channel_dialog".equals(callbackItem)) {
            // The keys are the element names set in openChannelCreateDialog.
            Map<String, String> submission = data.getSubmission();

            String channelName = submission.get("channel_name");
            // Any value other than "true", ignoring case, counts as public.
            boolean isPrivate = Boolean.parseBoolean(submission.get("channel_type"));
            String userOauthToken = userSettingSupport.getUserSetting(user, UserSetting.SLACK_USER_TOKEN);
            try {
                // The channel is created with the visibility chosen in the dialog, which is also
                // passed to the binding.
                Channel createdChannel = slackRestApi.createChannel(userOauthToken, channelName, isPrivate);
                // The binding's return text is discarded; the success message is built from the
                // item summary and the new channel id.
                chatOpsMessageSupport.bindWorkItemToChannel(request, createdChannel.getId(), createdChannel.getName(), isPrivate, itemId);
                // The item is loaded after binding only to get its summary for the message.
                TrackerItemDto workItem = trackerItemManager.findById(user, itemId);
                String workItemName = ChatOpsIntegrationUtils.getSummaryPermissionsChecked(user, workItem, messageSource);
                result.setText(messageSource.getMessage("slack.attachchannel.slackmessage.done", new Object[] {workItemName, createdChannel.getId()}, user.getLocale()));
            } catch (MissingSlackPermissionScopeException e) {
                String url = ChatOpsIntegrationUtils.createMissinSlackgPermissionAuthorizationUrl(Arrays.asList("channels:read", "channels:write"));

                String text = messageSource.getMessage("slack.permissions.missing", new Object[] {url}, user.getLocale());
                result.setText(text);
            } catch (SlackTokenRevokedException ex) {
                result.setText(messageSource.getMessage("slack.errors.tokenrevoked", null, user.getLocale()));
            }
            // Every outcome of the submission, success or error, is posted to the submitting user
            // in the channel where the dialog was opened.
            slackRestApi.sendMessage(result, data.getChannel().getId(), data.getUser().getId(), null, null);
        }
        return null;
	}

	/**
	 * Plain accessors let these two collaborators be set without field injection.
	 */
	public ChatOpsMessageSupport getChatOpsMessageSupport() {
		return chatOpsMessageSupport;
	}

	public void setChatOpsMessageSupport(ChatOpsMessageSupport chatOpsMessageSupport) {
		this.chatOpsMessageSupport = chatOpsMessageSupport;
	}

	public SlackRestApi getSlackRestApi() {
		return slackRestApi;
	}

	public void setSlackRestApi(SlackRestApi slackRestApi) {
		this.slackRestApi = slackRestApi;
	}

}
