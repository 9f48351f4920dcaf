package com.oblavel.codebeamer.servlet.build.ant.taskdef;

import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.ForumDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

/**
 * CB remote API client. Posts a message to a CB forum, with an optional file attachment.
 * 
 * <pre>
 *   <taskdef name="CBPost" classname="com.oblavel.codebeamer.servlet.build.ant.taskdef.CbPostTask">
 *	</taskdef>
 * </pre>
 * 
 * <pre>
 *   <target name="main">
 *     <CBPost forumId="108" format="W" description="some message" failonerror="true">
 *     </CBPost>
 *   </target>
 * </pre>
 *
 */
public class CbPostTask extends AbstractCodeBeamerTask {

	/** 
	 * e.g. 108.
	 */
	private Integer forumId;

	/** 
	 * 
	 * e.g. 108.
	 */
	private Integer threadId;

	/** 
	 * e.g. stability test in IE8.
	 */
	private String subject;

	/** 
	 * e.g. "this is a failure log".
	 */
	private String description;

	/** 
	 * Format of the description. Default is "W".
	 */
	private String format = "W";

	/** 
	 * A file that needs to be attached to the post.
	 */
	private String attachment;

	/**
	 * Sets the description (message text) of the post.
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * Sets the format of the description
	 */
	public void setFormat(String descriptionFormat) {
		this.format = descriptionFormat;
	}
	/**
	 * Sets the ID of the forum to which the message is posted. 
	 * e.g. 108.
	 * 
	 * @param forumId CB forum ID.
	 */
	public void setForumId(Integer forumId) {
		this.forumId = forumId;
	}

	/**
	 * Sets the ID of the thread to which the message is posted.
	 * e.g. 108
	 * 
	 * @param threadId CB forum-post ID.
	 */
	public void setThreadId(Integer threadId) {
		this.threadId = threadId;
	}
	
	/**
	 * Sets the forum subject. e.g. stability test in IE8.
	 * 
	 * @param subject Forum post subject.
	 */
	public void setSubject(String subject) {
		this.subject = subject;
	}
	
	/**
	 * Sets the file path of attachment.
	 */
	public void setAttachment(String attachmentFileName) {
		attachment = attachmentFileName;
	}
	
	
	/**
	 * Posts the message.
	 * 
	 * @throws BuildException if any error occurs during posting
	 */
	public void execute() throws BuildException {
		
		// Sign-in happens before any field is used; signOut in finally closes the session on every
		// path.
		signIn();
		
		try {
			ForumDto forum = new ForumDto();
			// forumId is not checked; a missing attribute leaves the forum id null.
			forum.setId(forumId);
			
			ForumPostDto post = new ForumPostDto();
			post.setForum(forum);

			if (threadId != null) {
				post.setThreadId(threadId);
			}
			
			post.setSubject(subject);
			post.setDescription(description);
			// Throws NullPointerException if the format attribute was set to null, because format
			// is dereferenced.
			post.setDescriptionFormat(format.toString());
			
			BinaryStreamDto blob = null;
			// Without an attachment, blob stays null and the post is created with no file.
			if (attachment != null) {
				File attachmentFile = new File(attachment);
				blob = BinaryStreamDtoHelper.loadFromFile(attachmentFile);
				post.setAttachmentFileName(attachmentFile.getName());
			}
			// Reads CB_USER_ID; a missing or unknown user ends up in processException.
			post.setSubmitter(getOwnerUser());
							
			log("Posting to forum " + forumId);
			
			post = getApi().createForumPostWithAttachment(getToken(), post, blob);
			
			// A null return only logs an error; it does not go through failonerror.
			if (post != null) {
				log("Successfully posted", Project.MSG_INFO);
			} else {
				log("Posting failed", Project.MSG_ERR);
			}
	
		} catch(Exception ex) {
			processException(ex);
		} finally {
			signOut();
		}
	}
	
}
