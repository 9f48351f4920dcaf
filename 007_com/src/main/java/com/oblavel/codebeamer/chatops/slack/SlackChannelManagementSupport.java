/*
 * Carries out chat-ops channel operations against Slack: listing, finding, creating and describing
 * channels, setting topic and purpose, inviting users, and posting messages. Each operation calls
 * SlackRestApi with a user token and copies the returned Slack Channel objects into
 * platform-neutral ChatOpsChannel values. Slack exceptions are caught and turned into localized
 * messages in the caller's map under "error", "warning" and "permissionAuthUrl", while the method
 * returns null or an empty list, so callers must read that map to learn why.
 * getAttachedChannelsOfWorkItem joins the stored channel associations of a work item with the
 * user's Slack private-channel membership to decide which channels the user may see.
 */
package com.oblavel.codebeamer.chatops.slack;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.chatops.ChatOpsChannel;
import com.oblavel.codebeamer.chatops.ChatOpsChannelManagementSupport;
import com.oblavel.codebeamer.chatops.ChatOpsPlatform;
import com.oblavel.codebeamer.chatops.ChatOpsSendMessageResponse;
import com.oblavel.codebeamer.chatops.slack.config.SlackWorkspaceConfig;
import com.oblavel.codebeamer.chatops.slack.utils.ChatOpsIntegrationUtils;
import com.oblavel.codebeamer.chatops.slack.utils.MissingSlackPermissionScopeException;
import com.oblavel.codebeamer.chatops.slack.utils.SlackChannelNameTakenException;
import com.oblavel.codebeamer.chatops.slack.utils.SlackChannelNameTooLongException;
import com.oblavel.codebeamer.chatops.slack.utils.SlackChannelNamingException;
import com.oblavel.codebeamer.chatops.slack.utils.SlackChannelNotFoundException;
import com.oblavel.codebeamer.chatops.slack.utils.SlackInvalidAuthException;
import com.oblavel.codebeamer.chatops.slack.utils.SlackTokenRevokedException;
import com.oblavel.codebeamer.chatops.slack.vo.AttachedChatOpsChannel;
import com.oblavel.codebeamer.chatops.slack.vo.Channel;
import com.oblavel.codebeamer.chatops.slack.vo.SlackPayload;
import com.oblavel.codebeamer.chatops.slack.vo.SlackPostMessageResponse;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.chat.ChatOpsSupport;
import com.oblavel.codebeamer.controller.usersettings.UserSetting;
import com.oblavel.codebeamer.controller.usersettings.UserSettingSupport;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.support.EntityReferenceResolver;
import com.oblavel.codebeamer.persistence.dto.ChannelType;
import com.oblavel.codebeamer.persistence.dto.ChatOpsChannelDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.http.ResponseEntity;

/**
 * Chosen for a platform through isResponsibleForChatOpsPlatform. Spring injects its collaborators,
 * and it holds no state of its own besides them.
 */
public class SlackChannelManagementSupport implements ChatOpsChannelManagementSupport {

	private static final Logger logger = Logger.getLogger(SlackChannelManagementSupport.class);

	@Autowired
	private EntityReferenceResolver entityReferenceResolver;

	@Autowired
	private UserManager userManager;

	@Autowired
	private SlackRestApi slackRestApi;

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private MessageSource messageSource;

	@Autowired
	private UserSettingSupport userSettingSupport;

	@Autowired
	private ChatOpsSupport chatOpsSupport;

	@Override
	public boolean isResponsibleForChatOpsPlatform(ChatOpsPlatform platform) {
		// Calling equals on the constant makes a null platform return false instead of throwing.
		return ChatOpsPlatform.SLACK.equals(platform);
	}

	@Override
	public List<AttachedChatOpsChannel> getAttachedChannelsOfWorkItem(HttpServletRequest request, Integer workItemId, Map<String, Object> model) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		List<AttachedChatOpsChannel> result = new ArrayList<AttachedChatOpsChannel>();

