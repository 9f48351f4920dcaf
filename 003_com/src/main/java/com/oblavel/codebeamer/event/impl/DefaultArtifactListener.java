package com.oblavel.codebeamer.event.impl;

import com.oblavel.codebeamer.event.ArtifactListener;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.util.EmailContext;
import com.oblavel.codebeamer.event.util.ListenerUtils;
import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.manager.ArtifactApprovalManager;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactNotificationConfigDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.servlet.docs.DocumentSccException;
import com.oblavel.codebeamer.utils.DiffGenerator;
import com.oblavel.codebeamer.utils.DiffHtmlPrettyPrinter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;

/**
 * Event listener implementation for Artifacts.
 * 
 */
public class DefaultArtifactListener extends Properties implements ArtifactListener {
	/**
	 * The Common Logging instance used by this class.
	 */
	private static final Logger log = Logger.getLogger(DefaultArtifactListener.class);

	/**
	 * The artifact manager implementation.
	 */
	protected static final ArtifactManager artifactManager = ArtifactManager.getInstance();

	/**
	 * The artifact approval manager implementation.
	 */
	protected static final ArtifactApprovalManager artifactApprovalManager = ArtifactApprovalManager.getInstance();

	/**
	 * The wiki page manager implementation.
	 */
	protected static final WikiPageManager wikiPageManager = WikiPageManager.getInstance();

