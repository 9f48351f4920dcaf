/*
 * Turns work item search results into a Slack reply. The text from the message data is used as is.
 * For up to 100 results, each tracker item is rendered by the work item details executor with its
 * actions disabled, and that executor's attachments are merged into one list. Above 100 results,
 * only a localized notice quoting the search expression is returned. A null result list yields the
 * text alone.
 */
package com.oblavel.codebeamer.chatops.slack;

import com.oblavel.codebeamer.chatops.ChatOpsPlatform;
import com.oblavel.codebeamer.chatops.FindWorkItemCommandExecutor;
import com.oblavel.codebeamer.chatops.FindWorkItemMessageData;
import com.oblavel.codebeamer.chatops.WorkItemDetailsCommandParams;
import com.oblavel.codebeamer.chatops.WorkItemDetailsMessageData;
import com.oblavel.codebeamer.chatops.slack.vo.SlackAttachment;
import com.oblavel.codebeamer.chatops.slack.vo.SlackPayload;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class SlackFindWorkItemCommandExecutor extends FindWorkItemCommandExecutor {

    /**
     * Used as a renderer: its collect and create steps are called in sequence for each result so
     * the detail card layout is reused.
     */
    @Autowired
    private SlackWorkItemDetailsCommandExecutor workItemDetailsMessageCreator;
    @Autowired
    private MessageSource messageSource;

    @Override
    public boolean isResponsibleForChatOpsPlatform(ChatOpsPlatform platform) {
        return ChatOpsPlatform.SLACK.equals(platform);
    }

    @Override
    public ResponseEntity createResultMessage(
            HttpServletRequest request,
            UserDto user,
            FindWorkItemMessageData messageData) {
        SlackPayload result = new SlackPayload();
        result.setText(messageData.getText());
        List<? extends IdentifiableDto> searchResultList = messageData.getSearchResultList();
        if (searchResultList != null) {
            // only generate detailed results up to 100
            if (searchResultList.size() > 100) {
                result.setText(messageSource.getMessage("slack.commands.results.filtered.toomuch", new Object[] {
                        messageData.getSearchExpresssion()
                }, user.getLocale()));
                return new ResponseEntity(result, HttpStatus.OK);
            }
            List<SlackAttachment> attachments = new ArrayList<SlackAttachment>();
            for (IdentifiableDto dto : searchResultList) {
                // Results that are not tracker items are skipped and add no attachment.
                if (dto instanceof TrackerItemDto) {
                    TrackerItemDto trackerItemDto = (TrackerItemDto) dto;
                    WorkItemDetailsCommandParams params = new WorkItemDetailsCommandParams();
                    // Each card is requested with actions disabled and the item's id; the
                    // collected data then feeds createResultMessage below.
                    params.setActionsDisabled(true);
                    params.setWorkItemId(trackerItemDto.getId());
                    WorkItemDetailsMessageData workItemDetailsMessageData = workItemDetailsMessageCreator.collectCommandData(request, user, params);
                    ResponseEntity<SlackPayload> workItemDetailsResultMessage = workItemDetailsMessageCreator.createResultMessage(request, user, workItemDetailsMessageData);
                    SlackPayload body = workItemDetailsResultMessage.getBody();
                    // Only the attachments of each details reply are kept and their text is
                    // dropped, so the reply text stays the search text.
                    attachments.addAll(body.getAttachments());
                }
            }
            result.setAttachments(attachments);
        }
        return new ResponseEntity(result, HttpStatus.OK);
    }

}
