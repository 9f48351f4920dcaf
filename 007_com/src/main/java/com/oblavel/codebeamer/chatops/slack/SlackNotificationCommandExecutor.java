/*
 * Answers clicks on buttons attached to Slack notifications about work item creation, status
 * changes, new comments and assignments. The callback id carries the notification kind and the
 * item id as "kind:itemId". When the clicked action is named "details", it builds work item
 * details parameters and passes them to the Slack details executor in two steps: collect the data,
 * then build the reply. Any other callback kind or action name yields null.
 */
package com.oblavel.codebeamer.chatops.slack;

import com.oblavel.codebeamer.chatops.ChatOpsInteractiveMessageActionExecutor;
import com.oblavel.codebeamer.chatops.ChatOpsMessageSupport;
import com.oblavel.codebeamer.chatops.ChatOpsPlatform;
import com.oblavel.codebeamer.chatops.WorkItemDetailsCommandParams;
import com.oblavel.codebeamer.chatops.WorkItemDetailsMessageData;
import com.oblavel.codebeamer.chatops.slack.vo.SlackAction;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;

public class SlackNotificationCommandExecutor
    implements ChatOpsInteractiveMessageActionExecutor<InteractiveMessageRequestData> {
  /**
   * Returned by getCallBackIds; executeAction tests the same four names literally, so a name added
   * only here does not reach the details reply.
   */
  private static final List<String> callbackIds = Arrays.asList(
      "workItemCreatedNotification",
      "statusChangedNotification",
      "commentAddedNotification",
      "assignedToNotification"
  );

 @Autowired
 private ChatOpsMessageSupport chatOpsMessageSupport;
  /**
   * Despite the field name, this is the details command executor, used for both collecting the
   * data and rendering the reply.
   */
  @Autowired
  private SlackWorkItemDetailsCommandExecutor slackWorkItemDetailsMessageCreator;

  @Override
  public boolean isResponsibleForChatOpsPlatform(ChatOpsPlatform platform) {
    return ChatOpsPlatform.SLACK.equals(platform);
  }

  @Override
  public List<String> getCallBackIds() {
    return callbackIds;
  }

  @Override
  public ResponseEntity executeAction(HttpServletRequest request, UserDto user, InteractiveMessageRequestData data) {
    // For example, "statusChangedNotification:1234" gives callbackItem "statusChangedNotification"
    // and itemId 1234. Anything after a second colon is ignored.
    String[] callbackParts = data.getCallbackId().split(":");
    String callbackItem = callbackParts[0];
    Integer itemId = null;
    // Without a colon, or with a non-numeric second part, itemId stays null.
    try {
      itemId = callbackParts.length > 1 ? Integer.parseInt(callbackParts[1]) : null;
    } catch (NumberFormatException nfe) {
    }
	// Only the first action of the interaction decides the outcome.
	SlackAction action = data.getActions().get(0);
    if (("workItemCreatedNotification".equals(callbackItem) || "statusChangedNotification".equals(callbackItem)
        || "commentAddedNotification".equals(callbackItem) || "assignedToNotification".equals(callbackItem))
            && "details".equals(action.getName())) {
      WorkItemDetailsCommandParams commandParams = new WorkItemDetailsCommandParams();
      // itemId may be null here when the callback id had no numeric part.
      commandParams.setWorkItemId(itemId);
      commandParams.setActionsDisabled(false);
      commandParams.setVisible(false);
      // The collected data is the input of createResultMessage, so these two calls must run in
      // this order.
      WorkItemDetailsMessageData workItemDetailsMessageData =
          slackWorkItemDetailsMessageCreator.collectCommandData(request, user, commandParams);
      return slackWorkItemDetailsMessageCreator.createResultMessage(request, user, workItemDetailsMessageData);
    }
    // Reached for any other kind or action name, including the four kinds with an action other
    // than "details".
    return null;
  }

  public ChatOpsMessageSupport getChatOpsMessageSupport() {
    return chatOpsMessageSupport;
  }

  public void setChatOpsMessageSupport(ChatOpsMessageSupport chatOpsMessageSupport) {
    this.chatOpsMessageSupport = chatOpsMessageSupport;
  }
}
