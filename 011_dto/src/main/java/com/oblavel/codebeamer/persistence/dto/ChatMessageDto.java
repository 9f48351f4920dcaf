/*
 * Holds one message posted to a chat, which is itself an artifact, with its submitter, time and
 * text, and orders messages by submission time.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

import java.util.Date;

public class ChatMessageDto implements BaseDto, Comparable {
	private ArtifactDto chat;
	private UserDto submitter;
	private Date submittedAt;
	private String message;

	public ArtifactDto getChat() {
		return chat;
	}
	
	public void setChat(ArtifactDto chat) {
		this.chat = chat;
	}
		
	public UserDto getSubmitter() {
		return submitter;
	}

	public void setSubmitter(UserDto submittedBy) {
		this.submitter = submittedBy;
	}

	public Date getSubmittedAt() {
		return submittedAt;
	}

	public void setSubmittedAt(Date submitted_at) {
		this.submittedAt = submitted_at;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public int compareTo(Object obj) {
		final ChatMessageDto other = (ChatMessageDto) obj;
		// Both messages need a submission time; a null there, or an argument that is not a
		// ChatMessageDto, throws.
		return getSubmittedAt().compareTo(other.getSubmittedAt());
	}
	
	@Override
	public String toString() {
		// Requires chat to be set.
		return "[" + chat.getName() + "]" + message;
	}


}
