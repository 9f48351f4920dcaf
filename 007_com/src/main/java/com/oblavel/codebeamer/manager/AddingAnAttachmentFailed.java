/*
 * Runtime exception describing one failed attachment for a tracker item attachment, artifact or
 * forum post. Static helpers log a batch of such failures and add each as an error message for the
 * request.
 */
package com.oblavel.codebeamer.manager;

import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemAttachmentDto;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Signals that adding an attachment failed. Collected failures can be logged and shown
 * to the user as error messages.
 */

@Deprecated
public class AddingAnAttachmentFailed extends CodebeamerRuntimeException {

	private static final Logger logger = Logger.getLogger(AddingAnAttachmentFailed.class);

	public AddingAnAttachmentFailed(String msg, TrackerItemAttachmentDto attachment, Exception cause) {

		// The attachment is dereferenced for its filename even when msg is given, so it must not
		// be null.
		super(createMessage(msg, attachment.getFilename(), cause), cause);
	}

	public AddingAnAttachmentFailed(String msg, ArtifactDto comment, Exception ex) {
		super(createMessage(msg, comment.getName(), ex), ex);
	}

	public AddingAnAttachmentFailed(String msg, ForumPostDto post, Exception ex) {
		super(createMessage(msg, post.getAttachmentFileName(), ex), ex);
	}

	/**
	 * Uses msg when non-null, otherwise a text naming the file plus the cause's message, so cause
	 * must be non-null whenever msg is null.
	 */
	private static String createMessage(String msg, String filename, Exception cause) {

		return (msg != null ? msg : ("Adding '" + filename + "' is failed, because:" +
				cause.getMessage()));
	}

	public static void showAddAttachmentFailures(HttpServletRequest request, List<AddingAnAttachmentFailed> attachmentFailures) {
		GlobalMessages globalMessages = GlobalMessages.getInstance(request);

		// Each failure is logged at info level with its stack trace and added under
		// error.add.attachment.failed, with the exception message as the argument.
		for (AddingAnAttachmentFailed addingTrackerItemAttachmentFailed : attachmentFailures) {
			logger.info("Adding an attachment failed:" + addingTrackerItemAttachmentFailed, addingTrackerItemAttachmentFailed);
			globalMessages.error("error.add.attachment.failed",
					addingTrackerItemAttachmentFailed.getMessage());
		}
	}

	public static void showAddAttachmentFailures(HttpServletRequest request, AddingAnAttachmentFailed... attachmentFailures) {
		// Wraps the varargs array as a fixed-size list view and reuses the list overload.
		showAddAttachmentFailures(request, Arrays.asList(attachmentFailures));
	}

	@Override
	public String toString() {
		return "AddingAnAttachmentFailed[msg='" + getMessage() + "']";
	}
}
