/*
 * Keeps the UserCompletionInfo entries of users who finished a review in one HashSet, serialized
 * as completionInfo, and answers per-user lookups by matching user ids.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Contains the info if the participants of a {@link ReviewDto} marked the review as completed.
 */
public class ReviewCompletionStatusDto {

	@JsonProperty("completionInfo")
	private Set<UserCompletionInfo> completionInfo = new HashSet<>();

	/**
	 * Copies the given set, so later changes to the caller's set do not affect this object; a null
	 * argument makes the HashSet constructor throw.
	 */
	public ReviewCompletionStatusDto(Set<UserCompletionInfo> completionInfo) {
		 this.completionInfo = new HashSet<>(completionInfo);
	}

	public ReviewCompletionStatusDto() {}

	public static ReviewCompletionStatusDto createDefault() {
		return new ReviewCompletionStatusDto();
	}

	@JsonIgnore
	public Collection<Integer> getUsers() {
		return completionInfo.stream()
				.map(UserCompletionInfo::getUserId)
				.collect(Collectors.toSet());
	}

	public void addUserCompletionInfo(UserCompletionInfo completionInfo) {
		this.completionInfo.add(completionInfo);
	}

	public void removeUserCompletionInfo(UserDto user) {
		getUserCompletionInfo(user).ifPresent(info -> completionInfo.remove(info));
	}

	public void removeAllUserCompletionInfo() {
		this.completionInfo = new HashSet<>();
	}

	/**
	 * Returns the first entry whose user id equals user.getId(). A null user, or an entry with a
	 * null user id reached before a match, makes this throw NullPointerException.
	 */
	public Optional<UserCompletionInfo> getUserCompletionInfo(UserDto user) {
		return completionInfo.stream().filter(info -> info.getUserId().equals(user.getId())).findFirst();
	}
	
	public boolean isUserCompletedReview(UserDto user) {
		return getUserCompletionInfo(user).isPresent();
	}
}
