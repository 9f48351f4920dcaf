package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

/**
 * The number of subscribers, threads and messages of a forum, and whether the current user is subscribed.
 */
public class ForumStatsDto implements BaseDto {

	private ForumDto forum;
	/**
	 * The counts are null when not set, not 0.
	 */
	private Integer subscribers;
	private Integer threads;
	private Integer messages;
	/**
	 * Depends on the current user, so a stats object describes one user's view.
	 */
	private Boolean subscribedByUser;

	public ForumStatsDto() {
	}

	public ForumDto getForum() {
		return forum;
	}

	public void setForum(ForumDto forum) {
		this.forum = forum;
	}

	public Integer getSubscribers() {
		return subscribers;
	}

	public void setSubscribers(Integer subscribers) {
		this.subscribers = subscribers;
	}

	public Integer getThreads() {
		return threads;
	}

	public void setThreads(Integer threads) {
		this.threads = threads;
	}

	public Integer getMessages() {
		return messages;
	}

	public void setMessages(Integer messages) {
		this.messages = messages;
	}

	public Boolean getSubscribedByUser() {
		return subscribedByUser;
	}

	public void setSubscribedByUser(Boolean subscribedByUser) {
		this.subscribedByUser = subscribedByUser;
	}
}
