package com.oblavel.codebeamer.chatops;

import com.oblavel.codebeamer.chatops.slack.vo.AttachedChatOpsChannel;
import com.oblavel.codebeamer.persistence.dto.ChatOpsChannelDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.ResponseEntity;

/**
 * Channel operations for the enabled chat platform; options carries platform-specific extra
 * arguments.
 */
public interface ChatOpsChannelManagementSupport extends ChatOpsPlatformDependent {

	public List<AttachedChatOpsChannel> getAttachedChannelsOfWorkItem(HttpServletRequest request, Integer workItemId, Map<String, Object> options);

	/**
	 * allowZeroUser is passed through to the platform lookup without being interpreted here.
	 */
	public List<ChatOpsChannel> getChannelList(UserDto u, String nameFilter, boolean allowZeroUser, Map<String, Object> options);

	public ChatOpsChannel createChannel(UserDto u, String channelName, String description, boolean privateChannel, Map<String, Object> options);

	/**
	 * A channel can be identified by its id or its name, together with its private flag.
	 */
	public ChatOpsChannel getChannelInfo(UserDto u, String groupChannelId, String channelName, boolean privateChannel, Map<String, Object> options);

	public void setTopicOfChannel(UserDto u, String groupChannelId, String channelName, boolean privateChannel, String channelTopic, Map<String, Object> options);

	public void setPurposeOfChannel(UserDto u, String groupChannelId, String channelName, boolean privateChannel, String channelPurpose, Map<String, Object> options);

	public ChatOpsSendMessageResponse sendMessage(String channelId, String channelName, String message, Map<String, Object> options);

	/**
	 * Sends a prepared response body instead of plain text.
	 */
	public ChatOpsSendMessageResponse sendMessage(String channelId, ResponseEntity message, String channelName, Map<String, Object> options);

	/**
	 * messageThreadId names the thread to reply in.
	 */
	public void sendMessageToThread(String channelId, String channelName, String message, Map<String, Object> options, String messageThreadId);

	public void inviteUsersToChatOpsChannel(UserDto u, String groupChannelId, String groupChannelName, boolean privateChannel, String[] users, Map<String, Object> options);

	public ChatOpsChannelDto createChatOpsChannelDto(HttpServletRequest request, ProjectDto project, String channelId, String channelName, boolean privateChannel);

	public ChatOpsChannel findChatOpsChannel(UserDto u, String groupChannelId, String groupChannelName, boolean privateChannel, Map<String, Object> options);

	public String getWorkspaceDomain();

	/**
	 * Builds a link to one message in a channel.
	 */
	public String getMessageThreadUrl(String channelId, String messageId);

}
