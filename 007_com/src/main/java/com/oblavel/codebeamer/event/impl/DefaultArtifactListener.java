/*
 * Turns post-operation artifact events into notification emails. Each handler skips pre-events and
 * wraps the event and a reference to the artifact in an EmailNotificationContext. initContext then
 * sets its script and Velocity template names, and a send method picks the recipients, puts the
 * artifact and extra values into the Velocity context and passes the context to the
 * INotificationSender. Subscriber mail goes only to configured subscribers who can still read the
 * artifact. Users mentioned in a comment are taken out of that mail and get a separate one, and
 * approvals go to the last modifier and the step's approvers. The sender and the open switch
 * belong to each instance, while the managers and DAO are shared statics.
 */
package com.oblavel.codebeamer.event.impl;

import com.oblavel.codebeamer.event.ArtifactListener;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.util.EmailNotificationContext;
import com.oblavel.codebeamer.event.util.EmailNotifications;
import com.oblavel.codebeamer.event.util.INotificationSender;
import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.manager.ArtifactApprovalManager;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ActivityLogEntryDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactNotificationConfigDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.utils.diff.DiffGenerator;
import com.oblavel.codebeamer.utils.diff.InlineUnidiffRenderer;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;

public class DefaultArtifactListener implements ArtifactListener {

	private static final Logger log = Logger.getLogger(DefaultArtifactListener.class);

	protected static final ArtifactManager artifactManager = ArtifactManager.getInstance();

	protected static final ArtifactApprovalManager artifactApprovalManager = ArtifactApprovalManager.getInstance();

	protected static final WikiPageManager wikiPageManager = WikiPageManager.getInstance();

	protected static final ArtifactDao artifactDao = ArtifactDaoImpl.getInstance();

	/**
	 * Defaults to the shared EmailNotifications instance, and setNotificator replaces it with any
	 * other INotificationSender.
	 */
	private INotificationSender notificator = EmailNotifications.getInstance();

	/**
	 * Off by default, so artifactOpened sends nothing until setFirePostOpen(true) is called.
	 */
	private boolean firePostOpen = false;

	public void setFirePostOpen(boolean firePostOpen) {
		this.firePostOpen = firePostOpen;
	}

	/**
	 * Send a "Document created" email.
	 */
	@Override
	public void artifactCreated(BaseEvent<ArtifactDto, Void, Boolean> event) {
		// Only the post-event sends mail, so each creation produces one notification rather than
		// two.
		if (event.isPreEvent()) {
			return;
		}

		final ArtifactDto artifact = event.getSource();
		// A null value or anything other than Boolean.TRUE counts as no content change.
		final boolean contentUpdated = Boolean.TRUE.equals(event.getData());

		log.debug("Artifact created... " + artifact);

		// Artifacts for which isA(13) holds take the comment path, whose templates are named after
		// the parent artifact and which also mails mentioned users.
		if (artifact.isA(13)) {
			commentOrAttachmentCreated(event);
		} else {
			EmailNotificationContext<ArtifactDto> ctx = new EmailNotificationContext<>(event, ReferenceDto.of(artifact));
			initContext(ctx, "created_notification", event);
			sendNotificationEmail(ctx, Collections.<UserDto>emptySet(), false, false, contentUpdated, event, ActivityLogEntryDto.Type.Create);
		}
	}

	/**
	 * Always true, so the three-argument initContext re-reads the artifact by id before naming
	 * templates.
	 */
	private final boolean REFRESH_ARTIFACT = true;

	/**
	 * Replaces the activity target with the copy read by id so later steps see its stored state.
	 * If the lookup returns null, the event's own artifact is kept.
	 */
	private void initContext(EmailNotificationContext<ArtifactDto> ctx, String templateNameFrag, BaseEvent event) {
		ArtifactDto artifact = ctx.getActivity().getTarget();
		if (REFRESH_ARTIFACT) {
			ArtifactDto artifactFull = artifactDao.findById(artifact.getId());
			if (artifactFull != null) {
				artifact = artifactFull;
				ctx.getActivity().setTarget(artifact);
			}
		}
		initContext(ctx, templateNameFrag, artifact, event);
	}

