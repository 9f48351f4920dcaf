/*
 * Builds and handles the Slack interactive message that detaches chat channels from a work item.
 * createDetachConversationMessage renders a menu of the channels linked to the item plus a
 * detach-all button. It tags the attachment with a callback id that carries the item id. When the
 * user picks an option, executeAction receives that callback id back, recovers the item id from it
 * and hands the chosen channel, or all channels, to the message support service, whose returned
 * text becomes the reply. The two methods share only the callback id and action name strings, so
 * these must stay in step.
 */
package com.oblavel.codebeamer.chatops.slack;

import com.oblavel.codebeamer.chatops.ChatOpsInteractiveMessageActionExecutor;
import com.oblavel.codebeamer.chatops.ChatOpsMessageSupport;
import com.oblavel.codebeamer.chatops.ChatOpsPlatform;
import com.oblavel.codebeamer.chatops.slack.utils.ChatOpsIntegrationUtils;
import com.oblavel.codebeamer.chatops.slack.vo.SlackAction;
import com.oblavel.codebeamer.chatops.slack.vo.SlackAttachment;
import com.oblavel.codebeamer.chatops.slack.vo.SlackMenuOption;
import com.oblavel.codebeamer.chatops.slack.vo.SlackPayload;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.chat.ChatOpsSupport;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dto.ChatOpsChannelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class SlackDisconnectChannelCommandExecutor implements ChatOpsInteractiveMessageActionExecutor<InteractiveMessageRequestData> {
    private static final Logger logger = Logger.getLogger(SlackDisconnectChannelCommandExecutor.class);

    /**
     * Callback id prefix returned by getCallBackIds; the attachment id built below appends a colon
     * and the work item id to it.
     */
    private static final List<String> callbackIds = Arrays.asList("detachConversationMessage");

    @Autowired
    private MessageSource messageSource;
    @Autowired
    private TrackerItemManager trackerItemManager;
    @Autowired
    private ChatOpsSupport chatOpsSupport;
    @Autowired
    private ChatOpsMessageSupport chatOpsMessageSupport;

    @Override
    public List<String> getCallBackIds() {
        return callbackIds;
    }

    @Override
    public boolean isResponsibleForChatOpsPlatform(ChatOpsPlatform platform) {
        return ChatOpsPlatform.SLACK.equals(platform);
    }

    protected SlackPayload createDetachConversationMessage(HttpServletRequest request, Integer workItemId) {
        // The trailing colon separates the prefix from the work item id. For example, item 42
        // gives "detachConversationMessage:42", which executeAction splits apart again.
        String callbackId = "detachConversationMessage:";

        UserDto user = ControllerUtils.getCurrentUser(request);
        SlackPayload result = new SlackPayload();
        TrackerItemDto workItem = trackerItemManager.findById(user, workItemId);
        // When no item is found for this user, the reply is an ephemeral text only, so no
        // attachment or menu is sent.
        if (workItem == null) {
            result.setText(messageSource.getMessage("slack.commands.noWorkItemWithId", new Object[]{workItemId}, user.getLocale()));
            result.setResponse_type("ephemeral");
        } else {
            String workItemName = ChatOpsIntegrationUtils.getSummaryPermissionsChecked(user, workItem, messageSource);
            SlackAttachment attachment = new SlackAttachment();
            attachment.setCallback_id(callbackId + workItemId);
            attachment.setText(messageSource.getMessage("slack.detachchannel.title", new Object[]{workItemName}, user.getLocale()));

            // Create channel selector drop down
            SlackAction channelSelect = new SlackAction("detachChannelSelect", messageSource.getMessage("slack.detachchannel.actions.channelselector.name", null, user.getLocale()), "select");
            // The button name detachAllChannels is what executeAction matches to remove every
            // association at once.
            SlackAction detachAllChannels = new SlackAction("detachAllChannels", messageSource.getMessage("slack.detachchannel.actions.detachAllChannels", null, user.getLocale()));
            List<SlackMenuOption> options = new ArrayList<>();
            // Each option shows the channel name but carries the external channel id as its value,
            // which comes back as the selected option's value in executeAction.
            try {
                List<ChatOpsChannelDto> associatedChannels = chatOpsSupport.findChannelsByAssociatedObject(request, user, new ReferenceDto<>(workItem));
                for (ChatOpsChannelDto channel : associatedChannels) {
                    SlackMenuOption option = new SlackMenuOption();
                    option.setText(channel.getName());
                    option.setValue(channel.getExternalChannelId());
                    options.add(option);
                }
            } catch (AccessRightsException ex) {
                // A rights failure is only logged; the menu is then sent with no options instead
                // of failing the whole message.
                logger.warn(ex.getMessage(), ex);
            }

            channelSelect.setOptions(options);
            attachment.setActions(Arrays.asList(channelSelect, detachAllChannels));
            result.addAttachment(attachment);
        }
        return result;
    }

    @Override
    public ResponseEntity executeAction(HttpServletRequest request, UserDto user, InteractiveMessageRequestData data) {
        // Reverses the callback id format: "detachConversationMessage:42" yields the prefix
        // detachConversationMessage and the item id 42.
        String[] callbackParts = data.getCallbackId().split(":");
        String callbackItem = callbackParts[0];
        Integer itemId = null;
        try {
            // A missing or non-numeric id part leaves itemId null, and that null is passed on to
            // the support service unchanged.
            itemId = callbackParts.length > 1 ? Integer.parseInt(callbackParts[1]) : null;
        } catch (NumberFormatException e) {
            // Do nothing
        }
        // Only the first action is read, so the payload is expected to carry at least one.
        SlackAction action = data.getActions().get(0);

        if ("detachConversationMessage".equals(callbackItem)) {
            SlackPayload result = new SlackPayload();
            if ("detachChannelSelect".equals(action.getName())) {
                // For the menu, the first selected option's value is the external channel id set
                // when the options were built.
                SlackMenuOption selectedOption = action.getSelected_options().get(0);
                result.setText(chatOpsMessageSupport.removeChannelWorkItemAssociation(request, selectedOption.getValue(), itemId));
            } else if ("detachAllChannels".equals(action.getName())) {
                result.setText(chatOpsMessageSupport.removeAllChannelWorkItemAssociations(request, itemId));
            }
            // An action name that matches neither branch still gets an OK reply, with an empty
            // payload.
            return new ResponseEntity(result, HttpStatus.OK);
        }
        // Callback prefixes other than detachConversationMessage get null instead of a response.
        return null;
    }

    public ChatOpsMessageSupport getChatOpsMessageSupport() {
        return chatOpsMessageSupport;
    }

    public void setChatOpsMessageSupport(ChatOpsMessageSupport chatOpsMessageSupport) {
        this.chatOpsMessageSupport = chatOpsMessageSupport;
    }
}