		// The lookup runs as the current user. An unknown ID puts a localized error naming the ID
		// into the model and returns null, which differs from an empty list of channels.
		TrackerItemDto workItem = trackerItemManager.findById(user, workItemId);
		if (workItem == null) {
			logger.warn("cannot find work item with ID: " + workItemId);
			model.put("error", messageSource.getMessage("slack.commands.noWorkItemWithId",
					new Object[]{workItemId.toString()}, user.getLocale()));
			return null;
		}
		// This is the current user's own token, so the private list below holds the private
		// channels seen with that user's rights, which is what the visibility filter needs.
		String userOauthToken = userSettingSupport.getUserSetting(user, UserSetting.SLACK_USER_TOKEN);

		List<String> usersPrivateChannelIds = new ArrayList<String>();
		// get private slack channels of the currently logged in user
		try {
			List<Channel> privateChannels = slackRestApi.getChannelList(userOauthToken, true);
			if (logger.isDebugEnabled()) {
				logger.debug("Private Slack channels for " + user + " : " + privateChannels);
			}
			// A null list counts as a failed query: the whole method stops with an error and
			// returns null rather than showing only public channels.
			if (privateChannels == null) {
				model.put("error", messageSource.getMessage("slack.manageChannels.error.queryChannels.private", null, user.getLocale()));
				return null;
			} else {
				if (privateChannels != null) {
					for (Channel privateChannel : privateChannels) {
						usersPrivateChannelIds.add(privateChannel.getId());
					}
				}
			}
		} catch (MissingSlackPermissionScopeException ex) {
			// After a missing scope or a revoked token the method does not stop. It goes on with
			// an empty private ID list, so only public associated channels come back, together
			// with an error in the model.
			model.put("error", messageSource.getMessage("slack.permissions.missing.getPrivateChannels", null, user.getLocale()));
			// The URL is built from the scopes the exception reports, so the page can send the
			// user to grant just those scopes.
			model.put("permissionAuthUrl", ChatOpsIntegrationUtils.createMissinSlackgPermissionAuthorizationUrl(ex.getMissingPermissions()));
		} catch (SlackTokenRevokedException ex) {
			model.put("error", messageSource.getMessage("slack.errors.tokenrevoked", null, user.getLocale()));
		}

