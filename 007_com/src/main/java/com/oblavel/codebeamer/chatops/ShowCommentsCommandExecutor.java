/*
 * Answers the show-comments chat command by reading a work item id and an optional count from the
 * command text, loading the item for the calling user, and returning its newest attachments under
 * a localized title. executeCommand runs parseParameters, collectCommandData and
 * createResultMessage in that order, and each step takes the previous step's result. Failures are
 * written as message text on the returned ShowCommentsMessageData rather than thrown: a missing
 * id, an item the user cannot find, a count outside 1 to 20, or no attachments. In those cases the
 * comments list is left unset.
 */
package com.oblavel.codebeamer.chatops;

import com.oblavel.codebeamer.chatops.slack.utils.ChatOpsIntegrationUtils;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.http.ResponseEntity;

/**
 * Executor for the show comments slash command.
 * The comments are represented by ArtifactDto items attached to the workitem,
 * newest first.
 * 
 */
public abstract class ShowCommentsCommandExecutor
		implements
		ChatOpsCommandExecutor<ShowCommentsMessageData, WorkItemIdAndLimitAwareCommandParams> {

	@Autowired
	private MessageSource messageSource;

	@Autowired
	private TrackerItemDao trackerItemDao;

	@Override
	public Pattern getRegex() {
		return ChatOpsMessageCreatorRegularExpressions.showCommentsCommandPattern;
	}

	@Override
	public ResponseEntity executeCommand(HttpServletRequest request, UserDto user, SlashCommandRequestData command) {
		WorkItemIdAndLimitAwareCommandParams parsedParams = parseParameters(request, user, command);
		ShowCommentsMessageData messageData = collectCommandData(request, user, parsedParams);
		return createResultMessage(request, user, messageData);
	}

	@Override
	public WorkItemIdAndLimitAwareCommandParams parseParameters(HttpServletRequest request,
			UserDto user, SlashCommandRequestData command) {
		WorkItemIdAndLimitAwareCommandParams commandParams = new WorkItemIdAndLimitAwareCommandParams();

		Matcher matcher = ChatOpsMessageCreatorRegularExpressions.showCommentsCommandPattern
				.matcher(command.getText());
		// The group calls below need this find to have succeeded, so the command text must match
		// the same pattern that getRegex hands out.
		matcher.find();

		String rawLimit = matcher.group("LIMIT");

		// A plain ID is preferred, and URLID, the id taken from a pasted link, is only the
		// fallback.
		String rawWorkItemId = matcher.group("ID");
		if (StringUtils.isBlank(rawWorkItemId)) {
			rawWorkItemId = matcher.group("URLID");
		}
		if (StringUtils.isNotBlank(rawWorkItemId)) {
			// A value that parseInt cannot read throws NumberFormatException here, before any
			// message is built.
			Integer workItemId = Integer.parseInt(rawWorkItemId);
			commandParams.setWorkItemId(workItemId);
		}

		// The count defaults to 5 when none is given, and no range check happens here: 0 or 50
		// pass parsing and are rejected in collectCommandData.
		int limit = 5;
		if (StringUtils.isNotBlank(rawLimit)) {
			limit = Integer.parseInt(rawLimit);
		}
		commandParams.setLimit(limit);

		return commandParams;
	}

	@Override
	public ShowCommentsMessageData collectCommandData(HttpServletRequest request, UserDto user,
			WorkItemIdAndLimitAwareCommandParams commandParams) {
		ShowCommentsMessageData messageData = new ShowCommentsMessageData();

		// Only the id is checked for presence, because parseParameters always sets a limit.
		if (commandParams.getWorkItemId() == null) {
			//validate the command
			messageData.setText(messageSource.getMessage("slack.commands.params.missing.workItemId",
					null, user.getLocale()));
			return messageData;
		}

		// The lookup is made as the calling user, so an item the user cannot access gives the same
		// null as a nonexistent id.
		TrackerItemDto workItem = trackerItemDao.findById(user, commandParams.getWorkItemId());
		if (workItem == null) {
			messageData.setText(
					messageSource.getMessage("slack.commands.noWorkItemWithId",
							new Object[] { commandParams.getWorkItemId() }, user.getLocale()));
			return messageData;
		}

		// check the limit parameter
		int limit = commandParams.getLimit();
		// Only 1 through 20 are accepted, so 0 and 21 both produce the wrong-number message.
		if (limit <= 0 || limit > 20) {
			messageData.setText(messageSource.getMessage("slack.showComments.errors.wrongNumber",
					null, user.getLocale()));
			return messageData;
		}

		List<? extends ArtifactDto> workItemAttachments = workItem.getAttachments();

		// The linked title is built before the empty check because the no-comments message quotes
		// it too.
		String itemName = ChatOpsIntegrationUtils.getSummaryPermissionsChecked(user, workItem,
				messageSource);
		// A tracker without a key name uses "#", so item 42 is shown as "#-42 Name", or "BUG-42
		// Name" when the key is BUG.
		String trackerKey = StringUtils.isBlank(workItem.getTracker().getKeyName()) ? "#"
				: workItem.getTracker().getKeyName();
		String itemNameAsUrl = ChatOpsIntegrationUtils.createCodeBeamerLink("issue",
				workItem.getId(), trackerKey + "-" + workItem.getId() + " " + itemName);

		if (workItemAttachments == null || workItemAttachments.isEmpty()) {
			String message = messageSource.getMessage("slack.showComments.nocomments",
					new Object[] { itemNameAsUrl }, user.getLocale());
			messageData.setText(message);
			return messageData;
		}

		// The list is copied so that sorting does not reorder the list held by the work item.
		List<ArtifactDto> attachments = new ArrayList<>(workItemAttachments);
		Collections.sort(attachments, new Comparator<ArtifactDto>() {

			@Override
			public int compare(ArtifactDto x, ArtifactDto y) {
				// The arguments are compared in reverse (y before x), which gives descending
				// creation time, newest first.
				return y.getCreatedAt().compareTo(x.getCreatedAt());
			}
		});

		// The result is a view over the sorted copy; 8 attachments with limit 5 keep the newest 5,
		// and 3 attachments with limit 5 keep all 3.
		List<ArtifactDto> reducedCommentList = attachments.subList(0,
				Math.min(limit, attachments.size()));

		messageData.setComments(reducedCommentList);

		List<Object> messageSourceParams = new ArrayList<>();
		messageSourceParams.add(itemNameAsUrl);

		// The message key suffix depends on the count: one comment uses
		// slack.showComments.single.title with only the link, while 3 comments use
		// slack.showComments.multiple.title with the link and 3.
		String messageSourceCodePart = "single";
		if (reducedCommentList.size() > 1) {
			messageSourceCodePart = "multiple";
			messageSourceParams.add(reducedCommentList.size());
		}

		String message = messageSource.getMessage("slack.showComments." + messageSourceCodePart
				+ ".title", messageSourceParams.toArray(), user.getLocale());
		messageData.setText(message);

		return messageData;
	}
}