	/**
	 * Builds three file names from a prefix chosen by the artifact's class and the given fragment.
	 * For example, a WikiPageDto with "created_notification" gives
	 * wikipage_created_notification_script.groovy, wikipage_created_notification_email_subject.vm
	 * and wikipage_created_notification_email_body.vm, while any other artifact gets the artifact_
	 * prefix.
	 */
	private void initContext(EmailNotificationContext<?> ctx, String templateNameFrag, ArtifactDto artifact, BaseEvent event) {
		String templatePrefix = artifact instanceof WikiPageDto ? "wikipage" : "artifact";
		ctx.scriptFilename = templatePrefix + "_" + templateNameFrag + "_script.groovy";
		ctx.subjectTemplateFilename = templatePrefix + "_" + templateNameFrag + "_email_subject.vm";
		ctx.bodyTemplateFilename = templatePrefix + "_" + templateNameFrag + "_email_body.vm";

		String remoteAddress = event.getRemoteAddress();
		ctx.context.put("remoteAddress", remoteAddress);
	}

	/**
	 * Send a "Document modified" email.
	 */
	@Override
	public void artifactUpdated(BaseEvent<ArtifactDto, ArtifactDto, Boolean> event) {
		if (event.isPreEvent()) {
			return;
		}

		final ArtifactDto artifact = event.getSource();

		// Mentions are looked up only when isA(13) holds; otherwise the empty set leaves the
		// subscriber list untouched.
		Set<UserDto> mentionedUsers = Collections.emptySet();
		if (artifact.isA(13)) {
			mentionedUsers = DefaultTrackerItemListener.findMentionedUsersInComment(artifact);
		}

		final boolean contentUpdated = Boolean.TRUE.equals(event.getData());

		log.debug("Artifact updated... " + artifact);

		EmailNotificationContext<ArtifactDto> ctx = new EmailNotificationContext<>(event, ReferenceDto.of(artifact));
		initContext(ctx, "updated_notification", event);
		sendNotificationEmail(ctx, mentionedUsers, false, false, contentUpdated, event, ActivityLogEntryDto.Type.Modify);

		// Sends a second mail only to the mentioned users, with templates named after the parent
		// artifact rather than the comment.
		if (artifact.isA(13) && (!mentionedUsers.isEmpty())) {
			EmailNotificationContext<ArtifactDto> mentionedContext = new EmailNotificationContext<>(event, ReferenceDto.of(artifact));
			initContext(mentionedContext, "comment_modified_mentioned_notification", artifact.getParent(), event);
			sendCommentMentionedNotificationEmail(mentionedContext, mentionedUsers, false);
		}
	}

	/**
	 * Send a "Document deleted" email.
	 */
	@Override
	public void artifactDeleted(BaseEvent<ArtifactDto, Void, Void> event) {
		if (event.isPreEvent()) {
			return;
		}

		final ArtifactDto artifact = event.getSource();

		log.debug("Artifact deleted... " + artifact);

		EmailNotificationContext<ArtifactDto> ctx = new EmailNotificationContext<>(event, ReferenceDto.of(artifact));
		initContext(ctx, "deleted_notification", event);
		// Passing deleteOperation as true makes collectNotificationSubscribers skip its access
		// check and include every configured subscriber.
		sendNotificationEmail(ctx, Collections.<UserDto>emptySet(), false, true, false, event, ActivityLogEntryDto.Type.Delete);
	}

	/**
	 * Send a "Document opened" email.
	 */
	@Override
	public void artifactOpened(BaseEvent<ArtifactDto, Void, Void> event) {
		if (event.isPreEvent()) {
			return;
		}

		if (!this.firePostOpen) {
			log.warn("Post open notification is disabled.");
			return;
		}

		final ArtifactDto artifact = event.getSource();

		if (log.isDebugEnabled()) {
			log.debug("Artifact opened... " + artifact);
		}

		EmailNotificationContext<ArtifactDto> ctx = new EmailNotificationContext<>(event, ReferenceDto.of(artifact));
		initContext(ctx, "opened_notification", event);
		// readOnlyOperation is true and no activity type is given; the flag changes which
		// notification configs the DAO returns.
		sendNotificationEmail(ctx, Collections.<UserDto>emptySet(), true, false, false, event, null);
	}

