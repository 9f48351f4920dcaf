/*
 * Spring MVC controller that lets a user attach chat channels of the enabled chat-ops platform to
 * a tracker work item, detach them, create new ones and choose a tracker's notification channel.
 * Most JSON endpoints load the work item or tracker for the current user, read the user's stored
 * chat token, get the platform-specific ChatOpsChannelManagementSupport from
 * ChatOpsPlatformImplHelper, and pass one shared result map through every support call. After most
 * external steps they return early once that map holds an "error" or "warning" key. Local
 * ChatOpsChannelDto records are looked up by the platform's external channel ID, created on first
 * use, and then linked to a work item or tracker reference through ChatOpsSupport. The dialog
 * endpoint fills a ModelMap for a JSP instead of returning a map.
 */
package com.oblavel.codebeamer.chatops;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.chatops.slack.utils.ChatOpsIntegrationUtils;
import com.oblavel.codebeamer.chatops.slack.vo.AttachedChatOpsChannel;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.controller.support.chat.ChatOpsSupport;
import com.oblavel.codebeamer.controller.usersettings.UserSetting;
import com.oblavel.codebeamer.controller.usersettings.UserSettingSupport;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ChannelType;
import com.oblavel.codebeamer.persistence.dto.ChatOpsChannelDto;
import com.oblavel.codebeamer.persistence.dto.ChatOpsThreadDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserPermission;
import com.oblavel.codebeamer.persistence.dto.base.EntityPermission;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.security.SecurityRequestWrapper;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Keeps no per-request state: every field is an injected collaborator, and each handler builds its
 * own result map or model.
 */
@Controller
public class ChatOpsChannelManagementController {

	private static final Logger logger = Logger.getLogger(ChatOpsChannelManagementController.class);

	/**
	 * View returned by the dialog endpoint, both when the account is not connected and on the
	 * normal path.
	 */
	private static final String CHATOPS_CHANNEL_DIALOG_JSP = "/chatops/chatOpsChannelDialog.jsp";

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private ChatOpsSupport chatOpsSupport;

	@Autowired
	private UserSettingSupport userSettingSupport;

	@Autowired
	private MessageSource messageSource;

	/**
	 * Supplies the platform-specific channel management support and, on Slack, the work item
	 * details response that join-existing posts to the channel.
	 */
	@Autowired
	private ChatOpsPlatformImplHelper chatOpsPlatformImplHelper;

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private ProjectManager projectManager;

	@Autowired
	private ArtifactManager artifactManager;

