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
 * Channel operations for the enabled chat platform; the result map receives the error and warning
 * messages.
 */
public interface ChatOpsChannelManagementSupport extends ChatOpsPlatformDependent {

	public List<AttachedChatOpsChannel> getAttachedChannelsOfWorkItem(HttpServletRequest request, Integer workItemId, Map<String, Object> model);

	/**
	 * privateChannels is passed through to the platform lookup without being interpreted here.
	 */
	public List<ChatOpsChannel> getChannelList(UserDto u, String userToken, boolean privateChannels, Map<String, Object> result);

	public ChatOpsChannel createChannel(UserDto u, String userToken, String channelName, boolean privateChannel, Map<String, Object> result);

	/**
	 * The channel is identified by its id, together with its private flag.
	 */
	public ChatOpsChannel getChannelInfo(UserDto u, String userToken, String channelId, boolean privateChannel, Map<String, Object> result);

	public void setTopicOfChannel(UserDto u, String userToken, String channelId, boolean privateChannel, String channelTopic, Map<String, Object> result);

	public void setPurposeOfChannel(UserDto u, String userToken, String channelId, boolean privateChannel, String channelPurpose, Map<String, Object> result);

	public ChatOpsSendMessageResponse sendMessage(String userToken, String message, String channelId, Map<String, Object> result);

	/**
	 * Sends a prepared response body instead of plain text.
	 */
	public ChatOpsSendMessageResponse sendMessage(String userToken, ResponseEntity message, String channelId, Map<String, Object> result);

	/**
	 * messageThreadId names the thread to reply in.
	 */
	public void sendMessageToThread(String userToken, String message, String channelId, Map<String, Object> result, String messageThreadId);

	public void inviteUsersToChatOpsChannel(UserDto u, String userToken, String channelId, boolean privateChannel, String[] users, Map<String, Object> result);

	public ChatOpsChannelDto createChatOpsChannelDto(HttpServletRequest request, ProjectDto project, String channelName, String channelId, boolean privateChannel);

	public ChatOpsChannel findChatOpsChannel(UserDto u, String userToken, String channelIdOrName, boolean privateChannel, Map<String, Object> result);

	public String getWorkspaceDomain();

	/**
	 * Builds a link to a message thread in a channel.
	 */
	public String getMessageThreadUrl(String channelId, String messageThreadId);

}