	/**
	 * Send a "Document approved" email.
	 */
	@Override
	public void artifactApproved(BaseEvent<ArtifactApprovalHistoryEntryDto, Void, Void> event) throws VetoException {
		if (event.isPreEvent()) {
			return;
		}

		final ArtifactApprovalHistoryEntryDto artifactApprovalHistoryEntry = event.getSource();

		log.debug("Artifact approved... " + artifactApprovalHistoryEntry);

		EmailNotificationContext<ArtifactDto> ctx = new EmailNotificationContext<ArtifactDto>(event, ReferenceDto.of(artifactApprovalHistoryEntry.getArtifact()));
		// Uses the four-argument initContext, so the artifact from the history entry is not
		// re-read and the activity target stays as given.
		initContext(ctx, "approved_notification", artifactApprovalHistoryEntry.getArtifact(), event);
		sendApprovalNotificationEmail(artifactApprovalHistoryEntry, ctx);
	}

	/**
	 * Called from artifactCreated for comment artifacts and callable directly. It repeats the
	 * pre-event check because it accepts any event.
	 */
	public void commentOrAttachmentCreated(BaseEvent event) {
		if (event.isPreEvent()) {
			return;
		}

		ArtifactDto comment = (ArtifactDto) event.getSource();

		Set<UserDto> mentionedUsers = DefaultTrackerItemListener.findMentionedUsersInComment(comment);

		EmailNotificationContext<ArtifactDto> ctx = new EmailNotificationContext<>(event, ReferenceDto.of(comment));
		// The template prefix follows the parent, so a comment on a wiki page uses the
		// wikipage_comment_created_notification names.
		initContext(ctx, "comment_created_notification", comment.getParent(), event);
		sendCommentNotificationEmail(ctx, mentionedUsers, false);

		if (!mentionedUsers.isEmpty()) {
			EmailNotificationContext<ArtifactDto> mentionedContext = new EmailNotificationContext<>(event, ReferenceDto.of(comment));
			initContext(mentionedContext, "comment_created_mentioned_notification", comment.getParent(), event);
			sendCommentMentionedNotificationEmail(mentionedContext, mentionedUsers, false);
		}
	}

	/**
	 * Send an Email notification to all interested subscribers when the artifact is changed in some way. For updated wiki pages
	 * an HTML diff of the content is added to the email.
	 *
	 * @param ctx the notification context, its activity target is the modified artifact
	 * @param readOnlyOperation the event was an open operation
	 */
	protected void sendNotificationEmail(EmailNotificationContext<ArtifactDto> ctx, Set<UserDto> mentionedUsers, boolean readOnlyOperation, boolean deleteOperation, boolean contentUpdated, BaseEvent event, ActivityLogEntryDto.Type type) {

		ArtifactDto artifact = ctx.getActivity().getTarget();
		UserDto originator = ctx.getActivity().getMadeBy();

		if (artifact == null) {
			log.warn("No notification can be sent because artifact is not available");
			return;
		}

		if (log.isDebugEnabled()) {
			log.debug("Sending artifact (id: " + artifact.getId() + ") notification emails... readOnlyOperation: " + readOnlyOperation);
		}

		// Re-reads the artifact with the originator as the user; a null result keeps the current
		// target.
		ArtifactDto artifactFull = artifactDao.findById(originator, artifact.getId());
		if (artifactFull != null) {
			artifact = artifactFull;
		}

		artifact = createNewArtifactWithParent(artifact);

		// The subscribers are collected from the artifact with its freshly read parent.
		Set<UserDto> to = collectNotificationSubscribers(artifact, readOnlyOperation, deleteOperation);
		to.removeAll(mentionedUsers); //do not send notification to mentioned users those will get separate email
		// Returning here, before the diff is built, means no wiki content is downloaded when
		// nobody will get the mail.
		if (to.isEmpty()) {
			return;
		}

		ctx.recipients = to;

		String diffHtml = null;
		// A diff is built only for wiki pages with contentUpdated true; otherwise diffHtml stays
		// null in the template context.
		if ((artifact instanceof WikiPageDto) && contentUpdated) {
			diffHtml = createDiffHtml(artifact, originator);
		}

		VelocityContext context = ctx.context;

		// Templates read the artifact under "wikiPage" for wiki pages and under "artifact"
		// otherwise.
		String actKey = "artifact";
		if (artifact instanceof WikiPageDto) {
	        actKey = "wikiPage";
        }

		context.put(actKey, artifact);
		context.put("contentUpdated", contentUpdated);
		context.put("diffHtml", diffHtml);

		notificator.sendNotification(ctx);
	}