	/**
	 * The artifact data access object implementation.
	 */
	protected static final ArtifactDao artifactDao = ArtifactDaoImpl.getInstance();

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void identifiableCreated(BaseEvent event) {
		if (event.isPreEvent()) {
			return;
		}

		ArtifactDto artifact = (ArtifactDto) event.getSource();

		// Event data is read as a flag; anything other than Boolean.TRUE, including null, means
		// the content was not changed, so no wiki diff is built.
		boolean contentUpdated = Boolean.TRUE.equals(event.getData());

		log.debug("Artifact created... " + artifact);

		String templatePrefix = getTemplatePrefix(artifact);
		sendNotificationEmail(event.getUser(),
				templatePrefix + "_created_notification_script.groovy",
				templatePrefix + "_created_notification_email_subject.vm",
				templatePrefix + "_created_notification_email_body.vm",
				artifact,
				false,
				false,
				contentUpdated,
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

		ArtifactDto artifact = (ArtifactDto) event.getSource();
		boolean contentUpdated = Boolean.TRUE.equals(event.getData());

		log.debug("Artifact updated... " + artifact);

		String templatePrefix = getTemplatePrefix(artifact);
		sendNotificationEmail(event.getUser(),
				templatePrefix + "_updated_notification_script.groovy",
				templatePrefix + "_updated_notification_email_subject.vm",
				templatePrefix + "_updated_notification_email_body.vm",
				artifact,
				false,
				false,
				contentUpdated,
				event.getRemoteAddress());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void identifiableDeleted(BaseEvent event) {
		if (event.isPreEvent()) {
			return;
		}

		ArtifactDto artifact = (ArtifactDto) event.getSource();
		log.debug("Artifact deleted... " + artifact);

		String templatePrefix = getTemplatePrefix(artifact);
		// The delete flag is true, so subscribers are kept even though the artifact may no longer
		// be findable for them.
		sendNotificationEmail(event.getUser(),
				templatePrefix + "_deleted_notification_script.groovy",
				templatePrefix + "_deleted_notification_email_subject.vm",
				templatePrefix + "_deleted_notification_email_body.vm",
				artifact,
				false,
				true,
				false,
				event.getRemoteAddress());
	}

	/**
	 * Processes the event fired when an artifact is opened for viewing.
	 * 
	 * @param event the event to send.
	 */
	@Override
	public void artifactOpened(BaseEvent event) {
		if (event.isPreEvent()) {
			return;
		}

		// The listener is itself a Properties object; the "fire-post-open" key switches off open
		// notifications, and a missing key counts as enabled.
		Boolean fireOpen = Boolean.valueOf(getProperty("fire-post-open", "true"));
		if (Boolean.FALSE.equals(fireOpen)) {
			log.warn("Post open notification is disabled.");
			return;
		}

		ArtifactDto artifact = (ArtifactDto) event.getSource();
		// The artifact is reloaded from the database; if it has been removed, null reaches
		// sendNotificationEmail, which logs a warning and returns.
		artifact = artifactDao.findById(artifact.getId());

		if (log.isDebugEnabled()) {
			log.debug("Artifact opened... " + artifact);
		}

		String templatePrefix = artifact instanceof WikiPageDto ? "wikipage" : "artifact";
		sendNotificationEmail(event.getUser(),
				templatePrefix + "_opened_notification_script.groovy",
				templatePrefix + "_opened_notification_email_subject.vm",
				templatePrefix + "_opened_notification_email_body.vm",
				artifact,
				true,
				false,
				false,
				event.getRemoteAddress());
	}

	/**
	 * {@inheritDoc}
	 */
	public void artifactApproved(BaseEvent event) throws VetoException {
		if (event.isPreEvent()) {
			return;
		}

		ArtifactApprovalHistoryEntryDto artifactApprovalHistoryEntry = (ArtifactApprovalHistoryEntryDto) event.getSource();

		log.debug("Artifact approved... " + artifactApprovalHistoryEntry);

		// The approval history entry carries the artifact, and its type picks the template prefix.
		String templatePrefix = artifactApprovalHistoryEntry.getArtifact() instanceof WikiPageDto ? "wikipage" : "artifact";
		sendApprovalNotificationEmail(event.getUser(),
				templatePrefix + "_approved_notification_script.groovy",
				templatePrefix + "_approved_notification_email_subject.vm",
				templatePrefix + "_approved_notification_email_body.vm",
				artifactApprovalHistoryEntry, event.getRemoteAddress());
	}

	/**
	 * Sends proper notification email according to the parameters.
	 * 
	 * @param originator the user who triggered the operation.
	 * @param scriptFilename the filename of the Velocity model script. It is used to populate the context, if available.
	 * @param subjectTemplateFilename the filename of the Velocity template for the subject.
	 * @param bodyTemplateFilename the filename of the Velocity template for the body.
	 * @param artifact the artifact to notify the watchers about.
	 * @param readOnlyOperation indicates if the operation is read-only or not.
	 * @param deleteOperation indicates if the artifact has been deleted so far or not.
	 * @param contentUpdated indicates if the update would result in content change.
	 * @param remoteAddress the remote address of the originator.
	 */
	protected void sendNotificationEmail(UserDto originator,
			String scriptFilename,
			String subjectTemplateFilename,
			String bodyTemplateFilename,
			ArtifactDto artifact,
			boolean readOnlyOperation,
			boolean deleteOperation,
			boolean contentUpdated,
			String remoteAddress) {

		// A null artifact ends the call here with a warning rather than an exception.
		if (artifact == null) {
			log.warn("No notification can be sent because artifact is not available");
			return;
		}

		if (log.isDebugEnabled()) {
			log.debug("Sending artifact (id: " + artifact.getId() + ") notification emails..."
				+ " readOnlyOperation: " + readOnlyOperation);
		}

		// get the fully initialized artifact
		ArtifactDto artifactFull = artifactDao.findById(originator, artifact.getId());
		// Loading is done as the originator; if that lookup returns null, the passed-in artifact
		// is used as it is.
		if (artifactFull != null) {
			artifact = artifactFull;
		}

		// reload owner
		if (artifact.getOwner() != null) {
			artifact.setOwner(Acl.findUser(artifact.getOwner().getId()));
		}

		// The recipient set decides whether any diff work is done at all.
		Set<UserDto> to = collectNotificationSubscribers(artifact, readOnlyOperation, deleteOperation);

		if (!to.isEmpty()) {
			String diffHtml = null;

			if (artifact instanceof WikiPageDto && contentUpdated) {
				WikiPageDto wikiPage = (WikiPageDto)artifact;

				String newContent = null;
				String oldContent = null;

				try {
					newContent = wikiPageManager.download(originator, wikiPage, artifact.getAdditionalInfo().getRevision(), null);
					// A null previous revision means this is the first revision, so the diff is
					// taken against empty content and the whole page shows as added.
					String oldRevision = artifactManager.getPreviousRevisionString(wikiPage.getAdditionalInfo().getRevision());
					if (oldRevision != null) {
						oldContent = wikiPageManager.download(originator, wikiPage, oldRevision, null);
					} else {
						oldContent = "";
					}
				} catch (DocumentSccException ex) {
					// On a checkout failure one or both contents stay null, and the mail is sent
					// without a diff.
					log.error("Couldn't check out current and previous revisions for wiki diffing", ex);
				}

				// no diff without both revisions
				if (oldContent != null && newContent != null) {
					try {
						// Both revisions are encoded as UTF-8 bytes because the diff generator
						// reads streams.
						String diffRaw = DiffGenerator.getInstance().generateDiff(
								new ByteArrayInputStream(oldContent.getBytes("UTF-8")),
								new ByteArrayInputStream(newContent.getBytes("UTF-8")));

						// A blank diff, meaning the revisions are identical, leaves diffHtml null
						// rather than empty markup.
						if (StringUtils.isNotBlank(diffRaw)) {
							diffHtml = DiffHtmlPrettyPrinter.getInstance().prettyPrintUnidiff(diffRaw);
						}
					} catch (IOException ex) {
						log.error("Unable to HTMLize diff output", ex);
					}
				}
			}

			VelocityContext context = new VelocityContext();
			// Templates see the object as "wikiPage" or as "artifact" depending on its type, so
			// template names and keys must match.
			context.put(artifact instanceof WikiPageDto ? "wikiPage" : "artifact", artifact);
			context.put("remoteAddress", remoteAddress);
			context.put("contentUpdated", Boolean.valueOf(contentUpdated));
			context.put("diffHtml", diffHtml);

			ListenerUtils.sendNotificationEmails(originator, to, scriptFilename, subjectTemplateFilename, bodyTemplateFilename, context, new EmailContext(artifact), false);
		}
	}

	/**
	 * Sends proper approval notification email according to the parameters.
	 * 
	 * @param originator the user who triggered the operation.
	 * @param scriptFilename the filename of the Velocity model script. It is used to populate the context, if available.
	 * @param subjectTemplateFilename the filename of the Velocity template for the subject.
	 * @param bodyTemplateFilename the filename of the Velocity template for the body.
	 * @param artifactApprovalHistoryEntry the last approval step in the history.
	 * @param remoteAddress the remote address of the originator.
	 */
	protected void sendApprovalNotificationEmail(UserDto originator,
			String scriptFilename,
			String subjectTemplateFilename,
			String bodyTemplateFilename,
			ArtifactApprovalHistoryEntryDto artifactApprovalHistoryEntry,
			String remoteAddress) {

		log.debug("Sending artifact approval notification emails...");

		ArtifactDto artifact = artifactApprovalHistoryEntry.getArtifact();
		Set<UserDto> to = new HashSet<UserDto>();

		// The last modifier is always notified, together with every potential approver of the
		// step's workflow; the set removes duplicates.
		to.add(Acl.findUser(artifact.getLastModifiedBy().getId()));
		to.addAll(artifactApprovalManager.findPotentialApproversByApprovalWorkflow(originator, artifactApprovalHistoryEntry.getStep().getApprovalWorkflow().getId()));

		if (!to.isEmpty()) {
			VelocityContext context = new VelocityContext();
			context.put(artifact instanceof WikiPageDto ? "wikiPage" : "artifact", artifact);
			context.put("artifactApprovalHistoryEntry", artifactApprovalHistoryEntry);
			context.put("remoteAddress", remoteAddress);

			ListenerUtils.sendNotificationEmails(originator, to, scriptFilename, subjectTemplateFilename, bodyTemplateFilename, context, new EmailContext(artifact), false);
		}
	}

	/**
	 * Collects the set of notification subscribers that will get the notification.
	 * 
	 * @param artifact the notified artifact.
	 * @param readOnlyOperation indicates if the operation is read-only or not.
	 * @param deleteOperation indicates if the artifact has been deleted so far or not.
	 * @return the set of notification subscribers that will get the notification.
	 */
	protected static Set collectNotificationSubscribers(ArtifactDto artifact, boolean readOnlyOperation, boolean deleteOperation) {
		// A TreeSet keeps recipients sorted and unique, so UserDto must be comparable.
		Set<UserDto> to = new TreeSet<UserDto>();

		List subscribers = artifactDao.findNotificationConfigByArtifact(artifact, readOnlyOperation);
		Iterator it = subscribers.iterator();
		while (it.hasNext()) {
			ArtifactNotificationConfigDto dto = (ArtifactNotificationConfigDto) it.next();
			UserDto subscriber = dto.getUser();
			// A subscriber is kept only if a lookup done as that user finds the artifact. For
			// deletes the artifact may already be gone, so everyone subscribed is kept.
			if (artifactManager.findById(subscriber, artifact.getId()) != null || deleteOperation) {
				to.add(subscriber);
			}
		}

		return to;
	}

	/**
	 * Gets the mail template prefix depending on {@code artifact} type.
	 * 
	 * @param artifact the artifact.
	 * @return the prefix.
	 */
	protected static String getTemplatePrefix(ArtifactDto artifact) {
		return artifact instanceof WikiPageDto ? "wikipage" : "artifact";
	}
}
