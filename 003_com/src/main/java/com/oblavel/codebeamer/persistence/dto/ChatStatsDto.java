package com.oblavel.codebeamer.persistence.dto;

/**
 * Holds the daily and total posts of a chat.
 */
public class ChatStatsDto extends ArtifactDto {

	/**
	 * Boxed counts, so null means not set, which is not the same as zero posts.
	 */
	private Integer todayPosts;
	private Integer totalPosts;

	public ChatStatsDto() {
	}

	/**
	 * The stats of the given chat (artifact).
	 */
	public ChatStatsDto(ArtifactDto chat, Integer todayPosts, Integer totalPosts) {
		super(chat);
		this.todayPosts = todayPosts;
		this.totalPosts = totalPosts;
	}
	
	public Integer getTodayPosts() {
		return todayPosts;
	}
	public void setTodayPosts(Integer todayPosts) {
		this.todayPosts = todayPosts;
	}
	public Integer getTotalPosts() {
		return totalPosts;
	}
	public void setTotalPosts(Integer totalPosts) {
		this.totalPosts = totalPosts;
	}
		
}