	/**
	 * When the artifact has a parent with an id, the parent is re-read by id and set on
	 * artifact.clone() instead of on the artifact passed in. Without a parent id, the argument is
	 * returned as is.
	 */
	private ArtifactDto createNewArtifactWithParent(ArtifactDto artifact) {
		ArtifactDto artifactWithParent = null;
		if (artifact.getParent() != null && artifact.getParent().getId() != null) {
			//refresh parent
			artifactWithParent = artifact.clone();
			artifactWithParent.setParent(artifactDao.findById(artifact.getParent().getId()));
		} else {
			artifactWithParent = artifact;
		}
		return artifactWithParent;
	}

	private String createDiffHtml(ArtifactDto artifact, UserDto originator) {
		String diffHtml = null;

		WikiPageDto wikiPage = (WikiPageDto) artifact;

		String newContent = null;
		String oldContent = null;
		// Compares the stored revision with the one before it. For version 5, revision 5 is the
		// new text and revision 4 the old one. For version 1 or null the old text is empty, so the
		// whole page shows as added.
		Integer revision = wikiPage.getVersion();

		newContent = wikiPageManager.download(originator, wikiPage, revision, ArtifactManager.SILENTLY);
		if (revision != null && revision.intValue() > 1) {
			oldContent = wikiPageManager.download(originator, wikiPage, revision - 1, ArtifactManager.SILENTLY);
		} else {
			oldContent = "";
		}

		// A failed download counts as empty text, so the diff still runs on one side alone.
		if (newContent == null) {
			newContent = "";
		}
		if (oldContent == null) {
			oldContent = "";
		}

		// With both sides empty there is nothing to show, so null is returned and no diff is
		// generated.
		if (StringUtils.isEmpty(oldContent) && StringUtils.isEmpty(newContent))
		 { // no content
			return null;
		}

		try {
			String diffRaw;

			// Both texts are encoded as UTF-8 bytes for the diff generator. A blank diff, as for
			// identical texts, leaves diffHtml null.
			diffRaw = DiffGenerator.getInstance().generateDiff(oldContent.getBytes("UTF-8"), newContent.getBytes("UTF-8"));

			if (StringUtils.isNotBlank(diffRaw)) {
				InlineUnidiffRenderer renderer = new InlineUnidiffRenderer();
				diffHtml = renderer.generateHtml(diffRaw);
			}
		} catch (IOException ex) {
			// An IOException from encoding or diffing is only logged, and the mail is still sent
			// with diffHtml null.
			log.error("Unable to HTMLize diff output", ex);
		}
		return diffHtml;
	}

