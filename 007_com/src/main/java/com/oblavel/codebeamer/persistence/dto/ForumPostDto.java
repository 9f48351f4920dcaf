package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.DescribeableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.WriteControlledDto;
import java.util.Date;

/**
 * A message (post) of a forum thread, optionally with an attachment; the description holds the message body.
 */
public class ForumPostDto extends DescribeableDto implements ReferableDto, WriteControlledDto {

	private ForumDto forum;
	private Integer threadId;
	/**
	 * Id of the post this one answers, if any.
	 */
	private Integer replyToId;
	private String subject;
	private UserDto submitter;
	private Date submittedAt;
	private String attachmentFileName;
	private String attachmentMimeType;
	/**
	 * Integer, so a length above Integer.MAX_VALUE cannot be held.
	 */
	private Integer attachmentLength;
	/**
	 * Boolean so that "not known" (null) stays apart from false.
	 */
	private Boolean attachmentIndexed;
	private boolean writable;

	public ForumPostDto() {
	}

	public ForumDto getForum() {
		return forum;
	}

	public void setForum(ForumDto forum) {
		this.forum = forum;
	}

	public Integer getThreadId() {
		return threadId;
	}

	public void setThreadId(Integer threadId) {
		this.threadId = threadId;
	}

	public Integer getReplyToId() {
		return replyToId;
	}

	public void setReplyToId(Integer replyToId) {
		this.replyToId = replyToId;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public UserDto getSubmitter() {
		return submitter;
	}

	public void setSubmitter(UserDto submitter) {
		this.submitter = submitter;
	}

	public Date getSubmittedAt() {
		return submittedAt;
	}

	public void setSubmittedAt(Date submittedAt) {
		this.submittedAt = submittedAt;
	}

	public String getAttachmentFileName() {
		return attachmentFileName;
	}

	public void setAttachmentFileName(String attachmentFileName) {
		this.attachmentFileName = attachmentFileName;
	}

	public String getAttachmentMimeType() {
		return attachmentMimeType;
	}

	public void setAttachmentMimeType(String attachmentMimeType) {
		this.attachmentMimeType = attachmentMimeType;
	}

	public Integer getAttachmentLength() {
		return attachmentLength;
	}

	public void setAttachmentLength(Integer attachmentLength) {
		this.attachmentLength = attachmentLength;
	}

	public Boolean getAttachmentIndexed() {
		return attachmentIndexed;
	}

	public void setAttachmentIndexed(Boolean attachmentIndexed) {
		this.attachmentIndexed = attachmentIndexed;
	}

	@Override
	public boolean isWritable() {
		return writable;
	}

	@Override
	public void setWritable(boolean writable) {
		this.writable = writable;
	}
	/**
	 * @return the project of the forum of this post
	 */
	public ProjectDto getProject() {
		// Null when the post has no forum.
		return forum != null ? forum.getProject() : null;
	}

	@Override
	public String getShortDescription() {
		// The subject, not the body, serves as short description.
		return subject;
	}

	@Override
	public String getUrlLink() {
		// Uses the thread id, not the post id, so every post of a thread gets the same link.
		return "/proj/forum/viewMessage.do?thread_id=" + threadId;
	}

	@Override
	public String getInterwikiLink() {
		// Also uses the thread id, so all posts of a thread share this link.
		return "[FTC:" + threadId + "]";
	}

	@Override
	public String getIconUrl() {
		return "/images/entity/forumpost.gif";
	}
}
