/*
 * Renders a work item's details as a Slack message and routes choices made from its action menu.
 * If the WorkItemDetailsMessageData carries text, createResultMessage sends only that text.
 * Otherwise it builds one attachment with Markdown field labels, people shown as Slack mentions or
 * links, dates, attached channels, and a select menu built from the actions map. The attachment's
 * callback id "workItemMessage:<id>" returns to executeAction, which passes "assign", "transition"
 * and "comment" to the other Slack executors. This class and the assign executor are injected into
 * each other.
 */
package com.oblavel.codebeamer.chatops.slack;

import com.oblavel.codebeamer.chatops.ChatOpsInteractiveMessageActionExecutor;
import com.oblavel.codebeamer.chatops.ChatOpsPlatform;
import com.oblavel.codebeamer.chatops.WorkItemAssignToMemberCommandParams;
import com.oblavel.codebeamer.chatops.WorkItemDetailsCommandExecutor;
import com.oblavel.codebeamer.chatops.WorkItemDetailsMessageData;
import com.oblavel.codebeamer.chatops.slack.utils.ChatOpsIntegrationUtils;
import com.oblavel.codebeamer.chatops.slack.vo.SlackAction;
import com.oblavel.codebeamer.chatops.slack.vo.SlackAttachment;
import com.oblavel.codebeamer.chatops.slack.vo.SlackMenuOption;
import com.oblavel.codebeamer.chatops.slack.vo.SlackPayload;
import com.oblavel.codebeamer.controller.usersettings.UserSetting;
import com.oblavel.codebeamer.controller.usersettings.UserSettingSupport;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dto.ChatOpsChannelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.utils.FancyDateFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class SlackWorkItemDetailsCommandExecutor extends WorkItemDetailsCommandExecutor implements ChatOpsInteractiveMessageActionExecutor<InteractiveMessageRequestData> {

    /**
     * Callback id prefix reported for this executor; executeAction checks the same literal before
     * handling a menu choice.
     */
    private static final List<String> callbackIds = Arrays.asList("workItemMessage");

    @Autowired
    private MessageSource messageSource;

    @Autowired
    private UserSettingSupport userSettingSupport;

    @Autowired
    private UserManager userManager;

    /**
     * Together with the two fields below, these are the executors that executeAction hands menu
     * choices to.
     */
    @Autowired
    private SlackWorkItemAssignToMemberCommandExecutor slackWorkItemAssignToMemberMessageCreator;

    @Autowired
    private SlackAddCommentCommandExecutor slackAddCommentMessageCreator;

    @Autowired
    private SlackWorkItemTransitionsCommandExecutor slackWorkItemTransitionsMessageCreator;


    @Override
    public boolean isResponsibleForChatOpsPlatform(ChatOpsPlatform platform) {
        return ChatOpsPlatform.SLACK.equals(platform);
    }

    @Override
    public List<String> getCallBackIds() {
        return callbackIds;
    }

    @Override
    public ResponseEntity createResultMessage(HttpServletRequest request, UserDto user, WorkItemDetailsMessageData messageData) {
        // The fallback locale is written back into messageData, so every later message lookup uses
        // it; with no user the JVM default locale applies.
        if (messageData.getMessageLocale() == null) {
            messageData.setMessageLocale(user == null ? Locale.getDefault() : user.getLocale());
        }

        SlackPayload infoMessage = new SlackPayload();
        // The response type starts as ephemeral and switches to in_channel only at the end, and
        // only when the data is marked visible.
        infoMessage.setReplace_original(messageData.isReplace());
        infoMessage.setResponse_type("ephemeral");

        // Non-blank text short-circuits the rest: no attachment or menu is built, but the replace
        // flag and ephemeral type still apply.
        if(StringUtils.isNotBlank(messageData.getText())) {
            infoMessage.setText(messageData.getText());
            return new ResponseEntity<>(infoMessage, HttpStatus.OK);
        }

        SlackAttachment attachment = new SlackAttachment();
        // For example id 42 gives "workItemMessage:42", which executeAction splits back into
        // prefix and id.
        attachment.setCallback_id("workItemMessage:" + messageData.getWorkItemId());
        attachment.setColor(messageData.getColor());
        attachment.setTitle(messageData.getTitle());
        // Marking "text" as Markdown lets the *Label:* markers below render as bold in Slack.
        List<String> markdownSupport = Collections.singletonList("text");
        attachment.setMrkdwn_in(markdownSupport);

        StringBuilder attachmentTextBuilder = new StringBuilder();

        // Each field is appended as "*Label:* value " on one running line, separated by spaces.
        attachmentTextBuilder.append("*").append(messageSource.getMessage("slack.workitemdetails.status", null, messageData.getMessageLocale())).append(":* ");
        attachmentTextBuilder.append(messageData.getStatus()).append(" ");
        if (messageData.getAssignedTo() != null && !messageData.getAssignedTo().isEmpty()) {
            attachmentTextBuilder.append("*").append(messageSource.getMessage("issue.assignedTo.label", null, messageData.getMessageLocale())).append(":* ");
            for (NamedDto assign : messageData.getAssignedTo()) {
                // Each assignee is reloaded as a user to read the Slack user id setting; if it is
                // set the user is shown as an "<@id>" mention, otherwise as a link to the user's
                // page.
                UserDto assignUser = userManager.findById(user, assign.getId());
                String slackUserId = userSettingSupport.getUserSetting(assignUser, UserSetting.SLACK_USER_ID);
                String assignedTo = "-";
                if (StringUtils.isNotBlank(slackUserId)) {
                    assignedTo = "<@" + slackUserId + ">";
                } else {
                    assignedTo = ChatOpsIntegrationUtils.createCodeBeamerLink("userdata", assignUser.getId(), assignUser.getName());
                }
                attachmentTextBuilder.append(assignedTo).append(" ");
            }
        }
        if (messageData.getSubmitter() != null) {
            attachmentTextBuilder.append("*").append(messageSource.getMessage("issue.submitter.label", null, messageData.getMessageLocale())).append(":* ");
            // Unlike assignees, the submitter is used as given, without a reload.
            String slackUserId = userSettingSupport.getUserSetting(messageData.getSubmitter(), UserSetting.SLACK_USER_ID);
            String submittedBy = "-";
            if (StringUtils.isNotBlank(slackUserId)) {
                submittedBy = "<@" + slackUserId + ">";
            } else {
                submittedBy = ChatOpsIntegrationUtils.createCodeBeamerLink("userdata", messageData.getSubmitter().getId(), messageData.getSubmitter().getName());
            }
            attachmentTextBuilder.append(submittedBy).append(" ");
        }
        if (messageData.getSubmittedAt() != null) {
            // The date is first formatted with the data's pattern, time zone and locale; for
            // visible messages that text and the date both go to the Slack epoch helper, and its
            // result is shown instead.
            String submittedAt = FancyDateFormat.getInstance(messageData.getDateTimeFormatPattern(), messageData.getTimeZone(), messageData.getMessageLocale(), messageSource).format(messageData.getSubmittedAt());
            if (messageData.isVisible()) {
                submittedAt = ChatOpsIntegrationUtils.convertDateToSlackConsumableUnixEpochTime(messageData.getSubmittedAt(), submittedAt);
            }
            attachmentTextBuilder.append(submittedAt).append(" ");
        }
        // The company value is appended as it is, without formatting or lookup.
        if(messageData.getSubmitterCompany() != null) {
            attachmentTextBuilder.append("*").append(messageSource.getMessage("user.company.label", null, messageData.getMessageLocale())).append(":* ");
            attachmentTextBuilder.append(messageData.getSubmitterCompany()).append(" ");
        }
        if(messageData.getModifier() != null) {
            attachmentTextBuilder.append("*").append(messageSource.getMessage("slack.workitemdetails.lastmodifiedat.label", null, messageData.getMessageLocale())).append(":* ");
            // The modifier uses the same mention-or-link choice as the assignees and the
            // submitter.
            String slackUserId = userSettingSupport.getUserSetting(messageData.getModifier(), UserSetting.SLACK_USER_ID);
            String modifiedBy = "-";
            if (StringUtils.isNotBlank(slackUserId)) {
                modifiedBy = "<@" + slackUserId + ">";
            } else {
                modifiedBy = ChatOpsIntegrationUtils.createCodeBeamerLink("userdata", messageData.getModifier().getId(), messageData.getModifier().getName());
            }
            attachmentTextBuilder.append(modifiedBy).append(" ");
        }
        if(messageData.getModifiedAt() != null) {
            String modifiedAt = FancyDateFormat.getInstance(messageData.getDateTimeFormatPattern(), messageData.getTimeZone(), messageData.getMessageLocale(), messageSource).format(messageData.getModifiedAt());
            if (messageData.isVisible()) {
                modifiedAt = ChatOpsIntegrationUtils.convertDateToSlackConsumableUnixEpochTime(messageData.getModifiedAt(), modifiedAt);
            }
            attachmentTextBuilder.append(modifiedAt).append(" ");
        }

        // Each channel goes on its own line; private channels show a localized placeholder instead
        // of an id, and public ones show as "<#id>" channel references.
        if (messageData.getChannels() != null && !messageData.getChannels().isEmpty()) {
            attachmentTextBuilder.append(" ");
            attachmentTextBuilder.append("*").append(messageSource.getMessage("slack.workitemdetails.attachedchannels.field.title", null, messageData.getMessageLocale())).append(":* ");
            for(ChatOpsChannelDto channel : messageData.getChannels()) {
                if(channel.isPrivate()) {
                    attachmentTextBuilder.append(messageSource.getMessage("slack.workitemdetails.attachedchannels.privateChannel", null, messageData.getMessageLocale())).append("\n");
                } else {
                    attachmentTextBuilder.append("<#").append(channel.getExternalChannelId()).append(">\n");
                }
            }
        }

        attachment.setText(attachmentTextBuilder.toString());

        // The menu is created here but attached only if at least one option is built below.
        SlackAction actionsMenu = new SlackAction("actions", messageSource.getMessage("slack.workitemdetails.actions.selectAction", null, messageData.getMessageLocale()), "select");

        List<SlackMenuOption> actionOptions = new ArrayList<>();
        Map<String, String> actions = messageData.getActions();
        if(actions != null) {
            // Map keys are message keys localized into option labels, and map values are the
            // option values Slack sends back, which executeAction matches against "assign",
            // "transition" and "comment"; the map's iteration order sets the menu order.
            for(Map.Entry<String, String> entry : actions.entrySet()) {
                actionOptions.add(new SlackMenuOption(messageSource.getMessage(entry.getKey(), null, messageData.getMessageLocale()), entry.getValue()));
            }
        }

        // With a null or empty actions map the attachment has no actions at all.
        if(!actionOptions.isEmpty()) {
            List<SlackAction> slackActions = new ArrayList<>();
            actionsMenu.setOptions(actionOptions);
            slackActions.add(actionsMenu);
            attachment.setActions(slackActions);
        }

        infoMessage.addAttachment(attachment);
        if (messageData.isVisible()) {
            infoMessage.setResponse_type("in_channel");
        }
        return new ResponseEntity<>(infoMessage, HttpStatus.OK);
    }

    @Override
    public ResponseEntity executeAction(HttpServletRequest request, UserDto user, InteractiveMessageRequestData data) {
        // Same parsing as the assign executor: a missing or non-numeric id part leaves itemId
        // null.
        String[] callbackParts = data.getCallbackId().split(":");
        String callbackItem = callbackParts[0];
        Integer itemId = null;
        try {
            itemId = callbackParts.length > 1 ? Integer.parseInt(callbackParts[1]) : null;
        } catch (NumberFormatException e) {
        }

        SlackAction action = data.getActions().get(0);
        // Only a selection from the "actions" menu of a details message is handled; anything else
        // falls through to null.
        if ("workItemMessage".equals(callbackItem) && "actions".equals(action.getName())) {
            String selectedAction = action.getSelected_options().get(0).getValue();
            SlackPayload result = new SlackPayload();
            result.setResponse_type("ephemeral");

            // Assign returns the assign executor's response directly; that executor reads the
            // current user from the request itself.
            if("assign".equals(selectedAction)) {
                WorkItemAssignToMemberCommandParams commandParams = new WorkItemAssignToMemberCommandParams();
                commandParams.setWorkItemId(itemId);
                return slackWorkItemAssignToMemberMessageCreator.createWorkItemAssignToMessage(request, commandParams);
            } else if("transition".equals(selectedAction)) {
                // The returned payload replaces the ephemeral one built above, so its own response
                // type applies.
                result = slackWorkItemTransitionsMessageCreator.createWorkItemTransitionsMessage(request, itemId);
            } else if("comment".equals(selectedAction)) {
                // Comment opens a dialog using Slack's trigger id and sends no message body back.
                slackAddCommentMessageCreator.openAddCommentDialog(request, itemId, data.getTrigger_id());
                return null;
            }

            // Reached after a transition, or for an unrecognised selection, in which case an empty
            // ephemeral payload is sent.
            return new ResponseEntity<>(result, HttpStatus.OK);
        }

        return null;
    }
}
