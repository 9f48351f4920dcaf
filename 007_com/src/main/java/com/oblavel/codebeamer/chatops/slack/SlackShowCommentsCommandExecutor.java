/*
 * Renders the result of the show_comments command for Slack. The message text becomes the payload
 * text, and each comment becomes a green attachment. Its title is the owner's Slack mention, or a
 * link to the owner's user page when no Slack id is stored, followed by the last-modified time in
 * Slack form. The comment description becomes the attachment text. The payload is returned with
 * HTTP 200.
 */
package com.oblavel.codebeamer.chatops.slack;

import com.oblavel.codebeamer.chatops.ChatOpsPlatform;
import com.oblavel.codebeamer.chatops.ShowCommentsCommandExecutor;
import com.oblavel.codebeamer.chatops.ShowCommentsMessageData;
import com.oblavel.codebeamer.chatops.slack.utils.ChatOpsIntegrationUtils;
import com.oblavel.codebeamer.chatops.slack.vo.SlackAttachment;
import com.oblavel.codebeamer.chatops.slack.vo.SlackPayload;
import com.oblavel.codebeamer.controller.usersettings.UserSetting;
import com.oblavel.codebeamer.controller.usersettings.UserSettingSupport;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.utils.FancyDateFormat;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Executes the show_comments command<br/>
 * <br/>
 *
 *
 */
public class SlackShowCommentsCommandExecutor extends ShowCommentsCommandExecutor {

  @Autowired
  private MessageSource messageSource;

  @Autowired
  private UserSettingSupport userSettingSupport;

  @Override
  public boolean isResponsibleForChatOpsPlatform(ChatOpsPlatform platform) {
    return ChatOpsPlatform.SLACK.equals(platform);
  }

  @Override
  public ResponseEntity createResultMessage(HttpServletRequest request,
      UserDto user, ShowCommentsMessageData messageData) {
    // When the comment list is null, the reply carries only this text.
    SlackPayload result = new SlackPayload();
    result.setText(messageData.getText());
    if (messageData.getComments() != null) {
      for (ArtifactDto comment : messageData.getComments()) {
        SlackAttachment commentAttachment = new SlackAttachment();

        // The date is preformatted for the requesting user and passed to the epoch conversion
        // below as its fallback argument.
        String dateFallback = FancyDateFormat.getInstance(user, user.getLocale(), messageSource)
          .format(comment.getLastModifiedAt());

        StringBuilder titleBuilder = new StringBuilder();
        // A stored Slack id such as "U123" gives the prefix "<@U123> ", which Slack renders as a
        // mention of that user.
        String ownerSlackUserId = userSettingSupport.getUserSetting(comment.getOwner(),UserSetting.SLACK_USER_ID);
        if(StringUtils.isNotBlank(ownerSlackUserId)){
          titleBuilder.append("<@").append(ownerSlackUserId).append("> ");
        }else{
          // Without a stored Slack id, the helper builds a link to the owner's "userdata" page
          // from the owner's id and name.
          titleBuilder.append(ChatOpsIntegrationUtils.createCodeBeamerLink("userdata", comment.getOwner().getId(), comment.getOwner().getName())).append(" ");
        }
        titleBuilder.append(ChatOpsIntegrationUtils.convertDateToSlackConsumableUnixEpochTime(comment.getLastModifiedAt(),dateFallback));

        commentAttachment.setTitle(titleBuilder.toString());
        commentAttachment.setText(comment.getDescription());
        // "good" is Slack's predefined green attachment colour.
        commentAttachment.setColor("good");
        result.addAttachment(commentAttachment );
      }
    }
    return new ResponseEntity(result, HttpStatus.OK);
  }

}