	/**
	 * Adds the "manage channels" menu entry under the key "slackChannel", so a second call on the
	 * same map replaces the entry. The entry is only added when a chat-ops platform is enabled and
	 * the user has the api_permission role. For items whose tracker type is not in
	 * CHATOPS_CHANNEL_ATTACH_TYPES it is still added, but disabled.
	 */
	public static void addManageChatOpsChannelsAction(HttpServletRequest request, Map<String, ActionItem> actions, TrackerItemDto item) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		// if the entities required to communicate with chatops client are not set, the action item is not even displayed
		if ((Config.getChatOpsPlatformConfig().getEnabledChatOpsPlatform() != null) &&
						SecurityRequestWrapper.isUserInRole(user, request, UserPermission.api_permission.name())) {
			// The dialog URL carries the item ID, for example
			// ".../chatops/channelManagement.spr?workItem_id=42". The onClick below opens it in a
			// 950×550 inline popup.
			String url = request.getContextPath() + "/chatops/channelManagement.spr?workItem_id=" + item.getId();
			ActionItem action = new ActionItem("slack.manageChannels.menuitem.name", "#");
			// The disabled flag decides which of the two tooltip keys is shown.
			action.setDisabled(!TrackerTypeDto.CHATOPS_CHANNEL_ATTACH_TYPES.contains(item.getTracker().getType()));
			if (action.isDisabled()) {
				action.setToolTip("slack.manageChannels.disabledTooltip");
			} else {
				action.setToolTip("slack.manageChannels.enabledTooltip");
			}
			// The href is "#" and the handler returns false, so clicking opens the popup without
			// navigating the page.
			action.setOnClick("inlinePopup.show('" + url + "', { height:550, width: 950 }); return false;");
			actions.put("slackChannel", action);
		}
	}

	/**
	 * Builds the model for the channel dialog: the item, the workspace domain, the attached
	 * channels, a default first message, default invitees and, when one exists, a link to the
	 * item's message thread. Without a stored chat token it only sets accountNotConnected and a
	 * warning before returning the view.
	 */
	@RequestMapping(value = "chatops/channelManagement.spr", method = RequestMethod.GET, params = {"workItem_id"})
	public String getChatOpsChannelManagementPage(ModelMap model, HttpServletRequest request, HttpServletResponse response,
					@RequestParam(value = "workItem_id") Integer workItemId) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		if (logger.isDebugEnabled()) {
			logger.debug("Getting data for chatOps channel management dialog");
		}

		// The item goes into the model before the token check, so the JSP has it even on the
		// not-connected path.
		TrackerItemDto itemDto = trackerItemManager.findById(user, workItemId);

		model.addAttribute("workItem", itemDto);

		// checking if the current user has a set chatops user token
		String userToken = userSettingSupport.getUserSetting(user, UserSetting.SLACK_USER_TOKEN);

		if (StringUtils.isBlank(userToken)) {
			model.addAttribute("accountNotConnected", Boolean.TRUE);
			model.put("warningMessage", messageSource.getMessage("slack.accounts.notconnected", null, user.getLocale()));
			return CHATOPS_CHANNEL_DIALOG_JSP;
		}

		ChatOpsChannelManagementSupport support = chatOpsPlatformImplHelper.getChatOpsChannelManagementSupport();

		if (support == null) {
			logger.warn("There is no channel management support provided");
		}

		model.addAttribute("workspaceDomain", support.getWorkspaceDomain());

		// The model is passed in, so the support can add its own attributes while it lists the
		// channels attached to this item.
		List<AttachedChatOpsChannel> attachedChannelsOfWorkItem = support.getAttachedChannelsOfWorkItem(request, workItemId, model);
		model.addAttribute("attachedChannels", attachedChannelsOfWorkItem);

		// Summary text produced with permission checks. It becomes part of the link text of the
		// default message.
		String workItemName = ChatOpsIntegrationUtils.getSummaryPermissionsChecked(user, itemDto, messageSource);

		// this will be the link of the work item as the initial message of the channel
		StringBuilder defaultInitialMessageBuilder = new StringBuilder();
		// Link text is "<tracker key>-<id> <summary>". For example, tracker key "BUG", ID 42 and
		// summary "Crash" give "BUG-42 Crash", which is then wrapped into an "issue" link to item
		// 42.
		defaultInitialMessageBuilder.append(itemDto.getTracker().getKeyName())
						.append("-")
						.append(itemDto.getId())
						.append(" ")
						.append(workItemName);

		String workItemUrl = ChatOpsIntegrationUtils.createCodeBeamerLink("issue", itemDto.getId(), defaultInitialMessageBuilder.toString());

		// Reuses the builder. The final message is "<localized prefix> <item link>".
		defaultInitialMessageBuilder.setLength(0);

		String initialMessagePrefix = messageSource.getMessage("slack.manageChannels.firstMessage.template", null, user.getLocale());

		defaultInitialMessageBuilder.append(initialMessagePrefix)
						.append(" ");

		defaultInitialMessageBuilder.append(workItemUrl);

		model.addAttribute("defaultInitialMessage", defaultInitialMessageBuilder.toString());

		// we also need to get all the users to fill the default users to invite if they can see it
		EntityCache cache = EntityCache.getInstance(user);
		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(cache);
		// Each entry has the form "<EntityCache.USER_TYPE>-<user id>". These are joined with
		// commas, so assignees 7 and 9 give "<USER_TYPE>-7,<USER_TYPE>-9"; with no entries the
		// attribute is an empty string.
		List<String> assignedUserValues = new ArrayList<>();

		ReadOnlyLayoutDto layout = resolver.getItemLayout(itemDto);

		// check if assigned is visible
		if (itemDto.getAssignedTo() != null && layout != null && resolver.hasAccess(itemDto, layout, layout.getField(5), 1)) {
			for (NamedDto assignedUser : itemDto.getAssignedTo()) {
				// Skips assignees that are not UserDto instances, the current user (who creates or
				// joins the channel), and users who are not activated.
				if (UserDto.class.isInstance(assignedUser) && !user.getId().equals(assignedUser.getId())) {
					UserDto assignedUserDto = (UserDto) assignedUser;
					if (assignedUserDto.isActivated()) {
						assignedUserValues.add(EntityCache.USER_TYPE + "-" + assignedUser.getId());
					}
				}
			}
		}

		model.addAttribute("defaultInviteUsers", StringUtils.join(assignedUserValues, ","));

		// we check if there is a thread for the workItem, so we offer the user a link to it
		ChatOpsThreadDto messageThreadInfo = chatOpsSupport.findThreadByItem(itemDto.getId());

		if (messageThreadInfo != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("The work item " + itemDto + " has the following chatops thread ID: " +
								messageThreadInfo.getThreadId());
			}
			// the thread link points to the notification channel of the tracker
			ChatOpsChannelDto notificationChannel = findNotificationChannelOfTracker(request, user, itemDto.getTracker(), model);

			if (notificationChannel != null) {
				model.addAttribute("threadURL",
								support.getMessageThreadUrl(notificationChannel.getExternalChannelId(), messageThreadInfo.getThreadId()));
			}
		}

		return CHATOPS_CHANNEL_DIALOG_JSP;
	}

	/**
	 * Returns the channels the user can still attach to the item, under "channels". Private or
	 * public channels are requested according to isPrivate. A missing item, a missing token or a
	 * failure reported by the support yields "error" or "warning" instead.
	 */
	@RequestMapping(value = "chatops/getSelectableChatOpsChannels.spr", method = RequestMethod.GET)
	@ResponseView
	public Map<String, Object> getSelectableChatOpsChannels(HttpServletRequest request, HttpServletResponse response,
					@RequestParam(value = "workItem_id") Integer workItemId, @RequestParam("isPrivate") boolean isPrivate) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		Map<String, Object> result = new HashMap<>();

		TrackerItemDto workItem = trackerItemManager.findById(user, workItemId);

		if (workItem == null) {
			result.put("error", messageSource.getMessage("slack.commands.noWorkItemWithId", new Object[]{workItemId}, user.getLocale()));
			return result;
		}

		// checking if the person has a set slack user token
		String userToken = userSettingSupport.getUserSetting(user, UserSetting.SLACK_USER_TOKEN);

		if (StringUtils.isBlank(userToken)) {
			result.put("warning", messageSource.getMessage("slack.accounts.notconnected", null, user.getLocale()));
			return result;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Getting selectable chatOps channels for chatOps channel management dialog: private=" + isPrivate +
							", workItem=" + workItem);
		}

		ChatOpsChannelManagementSupport support = chatOpsPlatformImplHelper.getChatOpsChannelManagementSupport();

		if (support == null) {
			logger.warn("There is no channel management support provided");
		}

		// The support reports failures by filling the result map, which is checked right after the
		// call.
		List<ChatOpsChannel> channels = support.getChannelList(user, userToken, isPrivate, result);

		if (result.containsKey("error") || result.containsKey("warning")) {
			return result;
		}

		// check if there are channels attached to the particular work item and remove them from the channels
		try {
			List<ChatOpsChannelDto> alreadyAssigned = chatOpsSupport.findChannelsByAssociatedObject(request,
							user, new ReferenceDto<>(workItem));

			if (logger.isDebugEnabled()) {
				logger.debug("Associated channels of " + workItem + " : " + alreadyAssigned);
			}

			// Compares each locally attached channel's external ID with the platform channel ID.
			// Removal goes through the iterator so the list can shrink while it is scanned, and
			// every matching entry is dropped. Example: attached external IDs {C1}, platform list
			// [C1, C2] leaves [C2].
			for (ChatOpsChannelDto assignedChannel : alreadyAssigned) {
				Iterator<ChatOpsChannel> channelIterator = channels.iterator();
				while (channelIterator.hasNext()) {
					ChatOpsChannel chatOpsChannel = channelIterator.next();
					if (assignedChannel.getExternalChannelId().equals(chatOpsChannel.getId())) {
						channelIterator.remove();
					}
				}
			}

			if (logger.isDebugEnabled()) {
				logger.debug("Selectable slack channels for " + workItem + " : " + channels);
			}

			result.put("channels", channels);
		} catch (AccessRightsException ex) {
			result.put("error", messageSource.getMessage("slack.errorOccurred", null, user.getLocale()));
			ex.printStackTrace();
		}

		return result;
	}

	/**
	 * Detaches a channel from a work item. channel_id is the local ChatOpsChannelDto ID, not the
	 * platform's external ID. Steps: check that the channel is attached, remove the item
	 * reference, post a detach message to the channel, set the channel topic to the same text,
	 * then report "success". Each platform step stops at the first error or warning.
	 */
	@RequestMapping(value = "chatops/removeChannelFromWorkItem.spr", method = RequestMethod.GET)
	@ResponseView
	public Map<String, Object> removeChannelFromWorkItem(HttpServletRequest request, HttpServletResponse response,
					@RequestParam(value = "workItem_id") Integer workItemId, @RequestParam("channel_id") Integer channelId) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		Map<String, Object> result = new HashMap<>();

		TrackerItemDto workItem = trackerItemManager.findById(user, workItemId);

		if (workItem == null) {
			result.put("error", messageSource.getMessage("slack.commands.noWorkItemWithId", new Object[]{workItemId}, user.getLocale()));
			return result;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Removing associated channel from " + workItem +
							" : (chatOpsChannelDto ID) " + channelId);
		}

		// Only the first record of the single-ID lookup is used. An empty or null result produces
		// the channelNotFound error in the else branch.
		List<ChatOpsChannelDto> channels = chatOpsSupport.findChannelsById(user, Collections.singletonList(channelId));

		if (logger.isDebugEnabled()) {
			logger.debug("Found chatOpsChannelDtos with ID: " + channelId + " : " + channels);
		}

		if (channels != null && !channels.isEmpty()) {
			ChatOpsChannelDto attachedChannel = channels.get(0);
			ReferenceDto workItemReference = new ReferenceDto<>(workItem);
			try {

				String workItemName = ChatOpsIntegrationUtils.getSummaryPermissionsChecked(user, workItem, messageSource);

				// checking if the work item is attached to the particular channel
				List<ChatOpsChannelDto> attachedChannels = chatOpsSupport.findChannelsByAssociatedObject(request,
								user, workItemReference);

				if (logger.isDebugEnabled()) {
					logger.debug("Associated channels of " + workItem + " : " + attachedChannels);
				}

				// Membership uses the DTO's equals. A channel that exists but is not linked to
				// this item gives the notAttached error, and nothing is removed.
				if (!attachedChannels.contains(attachedChannel)) {
					result.put("error", messageSource.getMessage("slack.manageChannels.errors.removeChannel.notAttached", new Object[]{attachedChannel.getName(), workItemName},
									user.getLocale()));
					return result;
				}

				ChatOpsChannelDto channelDto = channels.get(0);
				// remove the reference of the work item from the channel
				chatOpsSupport.removeObjectFromChannel(request, user, channelId, Collections.singletonList(workItemReference));

				// removal complete we also make the announcement on the channel that the work item url was detached
				// we need the user which removed the workitem from the channel
				String userOauthToken = userSettingSupport.getUserSetting(user, UserSetting.SLACK_USER_TOKEN);
				// The platform user ID is passed as the second argument of the detach message
				// template, next to the item link.
				String slackUserId = userSettingSupport.getUserSetting(user, UserSetting.SLACK_USER_ID);
				// this will be the link of the work item in the detach message
				StringBuilder workItemLinkBuilder = new StringBuilder();
				// Builds "<key>-<id> <summary> <base URL><item path>". For example "BUG-42 Crash "
				// followed by the absolute item URL.
				workItemLinkBuilder.append(workItem.getTracker().getKeyName())
								.append("-")
								.append(workItem.getId())
								.append(" ");

				workItemLinkBuilder.append(workItemName)
								.append(" ");

				workItemLinkBuilder.append(Config.getCodeBeamerBaseUrl(true))
								.append(workItem.getUrlLink());

				String removedMessage = messageSource.getMessage("slack.manageChannels.detachMessage", new Object[] {workItemLinkBuilder.toString(),
								slackUserId}, user.getLocale());

				ChatOpsChannelManagementSupport support = chatOpsPlatformImplHelper.getChatOpsChannelManagementSupport();

				if (support == null) {
					logger.warn("There is no channel management support provided");
				}

				// Posted to the channel's external ID using the detaching user's own token.
				support.sendMessage(userOauthToken, removedMessage, channelDto.getExternalChannelId(), result);

				if (result.containsKey("error") || result.containsKey("warning")) {
					return result;
				}

				// The topic is replaced with the detach message text, so the channel no longer
				// shows the item link as its topic.
				support.setTopicOfChannel(user, userOauthToken, channelDto.getExternalChannelId(), channelDto.isPrivate(),
								removedMessage, result);

				if (result.containsKey("error") || result.containsKey("warning")) {
					return result;
				}

				result.put("success", messageSource.getMessage("slack.manageChannels.removeChannel.success", new Object[]{attachedChannel.getName(), workItemName},
								user.getLocale()));

			} catch (AccessRightsException e) {
				logger.warn(e.getMessage(), e);
				result.put("error", messageSource.getMessage("slack.errorOccurred", null, user.getLocale()));
			}
		} else {
			result.put("error", messageSource.getMessage("slack.manageChannels.errors.removeChannel.channelNotFound", new Object[]{channelId.toString()}, user.getLocale()));
		}

		return result;
	}

	/**
	 * Creates a new platform channel and attaches the item to it. Steps: check the token, create
	 * the channel, join (local record, link, invitations), set the topic to the item link, then
	 * optionally set the purpose and post the first message. Each step returns on the first error
	 * or warning, and earlier steps are not undone. For example, if setting the topic fails, the
	 * channel still exists and the item stays linked.
	 */
	@RequestMapping(value = "chatops/createChatOpsChannelAndJoinhWorkItem.spr", method = RequestMethod.GET)
	@ResponseView
	public Map<String, Object> createChatOpsChannelAndJoinWorkItem(HttpServletRequest request, HttpServletResponse response,
					@RequestParam(value = "workItem_id") Integer workItemId,
					@RequestParam("channel_name") String channelName,
					@RequestParam("is_private") boolean isPrivate,
					@RequestParam(value = "channel_purpose", required = false) String channelPurpose,
					@RequestParam(value = "initial_message", required = false) String initialMessge,
					@RequestParam(value = "inviteUsers", required = false) String[] userIds) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		Map<String, Object> result = new HashMap<>();

		TrackerItemDto workItem = trackerItemManager.findById(user, workItemId);

		if (workItem == null) {
			result.put("error", messageSource.getMessage("slack.commands.noWorkItemWithId", new Object[]{workItemId}, user.getLocale()));
			return result;
		}

		// Computed before the token check because it is needed for the topic text later.
		String workItemName = ChatOpsIntegrationUtils.getSummaryPermissionsChecked(user, workItem, messageSource);

		String userOauthToken = userSettingSupport.getUserSetting(user, UserSetting.SLACK_USER_TOKEN);
		if (StringUtils.isBlank(userOauthToken)) {
			result.put("warning", messageSource.getMessage("slack.accounts.notconnected", null, user.getLocale()));
			return result;
		}

		ChatOpsChannelManagementSupport support = chatOpsPlatformImplHelper.getChatOpsChannelManagementSupport();

		if (support == null) {
			logger.warn("There is no channel management support provided");
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Slack channel create and join intent: name=" + channelName +
							", private=" + isPrivate +
							", workItem=" + workItem);
		}

		// On failure the support fills result, and the check below stops before createdChannel is
		// used.
		ChatOpsChannel createdChannel = support.createChannel(user, userOauthToken, channelName, isPrivate, result);

		if (result.containsKey("error") || result.containsKey("warning")) {
			return result;
		}

		// after we successfully created the channel, we call the join command
		joinWorkItemToChatOpsChannel(request, createdChannel.getId(), createdChannel.getName(), isPrivate, workItem, channelPurpose, initialMessge, userIds, result);

		if (result.containsKey("error") || result.containsKey("warning")) {
			return result;
		}

		// after the channel is joined we also need to set the channel topic (with the link of the work item)

		StringBuilder topicBuilder = new StringBuilder();
		// Same "<key>-<id> <summary> <absolute URL>" format as the detach message, used as the
		// channel topic.
		topicBuilder.append(workItem.getTracker().getKeyName())
						.append("-")
						.append(workItem.getId())
						.append(" ");

		topicBuilder.append(workItemName)
						.append(" ");

		topicBuilder.append(Config.getCodeBeamerBaseUrl(true))
						.append(workItem.getUrlLink());

		support.setTopicOfChannel(user, userOauthToken, createdChannel.getId(), isPrivate, topicBuilder.toString(), result);

		if (result.containsKey("error") || result.containsKey("warning")) {
			return result;
		}

		// Purpose and first message are sent only when non-blank, purpose first.
		if (StringUtils.isNotBlank(channelPurpose)) {
			support.setPurposeOfChannel(user, userOauthToken, createdChannel.getId(), isPrivate, channelPurpose, result);
			if (result.containsKey("error") || result.containsKey("warning")) {
				return result;
			}
		}

		if (StringUtils.isNotBlank(initialMessge)) {
			support.sendMessage(userOauthToken, initialMessge, createdChannel.getId(), result);
			if (result.containsKey("error") || result.containsKey("warning")) {
				return result;
			}
		}

		return result;
	}

	/**
	 * Attaches the item to a channel that already exists on the platform. On Slack it then posts
	 * the work item details to that channel and replies in the thread of that post with a
	 * localized message. channel_id is the external platform ID here.
	 */
	@RequestMapping(value = "chatops/joinWorkItemToChatOpsChannel.spr", method = RequestMethod.GET)
	@ResponseView
	public Map<String, Object> joinWorkItemToExistingChannel(HttpServletRequest request,
					@RequestParam("channel_id") String channelId,
					@RequestParam("channel_name") String channelName,
					@RequestParam("is_private") boolean isPrivate,
					@RequestParam(value = "workItem_id") Integer workItemId,
					@RequestParam(value = "channel_purpose", required = false) String channelPurpose,
					@RequestParam(value = "initial_message", required = false) String initialMessge,
					@RequestParam(value = "inviteUsers", required = false) String[] userIds) {
		Map<String, Object> result = new HashMap<>();
		UserDto user = ControllerUtils.getCurrentUser(request);

		TrackerItemDto workItem = trackerItemManager.findById(user, workItemId);

		if (workItem == null) {
			result.put("error", messageSource.getMessage("slack.commands.noWorkItemWithId", new Object[]{workItemId}, user.getLocale()));
			return result;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Slack channel join intent: workItem=" + workItem + ", channel ID=" + channelId + ", channel name=" +
							channelName + ", private=" + isPrivate);
		}

		// Fills result with success, error or warning entries. Those entries stay in the map
		// returned below.
		joinWorkItemToChatOpsChannel(request, channelId, channelName, isPrivate, workItem, channelPurpose, initialMessge, userIds, result);

		// on Slack a message with the work item details is sent to the channel, followed by a message on its thread
		if (ChatOpsPlatform.SLACK.equals(Config.getChatOpsPlatformConfig().getEnabledChatOpsPlatform())) {

			ChatOpsChannelManagementSupport support = chatOpsPlatformImplHelper.getChatOpsChannelManagementSupport();

			if (support == null) {
				logger.warn("There is no channel management support provided");
			}

			String userOauthToken = userSettingSupport.getUserSetting(user, UserSetting.SLACK_USER_TOKEN);

			// getting a ResponseEntity for work item details
			ResponseEntity workItemDetails = chatOpsPlatformImplHelper.getWorkItemDetails(request, user, workItem.getId());

			if (workItemDetails == null) {
				logger.warn("There is no work item details command executor available for thread base message!");
				result.put("error", messageSource.getMessage("slack.errorOccurred", null, user.getLocale()));
				return result;
			}

			// the message is sent to the channel the work item joined to, and then we need the sent message "ts"
			ChatOpsSendMessageResponse sentMessageInfo = support.sendMessage(userOauthToken, workItemDetails, channelId, result);

			if (result.containsKey("error") || result.containsKey("warning")) {
				return result;
			}

			String threadMessage = messageSource.getMessage("slack.manageChannels.threadInitialMessage", null, user.getLocale());

			support.sendMessageToThread(userOauthToken, threadMessage, channelId, result, sentMessageInfo.getSentMessageTimestamp());

			if (result.containsKey("error") || result.containsKey("warning")) {
				return result;
			}
		}

		return result;
	}

	/**
	 * Returns the tracker's notification channel under "notificationChannel", which may be null.
	 * When the tracker cannot be found the whole response body is null rather than a map.
	 */
	@RequestMapping(value = "chatops/getNotificationChannelOfTracker.spr", method = RequestMethod.GET)
	@ResponseView
	public Map<String, Object> getNotificationChannelOfTracker(HttpServletRequest request,
					@RequestParam("tracker_id") Integer trackerId) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		Map<String, Object> result = new HashMap<>();

		TrackerDto trackerDto = trackerManager.findById(user, trackerId);

		if (trackerDto == null) {
			logger.warn("Cannot get notification channel of tracker without the tracker!");
			return null;
		}

		ChatOpsChannelDto notificationChannel = findNotificationChannelOfTracker(request, user, trackerDto, result);

		result.put("notificationChannel", notificationChannel);

		return result;
	}

	/**
	 * Finds the tracker's notification channel. It lists the channels linked to the tracker
	 * reference, keeps those whose type matches the enabled platform, and returns the first one.
	 * On an access error it puts a localized "error" into result and returns null. The caller's
	 * map or model receives that error.
	 */
	private ChatOpsChannelDto findNotificationChannelOfTracker(HttpServletRequest request,
					UserDto user, TrackerDto tracker, Map<String, Object> result) {
		ReferenceDto trackerReference = new ReferenceDto<>(tracker);

		if (logger.isDebugEnabled()) {
			logger.debug("Getting notification channels for tracker: " + tracker);
		}

		try {
			List<ChatOpsChannelDto> notificationChannels = chatOpsSupport.findChannelsByAssociatedObject(request, user, trackerReference);

			if (logger.isDebugEnabled()) {
				logger.debug("Tracker notification channels for " + tracker.getKeyName() + "-" + tracker.getName() + ": " +
								notificationChannels);
			}

			List<ChatOpsChannelDto> filteredNotificationChannels = new ArrayList<>();

			if (notificationChannels != null) {
				for (ChatOpsChannelDto chatOpsChannelDto : notificationChannels) {
					// Filters by platform. For example, with Slack enabled, a tracker linked to
					// one Slack-type channel and one channel of another type yields only the Slack
					// one.
					if (ChannelType.findByCurrentlyEnabledChatOpsPlatform().equals(chatOpsChannelDto.getChannelType())) {
						filteredNotificationChannels.add(chatOpsChannelDto);
					}
				}
			}

			if (logger.isDebugEnabled()) {
				logger.debug("Slack type tracker notification channels for " + tracker + ": " +
								filteredNotificationChannels);
			}

			ChatOpsChannelDto chatOpsChannelDto = null;

			// only the first notification channel of the tracker is used
			if (!filteredNotificationChannels.isEmpty()) {
				if (filteredNotificationChannels.size() > 1) {
					logger.warn("There is more than one notification channel set to this tracker: " + tracker + " the notification channels: " + filteredNotificationChannels);
				}
				chatOpsChannelDto = filteredNotificationChannels.get(0);
			}

			if (logger.isDebugEnabled()) {
				logger.debug("The first notification channel: " + chatOpsChannelDto);
			}

			return chatOpsChannelDto;
		} catch (AccessRightsException e) {
			logger.warn(e.getMessage(), e);
			result.put("error", messageSource.getMessage("slack.errorOccurred", null, user.getLocale()));
			return null;
		}
	}

	/**
	 * Unlinks the tracker reference from every linked channel whose type matches the enabled
	 * platform. Channels of other types keep their link, and the local channel records themselves
	 * are not deleted. Access errors propagate to the caller.
	 */
	private void removeNotificationChannelsFromTracker(HttpServletRequest request, UserDto user, ReferenceDto trackerReference)
					throws AccessRightsException {
		if (logger.isDebugEnabled()) {
			logger.debug("Removing all notification channels from tracker (reference): " + trackerReference);
		}

		List<ChatOpsChannelDto> notificationChannels = chatOpsSupport.findChannelsByAssociatedObject(request, user, trackerReference);

		if (logger.isDebugEnabled()) {
			logger.debug("The notification channels that will be removed from tracker (reference): " + trackerReference + " are the following: " + notificationChannels);
		}

		if (notificationChannels != null) {
			for (ChatOpsChannelDto chatOpsChannelDto : notificationChannels) {
				if (ChannelType.findByCurrentlyEnabledChatOpsPlatform().equals(chatOpsChannelDto.getChannelType())) {
					chatOpsSupport.removeObjectFromChannel(request, user, chatOpsChannelDto.getId(), Collections.singletonList(trackerReference));
				}
			}
		}
	}

	/**
	 * Sets or clears a tracker's notification channel and requires the tracker_admin project
	 * permission. The body is the channel name or ID as the user typed it, and a blank body means
	 * removal. Errors in the early branches are message keys rather than localized text. Pull
	 * request trackers get their own no-permission key.
	 */
	@RequestMapping(value = "chatops/saveNotificationChannelOfTracker.spr", method = RequestMethod.POST)
	@ResponseView
	public Map<String, Object> saveNotificationChannelOfTracker(HttpServletRequest request,
					@RequestParam("tracker_id") Integer trackerId,
					@RequestBody String chatOpsChannelId) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		Map<String, Object> result = new HashMap<>();

		TrackerDto trackerDto = trackerManager.findById(user, trackerId);

		if (trackerDto == null) {
			logger.warn("Cannot set notification channel without the tracker!");
			result.put("error", "slack.notifications.tracker.notfound");
			return result;
		}

		if (!projectManager.hasUserPermission(user, trackerDto.getProject(), new EntityPermission[]{ProjectPermission.tracker_admin})) {
			String messageSourceCode = "slack.notifications.notificationChannel.noPermissionToSet";
			if (trackerDto.isPullRequest()) {
				messageSourceCode = "slack.notifications.notificationChannel.pullrequest.noPermissionToSet";
			}
			result.put("error", messageSourceCode);
			return result;
		}

		ReferenceDto trackerReference = new ReferenceDto<>(trackerDto);

		if (logger.isDebugEnabled()) {
			logger.debug("Attempting to save notification channel for tracker: " + trackerDto +
							" entered input for channel name or ID=" + chatOpsChannelId);
		}

		try {
			// Removal path: all notification channels of the enabled platform are unlinked. Item
			// thread IDs are still cleared below.
			if (StringUtils.isBlank(chatOpsChannelId)) {
				// it is a removal operation
				removeNotificationChannelsFromTracker(request, user, trackerReference);
			} else {

				ChatOpsChannelManagementSupport support = chatOpsPlatformImplHelper.getChatOpsChannelManagementSupport();

				if (support == null) {
					logger.warn("There is no channel management support provided");
				}

				String userOauthToken = userSettingSupport.getUserSetting(user, UserSetting.SLACK_USER_TOKEN);

				if (StringUtils.isBlank(userOauthToken)) {
					logger.warn("User: " + user + " does not have a chatOps user ID and it is necessary for finding external " +
									"channels at notification channel saving!");
					result.put("error", messageSource.getMessage("slack.accounts.notconnected", null, user.getLocale()));
					return result;
				}

				// Resolves the typed name or ID to a platform channel. A null result gives a
				// not-found error plus a "createChannel" key that offers creating a new one.
				ChatOpsChannel channelInfo = support.findChatOpsChannel(user, userOauthToken, chatOpsChannelId, false, result);

				if (result.containsKey("error") || result.containsKey("warning")) {
					return result;
				}

				if (channelInfo == null) {
					result.put("error", "slack.notifications.channelNotFound");
					result.put("createChannel", "slack.notifications.channelNotFound.createNew");
					return result;
				}

				// we have to get the Entry of the channel by external ID, and if it does not exit, create a new channel for that
				ChatOpsChannelDto existingChannel = chatOpsSupport.findChannelByExternalId(user, channelInfo.getId());

				if (logger.isDebugEnabled()) {
					logger.debug("The following chatOpsChannelDto found with external ID: " + channelInfo.getId() + " : " + existingChannel);
				}

				if (existingChannel == null) {
					if (logger.isDebugEnabled()) {
						logger.debug("There is no chatOpsChannelDto found by external ID for channel with name=" + channelInfo.getName() +
										" and ID=" + channelInfo.getId() + " so creating it");
					}

					ChatOpsChannelDto channelDto = support.createChatOpsChannelDto(request, trackerDto.getProject(),
									channelInfo.getName(), channelInfo.getId(), false);
					chatOpsSupport.createChannel(request, user, channelDto, trackerDto.getProject(), null);
					existingChannel = channelDto;
				}

				// if the channel name is not equal to the newly provided name, we need to modify it
				if (NamedDto.compareStringIgnoreCase(existingChannel.getChannelName(), channelInfo.getName()) != 0) {
					logger.warn("The existing channel: " + existingChannel + " does not have the same name as the found one: "
									+ channelInfo + " renaming the existing channelDto to match with the found one!");
					existingChannel = existingChannel.clone();
					existingChannel.setChannelName(channelInfo.getName());
					artifactManager.update(user, existingChannel, null, request, false);
				}

				// channel found, we need to set that channel to the tracker as notification channel
				// first we have to remove any existing notification channel and then add the newly chosen as notification channel
				removeNotificationChannelsFromTracker(request, user, trackerReference);

				if (logger.isDebugEnabled()) {
					logger.debug("Saving chatOpsChannelDto: " + existingChannel + " as notification channel for tracker: " + trackerDto);
				}

				chatOpsSupport.addObjectToChannel(request, user, existingChannel.getId(),
								Collections.singletonList(trackerReference));
			}

			// we should delete the thread id of each item of the tracker
			chatOpsSupport.deleteThreadIdByTracker(trackerDto);

			result.put("success", "slack.notifications.trackerNotificationChannel.successful");
		} catch (Exception e) {
			logger.warn(e.getMessage(), e);
			result.put("error", messageSource.getMessage("slack.errorOccurred", null, user.getLocale()));
		}

		return result;
	}

	/**
	 * Creates a public channel with the given name and makes it the tracker's notification
	 * channel. It checks tracker_admin before creating anything. It then hands the new external ID
	 * to the save endpoint. That endpoint loads the tracker and checks the permission again, and
	 * its map replaces this one as the response.
	 */
	@RequestMapping(value = "chatops/createNotificationChannelOfTracker.spr", method = RequestMethod.POST)
	@ResponseView
	public Map<String, Object> createNotificationChannelOfTracker(HttpServletRequest request,
					@RequestParam("tracker_id") Integer trackerId,
					@RequestBody String chatOpsChannelName) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		Map<String, Object> result = new HashMap<>();

		TrackerDto trackerDto = trackerManager.findById(user, trackerId);

		if (trackerDto == null) {
			logger.warn("Cannot set notification channel without the tracker!");
			result.put("error", "slack.notifications.tracker.notfound");
			return result;
		}

		if (!projectManager.hasUserPermission(user, trackerDto.getProject(), new EntityPermission[]{ProjectPermission.tracker_admin})) {
			result.put("error", "slack.notifications.notificationChannel.noPermissionToSet");
			return result;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Attempting to create notification channel for tracker: " + trackerDto +
							" with the following name=[" + chatOpsChannelName + "]");
		}

		try {
			// A blank name is rejected before any platform call, with a message key as the error.
			if (StringUtils.isBlank(chatOpsChannelName)) {
				result.put("error", "slack.notifications.error.createNotificationChanenl.wihtoutName");
				return result;
			} else {
				ChatOpsChannelManagementSupport support = chatOpsPlatformImplHelper.getChatOpsChannelManagementSupport();

				if (support == null) {
					logger.warn("There is no channel management support provided");
				}

				String userOauthToken = userSettingSupport.getUserSetting(user, UserSetting.SLACK_USER_TOKEN);

				// the notification channel is always created as a public channel
				ChatOpsChannel createdChannel = support.createChannel(user, userOauthToken, chatOpsChannelName, false, result);

				if (result.containsKey("error") || result.containsKey("warning")) {
					return result;
				}

				if (logger.isDebugEnabled()) {
					logger.debug("Saving notification channel with name=[" + createdChannel.getName() + "] and ID=[" +
									createdChannel.getId() + "] for tracker: " + trackerDto);
				}

				// The external ID goes in the position of the save endpoint's request body, so
				// save resolves it through findChatOpsChannel like typed input.
				return saveNotificationChannelOfTracker(request, trackerId, createdChannel.getId());
			}
		} catch (Exception e) {
			logger.warn(e.getMessage(), e);
			result.put("error", messageSource.getMessage("slack.errorOccurred", null, user.getLocale()));
			return result;
		}
	}

	/**
	 * Shared by create-and-join and join-existing, and writes only into the caller's result map.
	 * Steps: require a channel ID, find or create the local record by external ID, link the item
	 * reference, add "success" and an "attachedChannel" view object, then invite the selected
	 * users. Any exception during the record and link steps becomes the generic error. Invitations
	 * are still attempted afterwards when the user has a token.
	 */
	private void joinWorkItemToChatOpsChannel(HttpServletRequest request, String channelId, String channelName,
					boolean isPrivate, TrackerItemDto workItem, String channelPurpose, String initialMessge,
					String[] userIds,
					Map<String, Object> result) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		if (logger.isDebugEnabled()) {
			logger.debug("Attempting to join slack channel with name=" + channelName + ", ID=" + channelId + " to work item: " + workItem);
		}

		String workItemName = ChatOpsIntegrationUtils.getSummaryPermissionsChecked(user, workItem, messageSource);

		// A blank external ID stops before any lookup, with a missing-channelId error.
		if (StringUtils.isBlank(channelId)) {
			result.put("error", messageSource.getMessage("slack.manageChannels.errors.missing.channelId", null, user.getLocale()));
			return;
		}

		ReferenceDto workItemReference = new ReferenceDto<>(workItem);

		String userOauthToken = userSettingSupport.getUserSetting(user, UserSetting.SLACK_USER_TOKEN);

		ChatOpsChannelManagementSupport support = chatOpsPlatformImplHelper.getChatOpsChannelManagementSupport();

		if (support == null) {
			logger.warn("There is no channel management support provided");
		}

		try {
			// checking if the channel is already registered in the database, if not we create it
			// we have to get the Entry of the channel by external ID, and if it does not exit, create a new channel for that
			ChatOpsChannelDto existingChannel = chatOpsSupport.findChannelByExternalId(user, channelId);

			if (logger.isDebugEnabled()) {
				logger.debug("The following chatOpsChannelDto found with external ID: " + channelId + " : " + existingChannel);
			}

			if (existingChannel != null) {

				if (logger.isDebugEnabled()) {
					logger.debug("There is an existing chatOpsChannelDto which can be joined: " + existingChannel);
				}

				List<ChatOpsChannelDto> existingAssociatedChannels = chatOpsSupport.findChannelsByAssociatedObject(request,
								user, workItemReference);

				if (logger.isDebugEnabled()) {
					logger.debug("Associated channels of " + workItem + " : " + existingAssociatedChannels);
				}

				// we try to join an existing channel, which is already joined
				if (existingAssociatedChannels.contains(existingChannel)) {
					result.put("error", messageSource.getMessage("slack.manageChannels.errors.alreadyAttached",
									new Object[]{existingChannel.getName(), workItemName}, user.getLocale()));
				}

				// if the channel name was blank, it means that we have to get it from the api
				if (StringUtils.isBlank(channelName)) {
					ChatOpsChannel channelInfo = support.getChannelInfo(user, userOauthToken, channelId, isPrivate, result);

					if (result.containsKey("error") || result.containsKey("warning")) {
						return;
					}

					channelName = channelInfo.getName();
				}

			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("There is no chatOpsChannelDto found by external id for channel with name=" + channelName + " and ID=" + channelId + " so creating it");
				}

				// New local records are created in the work item's project with the requested
				// privacy flag.
				ChatOpsChannelDto channelDto = support.createChatOpsChannelDto(request, workItem.getProject(),
								channelName, channelId, isPrivate);
				chatOpsSupport.createChannel(request, user, channelDto, workItem.getProject(), null);
				existingChannel = channelDto;
			}

			if (logger.isDebugEnabled()) {
				logger.debug("Associating chatOpsChannelDto: " + existingChannel + " to work item: " + workItem);
			}

			chatOpsSupport.addObjectToChannel(request, user, existingChannel.getId(),
							Collections.singletonList(workItemReference));

			// The success message takes the item summary and the channel name as its two
			// arguments.
			result.put("success", messageSource.getMessage("slack.attachchannel.done", new Object[]{workItemName, existingChannel.getName()}, user.getLocale()));

			AttachedChatOpsChannel attachedChannel = new AttachedChatOpsChannel(existingChannel, messageSource);

			result.put("attachedChannel", attachedChannel);

		} catch (Exception ex) {
			logger.warn(ex.getMessage(), ex);
			result.put("error", messageSource.getMessage("slack.errorOccurred", null, user.getLocale()));
		}

		// The token is checked only after linking. A user without one still gets the local link,
		// but the map then holds a "warning" next to "success".
		if (StringUtils.isBlank(userOauthToken)) {
			result.put("warning", messageSource.getMessage("slack.accounts.notconnected", null, user.getLocale()));
		} else {
			// invite the users added on the UI to the channel, if there were any
			support.inviteUsersToChatOpsChannel(user, userOauthToken, channelId, isPrivate, userIds, result);
			if (result.containsKey("error") || result.containsKey("warning")) {
				return;
			}
		}

	}
}
