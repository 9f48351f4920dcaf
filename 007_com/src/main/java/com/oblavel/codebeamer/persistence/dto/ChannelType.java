package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.chatops.ChatOpsPlatform;

/**
 * The chat platform a chat channel belongs to.
 */
public enum ChannelType {

	SLACK(ChatOpsPlatform.SLACK, "https://app.slack.com/client/");

	private final ChatOpsPlatform platform;
	private final String channelUrlPrefix;

	ChannelType(ChatOpsPlatform platform, String channelUrlPrefix) {
		this.platform = platform;
		this.channelUrlPrefix = channelUrlPrefix;
	}

	/**
	 * @return the web URL of the channel with the given id on this platform
	 */
	public String createExternalChannelUrl(String channelId) {
		// The id is appended directly to the prefix; a null id gives the prefix followed by
		// "null".
		return channelUrlPrefix + channelId;
	}

	/**
	 * @return the channel type of the chat platform enabled in the configuration, or null if none
	 */
	public static ChannelType findByCurrentlyEnabledChatOpsPlatform() {
		// A missing chat configuration leaves enabled null. Since no constant has a null platform,
		// the result is then null.
		ChatOpsPlatform enabled = Config.getChatOpsPlatformConfig() != null ? Config.getChatOpsPlatformConfig().getEnabledChatOpsPlatform() : null;
		for (ChannelType type : values()) {
			// Enum constants are singletons, so identity comparison is enough.
			if (type.platform == enabled) {
				return type;
			}
		}
		return null;
	}
}
