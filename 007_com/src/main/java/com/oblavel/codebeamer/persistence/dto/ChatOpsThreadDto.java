package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;
import java.util.Date;

/**
 * The chat message thread that was started for a tracker item in a chat channel.
 */
public class ChatOpsThreadDto implements BaseDto {

	/**
	 * Kept as text, unlike the numeric item id; nothing here parses it.
	 */
	private String threadId;
	/**
	 * The tracker item the thread was started for.
	 */
	private Integer itemId;
	private UserDto user;
	private Date createdAt;

	public ChatOpsThreadDto() {
	}

	public String getThreadId() {
		return threadId;
	}

	public void setThreadId(String threadId) {
		this.threadId = threadId;
	}

	public Integer getItemId() {
		return itemId;
	}

	public void setItemId(Integer itemId) {
		this.itemId = itemId;
	}

	public UserDto getUser() {
		return user;
	}

	public void setUser(UserDto user) {
		this.user = user;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}
}
