/*
 * Builds the Slack message that lets a user reassign a work item, and handles the clicks on it.
 * createWorkItemAssignToMessage loads the item for the current user and checks permission. It then
 * returns an attachment with the callback id "assignMessage:<id>", an externally filled select, an
 * assign-to-me button and a cancel button. When Slack posts an action back, executeAction splits
 * that callback id to recover the item id. It then either hands the assignment to
 * ChatOpsMessageSupport or, on cancel, rebuilds the details view through
 * SlackWorkItemDetailsCommandExecutor.
 */
package com.oblavel.codebeamer.chatops.slack;

import com.oblavel.codebeamer.chatops.ChatOpsInteractiveMessageActionExecutor;
import com.oblavel.codebeamer.chatops.ChatOpsMessageSupport;
import com.oblavel.codebeamer.chatops.ChatOpsPlatform;
import com.oblavel.codebeamer.chatops.SimpleTextAwareMessageData;
import com.oblavel.codebeamer.chatops.WorkItemAssignToMemberCommandExecutor;
import com.oblavel.codebeamer.chatops.WorkItemAssignToMemberCommandParams;
import com.oblavel.codebeamer.chatops.WorkItemDetailsCommandParams;
import com.oblavel.codebeamer.chatops.WorkItemDetailsMessageData;
import com.oblavel.codebeamer.chatops.slack.utils.ChatOpsIntegrationUtils;
import com.oblavel.codebeamer.chatops.slack.vo.SlackAction;
import com.oblavel.codebeamer.chatops.slack.vo.SlackAttachment;
import com.oblavel.codebeamer.chatops.slack.vo.SlackMenuOption;
import com.oblavel.codebeamer.chatops.slack.vo.SlackPayload;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.ui.view.IssueStatusStyles;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class SlackWorkItemAssignToMemberCommandExecutor extends WorkItemAssignToMemberCommandExecutor implements ChatOpsInteractiveMessageActionExecutor<InteractiveMessageRequestData> {

    /**
     * Callback id prefix this executor reports; executeAction compares the part of an incoming
     * callback id before ':' with the same literal.
     */
    private static final List<String> callbackIds = Arrays.asList("assignMessage");

    @Autowired
    private ChatOpsMessageSupport chatOpsMessageSupport;

    @Autowired
    private MessageSource messageSource;

    @Autowired
    private TrackerItemDao trackerItemDao;

    /**
     * Used only by the cancel branch of executeAction, to put the work item details message back
     * in place of the assign message.
     */
    @Autowired
    private SlackWorkItemDetailsCommandExecutor slackWorkItemDetailsMessageCreator;

    @Autowired
    private IssueStatusStyles issueStatusStyles;

    @Override
    public boolean isResponsibleForChatOpsPlatform(ChatOpsPlatform platform) {
        return ChatOpsPlatform.SLACK.equals(platform);
    }

    @Override
    public List<String> getCallBackIds() {
        return callbackIds;
    }

    /**
     * Sends only the text of the message data as a plain payload with status OK, without
     * attachments or actions.
     */
    @Override
    public ResponseEntity createResultMessage(HttpServletRequest request, UserDto user, SimpleTextAwareMessageData messageData) {
        SlackPayload result = new SlackPayload();
        result.setText(messageData.getText());
        return new ResponseEntity<>(result, HttpStatus.OK);
    }

    @Override
    public ResponseEntity createWorkItemAssignToMessage(HttpServletRequest request, WorkItemAssignToMemberCommandParams commandParams) {
        UserDto user = ControllerUtils.getCurrentUser(request);
        Integer workItemId = commandParams.getWorkItemId();
        // Encodes the item id after a colon, for example id 42 gives "assignMessage:42", which
        // executeAction splits back into prefix and id.
        String callbackId = "assignMessage:" + workItemId;
        SlackPayload result = new SlackPayload();
        // A missing id is answered with a localized text message and status OK rather than an
        // error status, so Slack shows it to the user.
        if(commandParams.getWorkItemId() == null) {
            result.setText(messageSource.getMessage("slack.commands.params.missing.workItemId", null, user.getLocale()));
            return new ResponseEntity<>(result, HttpStatus.OK);
        }
        // The lookup is made on behalf of the current user; a null result is reported as no work
        // item with that id.
        TrackerItemDto workItem = trackerItemDao.findById(user, commandParams.getWorkItemId());
        if (workItem == null) {
            result.setText(messageSource.getMessage("slack.commands.noWorkItemWithId", new Object[] {commandParams.getWorkItemId()}, user.getLocale()));
            return new ResponseEntity<>(result, HttpStatus.OK);
        }
        // The name comes from a permission-checked helper and is reused in both the no-permission
        // text and the attachment title.
        String workItemName = ChatOpsIntegrationUtils.getSummaryPermissionsChecked(user, workItem, messageSource);
        // User has no permission to assign item
        if (!ChatOpsIntegrationUtils.hasUserPermissionForTrackerItemField(user, workItem, 5, 2)) {
            result.setText(messageSource.getMessage("slack.assignto.nopermission", new Object[] {workItemName}, user.getLocale()));
            return new ResponseEntity<>(result, HttpStatus.OK);
        }

        SlackAttachment attachment = new SlackAttachment();
        // A blank tracker key falls back to "#", so the title reads for example "#-42 Login fails"
        // instead of "BUG-42 Login fails".
        String trackerKey = StringUtils.isBlank(workItem.getTracker().getKeyName()) ? "#" : workItem.getTracker().getKeyName();
        StringBuilder sb = new StringBuilder();
        sb.append(trackerKey).append("-").append(workItem.getId()).append(" ").append(workItemName);
        String workItemUrl = ChatOpsIntegrationUtils.createCodeBeamerLink("issue", workItem.getId(), sb.toString());
        attachment.setTitle(workItemUrl);
        // The attachment's side colour follows the background colour of the item's status style.
        attachment.setColor(issueStatusStyles.getStyle(workItem, true).backgroundColor);
        attachment.setCallback_id(callbackId);
        attachment.setFallback(messageSource.getMessage("slack.assignto.fallback", null, user.getLocale()));

        // A select with no label whose options Slack loads from an external data source; the
        // chosen option's value becomes the assignment target in executeAction.
        SlackAction assignAction = new SlackAction("assignTarget", null, "select");
        assignAction.setData_source("external");
        attachment.addAction(assignAction);

        // The action names "assignTarget", "assignToMe" and "cancel" must match the strings
        // executeAction compares against.
        SlackAction assignToMeAction = new SlackAction("assignToMe", messageSource.getMessage("slack.assignto.actions.assigntome", null, user.getLocale()));
        attachment.addAction(assignToMeAction);

        SlackAction cancelAction = new SlackAction("cancel", messageSource.getMessage("slack.action.cancel", null, user.getLocale()));
        cancelAction.setStyle("danger");
        attachment.addAction(cancelAction);

        result.addAttachment(attachment);
        return new ResponseEntity<>(result, HttpStatus.OK);
    }

    @Override
    public ResponseEntity executeAction(HttpServletRequest request, UserDto user, InteractiveMessageRequestData data) {
        // A missing id part leaves itemId null, and a non-numeric one is caught and also leaves it
        // null.
        String[] callbackParts = data.getCallbackId().split(":");
        String callbackItem = callbackParts[0];
        Integer itemId = null;
        try {
            itemId = callbackParts.length > 1 ? Integer.parseInt(callbackParts[1]) : null;
        } catch (NumberFormatException e) {
        }
        // Only the first action in the callback is looked at.
        SlackAction action = data.getActions().get(0);

        if ("assignMessage".equals(callbackItem)) {
            SlackPayload result = new SlackPayload();
            if ("assignTarget".equals(action.getName())) {
                List<String> targetList = new ArrayList<>();
                // Only the first selected option is used, wrapped in a single-element target list;
                // the final flag is false here and true in the assign-to-me branch.
                targetList.add(action.getSelected_options().get(0).getValue());
                result.setText(chatOpsMessageSupport.assignWorkItem(request, itemId, targetList, false));
                return new ResponseEntity<>(result, HttpStatus.OK);
            } else if ("assignToMe".equals(action.getName())) {
                // The target is built from the clicking user's id, for example user 7 gives
                // "user:7".
                result.setText(chatOpsMessageSupport.assignWorkItem(request, itemId, Arrays.asList("user:" + user.getId()), true));
                return new ResponseEntity<>(result, HttpStatus.OK);
            } else if ("cancel".equals(action.getName())) {
                // Cancel rebuilds the details message with visible false, so it stays ephemeral
                // and dates keep their plain format, and with replace true, so Slack swaps it in
                // for the assign message.
                WorkItemDetailsCommandParams commandParams = new WorkItemDetailsCommandParams();
                commandParams.setWorkItemId(itemId);
                commandParams.setVisible(false);
                commandParams.setActionsDisabled(false);
                WorkItemDetailsMessageData workItemDetailsMessageData = slackWorkItemDetailsMessageCreator.collectCommandData(request, user, commandParams);
                workItemDetailsMessageData.setReplace(true);
                return slackWorkItemDetailsMessageCreator.createResultMessage(request, user, workItemDetailsMessageData);
            }
        }

        // An unknown callback prefix or action name produces a null response.
        return null;
    }
}
