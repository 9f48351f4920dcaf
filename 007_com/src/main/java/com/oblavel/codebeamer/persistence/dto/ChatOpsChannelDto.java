package com.oblavel.codebeamer.persistence.dto;

import java.util.Map;

/**
 * A chat channel (e.g. a Slack channel) bound to a project or item: its id and name on the chat
 * platform.
 */
public class ChatOpsChannelDto extends ArtifactDto {

	private String externalChannelId;
	private String channelName;
	private boolean privateChannel;
	private ChannelType channelType;

	public ChatOpsChannelDto() {
	}

	public ChatOpsChannelDto(ChatOpsChannelDto channel) {
		this(channel, null, null);
	}

	/**
	 * With a null channel only the super call runs, so the chat fields keep their defaults.
	 */
	public ChatOpsChannelDto(ChatOpsChannelDto channel, ArtifactAdditionalInfoDto additional, Map<String, Object> attributes) {
		super(channel, additional, attributes);
		if (channel != null) {
			this.externalChannelId = channel.externalChannelId;
			this.channelName = channel.channelName;
			this.privateChannel = channel.privateChannel;
			// Copies are shallow: the new object shares the same strings and enum constant.
			this.channelType = channel.channelType;
		}
	}

	@Override
	public ChatOpsChannelDto clone() {
		// Narrows the return type; the cast needs super.clone() to return an instance of this
		// class.
		return (ChatOpsChannelDto) super.clone();
	}

	public String getExternalChannelId() {
		return externalChannelId;
	}

	public void setExternalChannelId(String externalChannelId) {
		this.externalChannelId = externalChannelId;
	}

	public String getChannelName() {
		return channelName;
	}

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	/**
	 * Named isPrivate/setPrivate because "private" is a keyword and cannot be the field name.
	 */
	public boolean isPrivate() {
		return privateChannel;
	}

	public void setPrivate(boolean privateChannel) {
		this.privateChannel = privateChannel;
	}

	public ChannelType getChannelType() {
		return channelType;
	}

	public void setChannelType(ChannelType channelType) {
		this.channelType = channelType;
	}
}