	protected void sendCommentNotificationEmail(EmailNotificationContext<ArtifactDto> ctx, Set<UserDto> mentionedUsers, boolean readOnlyOperation) {
		ArtifactDto comment = ctx.getActivity().getTarget();
		ArtifactDto artifact = comment.getParent();

		log.debug("Sending artifact (id: " + artifact.getId() + ") comment notification emails... readOnlyOperation: " + readOnlyOperation);

		// The parent is re-read by id without a user before its subscribers are collected.
		artifact = artifactDao.findById(artifact.getId());
		Set<UserDto> to = collectNotificationSubscribers(artifact, readOnlyOperation, false);

		// If no subscriber is found, recipients keeps the value the context already holds, and the
		// check below decides whether anything is sent.
		if (!to.isEmpty()) {
			to.removeAll(mentionedUsers); //do not send notification to mentioned users those will get separate email
			ctx.recipients = to;
		}

		if (ctx.recipients == null || ctx.recipients.isEmpty()) {
			return;
		}

		VelocityContext context = ctx.context;
		context.put("artifact", artifact);
		context.put("comment", comment);

		notificator.sendNotification(ctx);
	}

	protected void sendCommentMentionedNotificationEmail(EmailNotificationContext<ArtifactDto> ctx, Set<UserDto> mentionedUsers, boolean readOnlyOperation) {
		ArtifactDto comment = ctx.getActivity().getTarget();
		ArtifactDto artifact = comment.getParent();

		log.debug("Sending artifact (id: " + artifact.getId() + ") comment notification emails... readOnlyOperation: " + readOnlyOperation);

		artifact = artifactDao.findById(artifact.getId());

		// The recipients are exactly the mentioned users; readOnlyOperation appears only in the
		// log message.
		ctx.recipients = mentionedUsers;

		if (ctx.recipients == null || ctx.recipients.isEmpty()) {
			return;
		}

		VelocityContext context = ctx.context;
		context.put("artifact", artifact);
		context.put("comment", comment);

		notificator.sendNotification(ctx);
	}

	protected void sendApprovalNotificationEmail(ArtifactApprovalHistoryEntryDto artifactApprovalHistoryEntry, EmailNotificationContext<ArtifactDto> ctx) {
		log.debug("Sending artifact approval notification emails...");

		UserDto originator = ctx.getActivity().getMadeBy();
		ArtifactDto artifact = artifactApprovalHistoryEntry.getArtifact();

		//send email to the artifact's last modifier and all of the involved approvers
		Set<UserDto> to = new HashSet<UserDto>();
		// Merges the last modifier, resolved through the originator's EntityCache, with the
		// approvers involved in this entry's step. Because the set is a HashSet, a user who holds
		// both roles appears once.
		to.add(EntityCache.getInstance(originator).getUser(artifact.getLastModifiedBy()));
		to.addAll(artifactApprovalManager.findInvolvedApprovers(originator, artifact, artifactApprovalHistoryEntry.getStep().getId()));

		if (!to.isEmpty()) {
			ctx.recipients = to;
		}

		VelocityContext context = ctx.context;
		String actKey = "artifact";
		if (artifact instanceof WikiPageDto) {
			actKey = "wikiPage";
		}
		context.put(actKey, artifact);
		context.put("artifactApprovalHistoryEntry", artifactApprovalHistoryEntry);

		notificator.sendNotification(ctx);
	}

	protected static Set<UserDto> collectNotificationSubscribers(ArtifactDto artifact, boolean readOnlyOperation, boolean deleteOperation) {
		// The TreeSet orders and de-duplicates subscribers by UserDto's compareTo.
		Set<UserDto> to = new TreeSet<UserDto>();

		// Open and delete notifications ask the DAO with the flag set, while create and modify ask
		// with it cleared.
		List<ArtifactNotificationConfigDto> subscribers = artifactDao.findNotificationConfigByArtifact(artifact, readOnlyOperation || deleteOperation);

		for (ArtifactNotificationConfigDto dto : subscribers) {
			UserDto subscriber = dto.getUser();

			// make sure the subscriber still has access to that artifact
			// do not check access rights if this is a delete operation notification,
			// because at this point the artifact doesn't exist anymore
			if ((artifactManager.findById(subscriber, artifact.getId()) != null) || deleteOperation) {
				to.add(subscriber);
			}
		}

		return to;
	}

	public void setNotificator(INotificationSender notificator) {
		this.notificator = notificator;
	}
}
