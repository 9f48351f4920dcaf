package com.oblavel.codebeamer.servlet.bugs.controller;

import com.oblavel.codebeamer.persistence.dto.ReviewCommentType;
import com.oblavel.codebeamer.struts.UploadFileForm;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/**
 * Command for adding or editing a comment (attachment) of an issue.
 */
public class AddAttachmentCommand extends UploadFileForm {

	/**
	 * Attribute key under which the controller stores the comment type on the saved artifact.
	 */
	public static final String COMMENT_TYPE = "commentType";
	public static final String COMMENTED_VERSION = "commentedVersion";

	/** Tracker ID - Issue type */
	private Integer tracker_id = null;
	/** Tracker Item ID - Issue ID */
	private Integer task_id = null;
	/** Artifact ID */
	private Integer artifact_id;
	/** Artifact Description */
	private String description = null;
	/** Artifact Description format */
	private String format = "W";

	/** Comment visibility */
	private String visibility;

	/** Set if replying to another artifact */
	private boolean reply = false;

	/** javascript function in the parent to call after the comment is saved */
	private String jsCallbackAfterSave = null;

	/** set to true if opening in a popup */
	private boolean overlay = false;

	/// Comment subscription fields ///

	/** the users, groups and email addresses to subscribe to the comment */
	private String subscription = null;

	/** this subject will be used for the comment email instead of the parent issue's subject */
	private String emailSubject = null;

	/**
	 * Copied onto each saved artifact under COMMENT_TYPE; null is passed through as is.
	 */
	private ReviewCommentType commentType;


	/**
	 * @return the tracker id
	 */
	public Integer getTracker_id() {
		return tracker_id;
	}
	public void setTracker_id(Integer id) {
		this.tracker_id = id;
	}
	public Integer getTask_id() {
		return task_id;
	}

	public void setTask_id(Integer id) {
		this.task_id = id;
	}
	
	/**
	 * @return the artifact_id
	 */
	public Integer getArtifact_id() {
		return artifact_id;
	}
	/**
	 * @param artifact_id the artifact_id to set
	 */
	public void setArtifact_id(Integer artifact_id) {
		this.artifact_id = artifact_id;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}
	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		// Blank or whitespace-only input becomes null, so the getter returns either null or
		// trimmed non-blank text. The controller's emptiness check relies on this.
		this.description = StringUtils.trimToNull(description);
	}
	/**
	 * @return the format
	 */
	public String getFormat() {
		return format;
	}
	/**
	 * @param format the format to set
	 */
	public void setFormat(String format) {
		// Stored as given, so a bound null replaces the default "W". The controller still saves
		// every comment with format "W".
		this.format = format;
	}


	public boolean isReply() {
		return reply;
	}


	public void setReply(boolean reply) {
		this.reply = reply;
	}

	/**
	 * @return the visibility
	 */
	public String getVisibility() {
		return visibility;
	}
	/**
	 * @param visibility the visibility to set
	 */
	public void setVisibility(String visibility) {
		this.visibility = visibility;
	}

	/**
	 * @return Javascript function to call after saving the comment.
	 */
	public String getJsCallbackAfterSave() {
		return jsCallbackAfterSave;
	}


	/**
	 * Set the javascript function in the parent to call after the comment is saved.
	 * @param jsCallbackAfterSave
	 */
	public void setJsCallbackAfterSave(String jsCallbackAfterSave) {
		this.jsCallbackAfterSave = jsCallbackAfterSave;
	}


	/**
	 * @return true, if in a popup
	 */
	public boolean isOverlay() {
		return overlay;
	}


	public void setOverlay(boolean overlay) {
		this.overlay = overlay;
	}


	/**
	 * Get the subscription users for the comment
	 * @return subscription users, groups and email addresses
	 */
	public String getSubscription() {
		return subscription;
	}


	/**
	 * Set the subscription users, groups and/or email addresses for the comment
	 * @param subscription
	 */
	public void setSubscription(String subscription) {
		this.subscription = subscription;
	}


	/**
	 * Get the subject overwrite for the notification emails of a comment
	 * @return
	 */
	public String getEmailSubject() {
		return emailSubject;
	}


	/**
	 * Set the subject overwrite for the notification emails of a comment
	 * @param emailSubject
	 */
	public void setEmailSubject(String emailSubject) {
		this.emailSubject = emailSubject;
	}


	@Override
	public String toString() {
		// Reflection based, so it includes every field, including description and subscription
		// text.
		return ReflectionToStringBuilder.toString(this);
	}

	public ReviewCommentType getCommentType() {
		return commentType;
	}

	public void setCommentType(ReviewCommentType commentType) {
		this.commentType = commentType;
	}

}
