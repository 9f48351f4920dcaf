package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;
import java.util.List;

/**
 * Who gets notified about a comment: users (by id, resolved to users) and plain email addresses, with the subject of the notification email.
 */
public class CommentSubscriptionDto implements BaseDto {

	private List<String> emailAddresses;
	private List<Integer> userIds;
	/**
	 * Null until filled from userIds; nothing here keeps the two lists in step.
	 */
	private List<UserDto> users;
	private String emailSubject;

	public CommentSubscriptionDto() {
	}

	/**
	 * The lists are kept as passed, not copied, so later changes to them show here too; users
	 * stays null.
	 */
	public CommentSubscriptionDto(List<String> emailAddresses, List<Integer> userIds, String emailSubject) {
		this.emailAddresses = emailAddresses;
		this.userIds = userIds;
		this.emailSubject = emailSubject;
	}

	public List<String> getEmailAddresses() {
		return emailAddresses;
	}

	public void setEmailAddresses(List<String> emailAddresses) {
		this.emailAddresses = emailAddresses;
	}

	public List<Integer> getUserIds() {
		return userIds;
	}

	public void setUserIds(List<Integer> userIds) {
		this.userIds = userIds;
	}

	public List<UserDto> getUsers() {
		return users;
	}

	public void setUsers(List<UserDto> users) {
		this.users = users;
	}

	public String getEmailSubject() {
		return emailSubject;
	}

	public void setEmailSubject(String emailSubject) {
		this.emailSubject = emailSubject;
	}
}