		try {
			// get all channels which are associated with the selected work-item
			List<ChatOpsChannelDto> associatedChannels = chatOpsSupport.findChannelsByAssociatedObject(request, user, new ReferenceDto(workItem));
			if (logger.isDebugEnabled()) {
				logger.debug("Associated channels for " + workItem + " : " + associatedChannels);
			}

			// filter only slack channels
			List<ChatOpsChannelDto> associatedSlackChannels = new ArrayList<ChatOpsChannelDto>();
			for (ChatOpsChannelDto chatOpsChannelDto : associatedChannels) {
				if (ChannelType.SLACK.equals(chatOpsChannelDto.getChannelType())) {
					associatedSlackChannels.add(chatOpsChannelDto);
				}
			}
			if (logger.isDebugEnabled()) {
				logger.debug("Associated slack channels for " + workItem + " : " + associatedSlackChannels);
			}

			// filter only such channels where we have privileges (public channels or private
			// channels where the user is a member)
			for (ChatOpsChannelDto channel : associatedSlackChannels) {
				// Public channels are always kept. A private one is kept only if its external ID
				// is among the user's private channel IDs, e.g. a private channel with ID "G1"
				// appears only when "G1" came back from Slack above.
				if (!channel.isPrivate() || usersPrivateChannelIds.contains(channel.getExternalChannelId())) {
					result.add(new AttachedChatOpsChannel(channel, messageSource));
				}
			}
			if (logger.isDebugEnabled()) {
				logger.debug("Visible channels that associated with " + workItem + " for " + user + " : " + result);
			}
			return result;
		} catch (AccessRightsException ex) {
			// A rights failure gives a generic error and null, not a partial list.
			logger.warn(ex.getMessage(), ex);
			model.put("error", messageSource.getMessage("slack.errorOccurred", null, user.getLocale()));
			return null;
		}
	}

	@Override
	public List<ChatOpsChannel> getChannelList(UserDto user, String userToken, boolean privateChannels, Map<String, Object> result) {
		try {
			List<Channel> channels = slackRestApi.getChannelList(userToken, privateChannels);
			if (channels == null) {
				// The message key depends on which kind of list failed: private lists get a
				// specific key, public lists the generic one.
				result.put("error", messageSource.getMessage(privateChannels ? "slack.manageChannels.error.queryChannels.private" : "slack.errorOccurred", null, user.getLocale()));
				// Collections.EMPTY_LIST is a shared immutable raw list, so callers must not add
				// to it.
				return Collections.EMPTY_LIST;
			}
			List<ChatOpsChannel> chatOpsChannels = new ArrayList<ChatOpsChannel>();
			// Only ID and name are copied into the neutral channel.
			for (Channel channel : channels) {
				ChatOpsChannel chatOpsChannel = new ChatOpsChannel();
				chatOpsChannel.setId(channel.getId());
				chatOpsChannel.setName(channel.getName());
				chatOpsChannels.add(chatOpsChannel);
			}
			return chatOpsChannels;
		} catch (MissingSlackPermissionScopeException ex) {
			// The message names the scope family the user lacks, chosen by the privateChannels
			// flag.
			if (privateChannels) {
				result.put("error",
						messageSource.getMessage("slack.permissions.missing.getPrivateChannels", null, user.getLocale()));
			} else {
				result.put("error",
						messageSource.getMessage("slack.permissions.missing.getPublicChannels", null, user.getLocale()));
			}
			result.put("permissionAuthUrl",
					ChatOpsIntegrationUtils.createMissinSlackgPermissionAuthorizationUrl(ex.getMissingPermissions()));
		} catch (SlackTokenRevokedException ex) {
			result.put("error", messageSource.getMessage("slack.errors.tokenrevoked", null, user.getLocale()));
		}
		// Reached only after a caught Slack error (a null channel list is handled the same way
		// above). Callers must check the map to tell this apart
		// from a workspace that has no channels.
		return Collections.EMPTY_LIST;
	}

	@Override
	public ChatOpsChannel createChannel(UserDto user, String userToken, String channelName, boolean privateChannel, Map<String, Object> result) {
		if (logger.isDebugEnabled()) {
			logger.debug("Creating slack channel: [" + channelName + "] private=" + privateChannel + " with user: " + user);
		}
		try {
			Channel createdChannel = slackRestApi.createChannel(userToken, channelName, privateChannel);
			// A null channel from the client is a failure without an exception and gets a generic
			// create error.
			if (createdChannel == null) {
				result.put("error", messageSource.getMessage("slack.manageChannels.errors.channelCreate", null, user.getLocale()));
				return null;
			} else {
				ChatOpsChannel chatOpsChannel = new ChatOpsChannel();
				chatOpsChannel.setId(createdChannel.getId());
				chatOpsChannel.setName(createdChannel.getName());
				return chatOpsChannel;
			}
		} catch (MissingSlackPermissionScopeException ex) {
			if (privateChannel) {
				result.put("error", messageSource.getMessage("slack.permissions.missing.createPrivateChannel", null, user.getLocale()));
			} else {
				result.put("error", messageSource.getMessage("slack.permissions.missing.createPublicChannel", null, user.getLocale()));
			}
			result.put("permissionAuthUrl", ChatOpsIntegrationUtils.createMissinSlackgPermissionAuthorizationUrl(ex.getMissingPermissions()));
		} catch (SlackChannelNamingException ex) {
			logger.warn(ex.getMessage(), ex);
			// The naming exception carries its own message key, so each kind of naming rule gets
			// its own text.
			result.put("error", messageSource.getMessage(ex.getErrorMessageSourceCode(), null, user.getLocale()));
		} catch (SlackChannelNameTooLongException ex) {
			logger.warn(ex.getMessage(), ex);
			// The limit comes from the exception and fills the message argument, so the text shows
			// the limit Slack reported.
			result.put("error", messageSource.getMessage("slack.createchannel.tooLong", new Object[]{ex.getMaxLength()}, user.getLocale()));
		} catch (SlackChannelNameTakenException ex) {
			logger.warn(ex.getMessage(), ex);
			result.put("error", messageSource.getMessage("slack.createchannel.nameTaken", null, user.getLocale()));
		} catch (SlackTokenRevokedException ex) {
			logger.warn(ex.getMessage(), ex);
			result.put("error", messageSource.getMessage("slack.errors.tokenrevoked", null, user.getLocale()));
		}
		// Every caught failure ends here with null; the map holds the reason.
		return null;
	}

	@Override
	public ChatOpsChannel getChannelInfo(UserDto user, String userToken, String channelId, boolean privateChannel, Map<String, Object> result) {
		try {
			// The private flag is passed through to the client, which decides which Slack lookup
			// is used. Only ID and name are copied.
			Channel channelInfo = slackRestApi.getChannelInfo(userToken, channelId, privateChannel);
			ChatOpsChannel chatOpsChannel = new ChatOpsChannel();
			chatOpsChannel.setId(channelInfo.getId());
			chatOpsChannel.setName(channelInfo.getName());
			return chatOpsChannel;
		} catch (MissingSlackPermissionScopeException ex) {
			if (privateChannel) {
				result.put("error",
						messageSource.getMessage("slack.permissions.missing.getPrivateChannels", null, user.getLocale()));
			} else {
				result.put("error",
						messageSource.getMessage("slack.permissions.missing.getPublicChannels", null, user.getLocale()));
			}
			result.put("permissionAuthUrl",
					ChatOpsIntegrationUtils.createMissinSlackgPermissionAuthorizationUrl(ex.getMissingPermissions()));
		} catch (SlackChannelNotFoundException ex) {
			// The requested ID becomes the message argument so the user sees which channel was
			// missing.
			result.put("error", messageSource.getMessage("slack.errors.channelNotFound", new Object[]{channelId}, user.getLocale()));
		} catch (SlackTokenRevokedException ex) {
			result.put("error", messageSource.getMessage("slack.errors.tokenrevoked", null, user.getLocale()));
		}
		return null;
	}

	@Override
	public void setTopicOfChannel(UserDto user, String userToken, String channelId, boolean privateChannel, String topic, Map<String, Object> result) {
		try {
			// The client takes the topic before the channel ID, the reverse of this method's
			// parameter order.
			slackRestApi.setTopicOfChannel(userToken, topic, channelId, privateChannel);
		} catch (SlackInvalidAuthException e) {
			logger.warn(e.getMessage(), e);
			// Invalid authentication is reported under "warning", not "error", so a caller that
			// checks only "error" treats this case as success.
			result.put("warning", messageSource.getMessage("slack.accounts.notconnected", null, user.getLocale()));
		} catch (SlackTokenRevokedException e) {
			logger.warn(e.getMessage(), e);
			result.put("error", messageSource.getMessage("slack.errors.tokenrevoked", null, user.getLocale()));
		} catch (MissingSlackPermissionScopeException e) {
			logger.warn(e.getMessage(), e);
			if (privateChannel) {
				result.put("error", messageSource.getMessage("slack.permissions.missing.setTopicOfPrivateChannel", null, user.getLocale()));
			} else {
				result.put("error", messageSource.getMessage("slack.permissions.missing.setTopicOfPublicChannel", null, user.getLocale()));
			}
			result.put("permissionAuthUrl", ChatOpsIntegrationUtils.createMissinSlackgPermissionAuthorizationUrl(e.getMissingPermissions()));
		}
	}

	@Override
	public void setPurposeOfChannel(UserDto user, String userToken, String channelId, boolean privateChannel, String purpose, Map<String, Object> result) {
		try {
			// As with the topic, the purpose text comes before the channel ID in the client call.
			slackRestApi.setPurposeOfChannel(userToken, purpose, channelId, privateChannel);
		} catch (SlackInvalidAuthException e) {
			logger.warn(e.getMessage(), e);
			result.put("warning", messageSource.getMessage("slack.accounts.notconnected", null, user.getLocale()));
		} catch (SlackTokenRevokedException e) {
			logger.warn(e.getMessage(), e);
			result.put("error", messageSource.getMessage("slack.errors.tokenrevoked", null, user.getLocale()));
		} catch (MissingSlackPermissionScopeException e) {
			logger.warn(e.getMessage(), e);
			if (privateChannel) {
				result.put("error", messageSource.getMessage("slack.permissions.missing.setPurposeOfPrivateChannel", null, user.getLocale()));
			} else {
				result.put("error", messageSource.getMessage("slack.permissions.missing.setPurposeOfPublicChannel", null, user.getLocale()));
			}
			result.put("permissionAuthUrl", ChatOpsIntegrationUtils.createMissinSlackgPermissionAuthorizationUrl(e.getMissingPermissions()));
		}
	}

	@Override
	public ChatOpsSendMessageResponse sendMessage(String userToken, String message, String channelId, Map<String, Object> result) {
		SlackPayload slackMessage = new SlackPayload();
		slackMessage.setText(message);
		// The two nulls and the last argument being null mean no thread parent;
		// sendMessageToThread passes its baseMessageTs in that last position.
		ResponseEntity<SlackPostMessageResponse> responseEntity = slackRestApi.sendMessage(slackMessage, channelId, null, userToken, null);
		SlackPostMessageResponse response = responseEntity.getBody();
		ChatOpsSendMessageResponse sendMessageResponse = new ChatOpsSendMessageResponse();
		// On success the Slack timestamp of the new message is kept. That is the value
		// sendMessageToThread takes as baseMessageTs to reply in its thread. Otherwise Slack's
		// error text is returned.
		if (response.isOk()) {
			sendMessageResponse.setSentMessageTimestamp(response.getTs());
		} else {
			sendMessageResponse.setError(response.getError());
		}
		return sendMessageResponse;
	}

	@Override
	public void inviteUsersToChatOpsChannel(UserDto user, String userToken, String channelId, boolean privateChannel, String[] userIds, Map<String, Object> result) {
		// A null or empty array does nothing.
		if (userIds != null && userIds.length > 0) {
			for (String userId : userIds) {
				// Each entry is an interwiki link string. Entries that cannot be decoded, or
				// decode to a reference without an ID, are skipped without any log entry.
				ReferenceDto<?> userRef = entityReferenceResolver.decodeInterwikiLink(userId);
				if (userRef != null && userRef.getId() != null) {
					UserDto inviteUser = userManager.findById(user, userRef.getId());
					// The invitee's Slack user ID comes from their own settings, while the invite
					// itself runs with the inviting user's token.
					String slackUserId = userSettingSupport.getUserSetting(inviteUser, UserSetting.SLACK_USER_ID);
					if (StringUtils.isNotBlank(slackUserId)) {
						slackRestApi.inviteUserToChannel(userToken, slackUserId, channelId, privateChannel);
					} else {
						logger.warn("Cannot invite " + inviteUser + " to slack channel: " + channelId + " because user does not have slack account connection!");
					}
				}
			}
		}
	}

	@Override
	public ChatOpsChannel findChatOpsChannel(UserDto user, String userToken, String channelIdOrName, boolean privateChannel, Map<String, Object> result) {
		if (logger.isDebugEnabled()) {
			logger.debug("Searching for channel in slack: channel name or ID=[" + channelIdOrName + "] private=" + privateChannel);
		}
		// channel ID and name cannot be blank
		if (StringUtils.isBlank(channelIdOrName)) {
			logger.warn("Cannot find channel info without ID or name!");
			return null;
		}
		// maximum channel name length for slack
		if (channelIdOrName.length() > 22) {
			logger.warn("Channel name is too long, the maximum channel name length is: 22");
			result.put("error", messageSource.getMessage("slack.createchannel.tooLong", new Object[]{22}, user.getLocale()));
			return null;
		}
		// Any whitespace character rejects the input, e.g. "team chat".
		Pattern whiteSpacePattern = Pattern.compile("\\s");
		if (whiteSpacePattern.matcher(channelIdOrName).find()) {
			logger.warn("Channel name cannot contain whitespace characters!");
			result.put("error", messageSource.getMessage("slack.createchannel.spaceInName", null, user.getLocale()));
			return null;
		}

		ChatOpsChannel chatOpsChannel = new ChatOpsChannel();
		try {
			// Public or private channels are searched, as privateChannel says. The first channel
			// whose ID or name matches exactly and case-sensitively is returned.
			List<Channel> channelList = slackRestApi.getChannelList(userToken, privateChannel);
			// A null list is treated as empty. The result is then null with no error entry in the
			// map, unlike getChannelList.
			for (Channel channel : channelList != null ? channelList : Collections.<Channel>emptyList()) {
				// The first channel whose ID or name matches exactly, with case counted, is
				// returned.
				if (channel.getId().equals(channelIdOrName) || channel.getName().equals(channelIdOrName)) {
					if (logger.isDebugEnabled()) {
						logger.debug("Found channel in slack: name=[" + channel.getName() + "] id=[" + channel.getId() + "]");
					}
					chatOpsChannel.setId(channel.getId());
					chatOpsChannel.setName(channel.getName());
					return chatOpsChannel;
				}
			}
		} catch (MissingSlackPermissionScopeException ex) {
			result.put("error", messageSource.getMessage("slack.permissions.missing.getPrivateChannels", null, user.getLocale()));
			result.put("permissionAuthUrl", ChatOpsIntegrationUtils.createMissinSlackgPermissionAuthorizationUrl(ex.getMissingPermissions()));
		} catch (SlackTokenRevokedException ex) {
			result.put("error", messageSource.getMessage("slack.errors.tokenrevoked", null, user.getLocale()));
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Could not found the following channel in slack: [" + channelIdOrName + "]");
		}
		return null;
	}

	@Override
	public ChatOpsChannelDto createChatOpsChannelDto(HttpServletRequest request, ProjectDto workItemProject, String channelName, String channelId, boolean privateChannel) {
		// Only name, external ID, SLACK type and private flag are set. The DTO is not saved here;
		// storing it is up to the caller.
		ChatOpsChannelDto channelDto = new ChatOpsChannelDto();
		channelDto.setChannelName(channelName);
		channelDto.setExternalChannelId(channelId);
		channelDto.setChannelType(ChannelType.SLACK);
		channelDto.setPrivate(privateChannel);
		return channelDto;
	}

	@Override
	public String getWorkspaceDomain() {
		// With no workspace configured, or a blank URL below, there is no domain and null is
		// returned.
		SlackWorkspaceConfig workspaceConfig = Config.getSlackConfig().getWorkspaceConfig();
		if(workspaceConfig == null) {
			return null;
		}

		String slackWorkspaceUrl = workspaceConfig.getSlackWorkspaceUrl();
		if (StringUtils.isBlank(slackWorkspaceUrl)){
			return null;
		}
		Pattern workspaceDomainPattern = Pattern.compile("^https:\\/\\/(.+)\\.slack\\.com$");
		Matcher workspaceDomainMatcher = workspaceDomainPattern.matcher(slackWorkspaceUrl);
		if (workspaceDomainMatcher.find()) {
			return workspaceDomainMatcher.group(1);
		}
		return null;
	}

	@Override
	public void sendMessageToThread(String userToken, String message, String channelId, Map<String, Object> result, String baseMessageTs) {
		SlackPayload slackMessage = new SlackPayload();
		slackMessage.setText(message);
		// baseMessageTs is the timestamp of the parent message, which makes this post a reply in
		// its thread. The response is not read and result is not written.
		slackRestApi.sendMessage(slackMessage, channelId, null, userToken, baseMessageTs);
	}

	@Override
	public ChatOpsSendMessageResponse sendMessage(String userToken, ResponseEntity message, String channelId, Map<String, Object> result) {
		SlackPayload slackMessage = new SlackPayload();
		// A body of any other type, or a null body, leads to an empty SlackPayload being sent.
		if(message.getBody() instanceof SlackPayload) {
			slackMessage = (SlackPayload) message.getBody();
		}

		ResponseEntity<SlackPostMessageResponse> responseEntity = slackRestApi.sendMessage(slackMessage, channelId, null, userToken, null);
		SlackPostMessageResponse response = responseEntity.getBody();
		ChatOpsSendMessageResponse sendMessageResponse = new ChatOpsSendMessageResponse();
		if (response.isOk()) {
			sendMessageResponse.setSentMessageTimestamp(response.getTs());
		} else {
			sendMessageResponse.setError(response.getError());
		}
		return sendMessageResponse;
	}

	@Override
	public String getMessageThreadUrl(String channelId, String messageThreadId) {
		// Both IDs are required, since both appear in the URL.
		if (StringUtils.isBlank(channelId) || StringUtils.isBlank(messageThreadId)) {
			logger.warn("Cannot create slack message thread URL without the message thread ID and channel ID!");
			return null;
		}
		StringBuilder messageThreadUrlBuilder = new StringBuilder(ChannelType.SLACK.createExternalChannelUrl(channelId));
		// The thread path follows the channel URL, e.g. channel "C1" and thread "123.45" give the
		// channel URL followed by "/convo/C1-123.45".
		messageThreadUrlBuilder.append("/convo/").append(channelId).append("-").append(messageThreadId);
		return messageThreadUrlBuilder.toString();
	}
}
