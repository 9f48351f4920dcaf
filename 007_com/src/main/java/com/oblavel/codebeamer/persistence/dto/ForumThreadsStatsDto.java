package com.oblavel.codebeamer.persistence.dto;

import java.util.Date;

import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;

/**
 * The statistics of a forum thread (the ID is the thread ID): the number of replies and the time of the last post.
 */
public class ForumThreadsStatsDto extends IdentifiableDto {

	/**
	 * Null when not set, not 0.
	 */
	private Integer replies;
	/**
	 * Time of the most recent post of the thread.
	 */
	private Date lastPost;

	public Integer getReplies() {
		return replies;
	}

	public void setReplies(Integer replies) {
		this.replies = replies;
	}

	public Date getLastPost() {
		return lastPost;
	}

	public void setLastPost(Date lastPost) {
		this.lastPost = lastPost;
	}
}
