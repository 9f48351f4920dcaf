package com.oblavel.codebeamer.event.impl;

import com.oblavel.codebeamer.event.ArtifactCommentListener;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.util.EmailContext;
import com.oblavel.codebeamer.event.util.ListenerUtils;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactCommentDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageCommentDto;
import com.oblavel.codebeamer.security.acl.Acl;

import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;

/**
 * Event listener implementation for Artifact comments.
 * 
 */
public class DefaultArtifactCommentListener extends Properties implements ArtifactCommentListener {
	/**
	 * The Common Logging instance used by this class.
	 */
	protected static final Logger log = Logger.getLogger(DefaultArtifactCommentListener.class);

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void identifiableCreated(BaseEvent event) {
		// Only post-events send mail, so nothing goes out for an operation that is later vetoed or
		// fails.
		if (event.isPreEvent()) {
			return;
		}

		ArtifactCommentDto comment = (ArtifactCommentDto) event.getSource();
		logComment("Artifact comment created.", comment);

		// Wiki page comments and plain artifact comments use different template sets, chosen by
		// the "wikipage" or "artifact" prefix.
		String templatePrefix = getTemplatePrefix(comment);
		// The operation is not read-only, so subscribers are collected for change notifications
		// rather than for view notifications.
		sendNotificationEmail(event.getUser(),
				templatePrefix + "_comment_created_notification_script.groovy",
				templatePrefix + "_comment_created_notification_email_subject.vm",
				templatePrefix + "_comment_created_notification_email_body.vm",
				comment,
				false,
				event.getRemoteAddress());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void identifiableUpdated(BaseEvent event) {
		if (event.isPreEvent()) {
			return;
		}

		ArtifactCommentDto comment = (ArtifactCommentDto) event.getSource();
		logComment("Artifact comment updated.", comment);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void identifiableDeleted(BaseEvent event) {
		if (event.isPreEvent()) {
			return;
		}

		ArtifactCommentDto comment = (ArtifactCommentDto) event.getSource();
		logComment("Artifact comment deleted.", comment);
	}

	/**
	 * Log the {@code comment}.
	 * 
	 * @param msg the message to log before comment.
	 * @param comment the comment to log.
	 */
	private void logComment(String msg, ArtifactCommentDto comment) {
		// The guard keeps the string concatenation, and the artifact's toString, off the path when
		// debug logging is off.
		if (log.isDebugEnabled()) {
			log.debug(msg + "Artifact :" + comment.getArtifact() + "; Comment: " + comment.getDescription());
		}
	}

	/**
	 * Sends the comment notification emails to the subscribers of the commented artifact.
	 * 
	 * @param originator the user who triggered the operation.
	 * @param scriptFilename the filename of the Velocity model script. It is used to populate the context, if available.
	 * @param subjectTemplateFilename the filename of the Velocity template for the subject.
	 * @param bodyTemplateFilename the filename of the Velocity template for the body.
	 * @param comment the saved comment.
	 * @param readOnlyOperation indicates if the operation is read-only or not.
	 * @param remoteAddress the remote address of the originator.
	 */
	protected void sendNotificationEmail(UserDto originator, String scriptFilename,
			String subjectTemplateFilename, String bodyTemplateFilename, ArtifactCommentDto comment, boolean readOnlyOperation,
			final String remoteAddress) {

		ArtifactDto artifact = comment.getArtifact();

		log.debug("Sending artifact (id: " + artifact.getId() + ") comment notification emails... readOnlyOperation: " + readOnlyOperation);

		// get the latest form the database to send email to the right user
		artifact = ArtifactDaoImpl.getInstance().findById(artifact.getId());
		// The owner is replaced with the full user record so that templates and subscriber checks
		// see complete owner data; this throws if the reloaded artifact has no owner.
		artifact.setOwner(Acl.findUser(artifact.getOwner().getId()));
		// Delete mode is off, so only subscribers who can still find the artifact are kept.
		Set<UserDto> to = DefaultArtifactListener.collectNotificationSubscribers(artifact, readOnlyOperation, false);

		// Nothing is rendered or sent when nobody qualifies.
		if (!to.isEmpty()) {
			VelocityContext context = new VelocityContext();
			context.put("artifact", artifact);
			context.put("comment", comment);
			context.put("remoteAddress", remoteAddress);

			ListenerUtils.sendNotificationEmails(originator, to, scriptFilename, subjectTemplateFilename, bodyTemplateFilename, context, new EmailContext(artifact), false);
		}
	}

	/**
	 * Gets the template prefix for {@code comment}.
	 * 
	 * @param comment the comment.
	 * @return the prefix.
	 */
	protected static String getTemplatePrefix(ArtifactCommentDto comment) {
		// WikiPageDto comments must be tested before the general case, because they are also
		// ArtifactCommentDto instances.
		return comment instanceof WikiPageCommentDto ? "wikipage" : "artifact";
	}
}
