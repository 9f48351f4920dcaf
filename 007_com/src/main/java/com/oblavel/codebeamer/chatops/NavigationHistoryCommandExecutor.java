/*
 * Answers the recent command with details of the work items in the user's navigation history, up
 * to a requested limit. parseParameters reads the optional LIMIT group, with a default of 10.
 * collectCommandData rejects limits outside 1 to 40 with a localized error text. It then walks the
 * history from NavigationHistoryDao, keeps tracker items that are not pull requests, and builds
 * each entry through the WorkItemDetailsCommandExecutor given to the constructor. The list is cut
 * to the limit, reversed, and stored with a title carrying the final count.
 */
package com.oblavel.codebeamer.chatops;

import static com.oblavel.codebeamer.chatops.ChatOpsMessageCreatorRegularExpressions.workItemHistoryCommandPattern;

import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dao.NavigationHistoryDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.NavigationHistoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmPullRequestDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.http.ResponseEntity;

public abstract class NavigationHistoryCommandExecutor implements ChatOpsCommandExecutor< NavigationHistoryMessageData, WorkItemIdAndLimitAwareCommandParams> {

	@Autowired
	private NavigationHistoryDao navigationHistoryDao;

	@Autowired
	private MessageSource messageSource;

	@Autowired
	private TrackerItemManager trackerItemManager;
	
	
	/**
	 * Set once in the constructor; its collectCommandData supplies the data for each listed entry.
	 */
	private WorkItemDetailsCommandExecutor workItemDetailsMessageCreator;
	
	public NavigationHistoryCommandExecutor(WorkItemDetailsCommandExecutor workItemDetailsMessageCreator) {
		super();
		this.workItemDetailsMessageCreator = workItemDetailsMessageCreator;
	}

	@Override
	public Pattern getRegex() {
		return workItemHistoryCommandPattern;
	}

	@Override
	public ResponseEntity executeCommand(HttpServletRequest request, UserDto user, SlashCommandRequestData command) {
		WorkItemIdAndLimitAwareCommandParams parsedParameters = parseParameters(request, user, command);
		NavigationHistoryMessageData messageData = collectCommandData(request, user, parsedParameters);
		return createResultMessage(request, user, messageData);
	}

	@Override
	public WorkItemIdAndLimitAwareCommandParams parseParameters(HttpServletRequest request, UserDto user, SlashCommandRequestData command) {
		WorkItemIdAndLimitAwareCommandParams commandParams = new WorkItemIdAndLimitAwareCommandParams();

		Matcher matcher = workItemHistoryCommandPattern.matcher(command.getText());
		// The text must match the pattern: find() is not checked, and group() throws
		// IllegalStateException on no match.
		matcher.find();
		String rawLimit = matcher.group("LIMIT");

		int limit = 10; // default limit
		if (StringUtils.isNotBlank(rawLimit)) {
			// parseInt throws NumberFormatException if the group is not a valid int; the range
			// check happens later in collectCommandData.
			limit = Integer.parseInt(rawLimit);
		}
		commandParams.setLimit(limit);
		return commandParams;
	}

	@Override
	public NavigationHistoryMessageData collectCommandData(HttpServletRequest request, UserDto user, WorkItemIdAndLimitAwareCommandParams commandParams) {
		NavigationHistoryMessageData messageData = new NavigationHistoryMessageData();

		int limit = commandParams.getLimit();
		// Checked before any lookup, so values such as 0 or 41 return only the error text and
		// leave the detail list null.
		if (limit < 1 || limit > 40) {
			messageData.setText(messageSource.getMessage("slack.recent.wrongLimit", null, user.getLocale()));
			return messageData;
		}

		// The order returned by findByUser decides which items survive the cut: the first limit
		// matching entries are kept.
		List<NavigationHistoryDto> allNavigationHistory = navigationHistoryDao.findByUser(user);
		List<WorkItemDetailsMessageData> workItemDetailsMessageDataList = new ArrayList<>();
		for (NavigationHistoryDto nhdto : allNavigationHistory) {
			// Both the type id and the DTO class must mark a tracker item; the item is then
			// reloaded by id for the current user.
			if (EntityCache.TRACKER_ITEM_TYPE.equals(nhdto.getTypeId()) && nhdto.getDto() instanceof TrackerItemDto && !(nhdto.getDto() instanceof ScmPullRequestDto)) {
				// pull requests are skipped, only plain work items are listed
				TrackerItemDto workItem = trackerItemManager.findById(user, nhdto.getId());

				WorkItemDetailsCommandParams workItemDetailscommandParams = new WorkItemDetailsCommandParams();
				workItemDetailscommandParams.setWorkItemId(workItem.getId());
				// The flag is set before collecting, so the details executor sees it when building
				// each entry.
				workItemDetailscommandParams.setActionsDisabled(true);

				WorkItemDetailsMessageData workItemDetailsMessageData = workItemDetailsMessageCreator.collectCommandData(request, user, workItemDetailscommandParams);
				workItemDetailsMessageDataList.add(workItemDetailsMessageData);
			}
		}
		// subList is a view backed by the full list, so reversing it also reorders that list's
		// first elements. Example: 15 matches with limit 10 keep entries 0 to 9, stored in order 9
		// to 0.
		List<WorkItemDetailsMessageData> reducedMessageDataList = workItemDetailsMessageDataList.subList(0, Math.min(workItemDetailsMessageDataList.size(), limit));
		Collections.reverse(reducedMessageDataList);
		messageData.setWorkItemDetailsMessageDataList(reducedMessageDataList);

		// The title count is the size after cutting, for example 10 in the case above, not the
		// number of matches.
		messageData.setText(messageSource.getMessage("slack.recent.title", new Object[] { reducedMessageDataList.size() }, user.getLocale()));

		return messageData;
	}

}
