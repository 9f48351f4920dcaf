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
import com.oblavel.codebeamer.persistence.dto.ActivityLogEntryDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactNotificationConfigDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.utils.diff.DiffGenerator;
import com.oblavel.codebeamer.utils.diff.InlineUnidiffRenderer;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;

/**
 * Default ArtifactListener implementation.
 *
 * @see ArtifactListener
 */
public class DefaultArtifactListener implements ArtifactListener {

    private static final Logger log = Logger.getLogger(DefaultArtifactListener.class);

    protected static final ArtifactManager artifactManager = ArtifactManager.getInstance();
    protected static final ArtifactApprovalManager artifactApprovalManager = ArtifactApprovalManager.getInstance();
    protected static final WikiPageManager wikiPageManager = WikiPageManager.getInstance();
    protected static final ArtifactDao artifactDao = ArtifactDaoImpl.getInstance();

    /**
     * Defaults to the shared email sender; setNotificator replaces it, so every send in this
     * listener goes through whatever sender was set last.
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
     * @see com.oblavel.codebeamer.event.ArtifactListener#artifactCreated(BaseEvent)
     */
    public void artifactCreated(BaseEvent<ArtifactDto, Void, Boolean> event) {
        // Only the post-event sends mail; the pre-event returns here without doing anything.
        if (event.isPreEvent()) {
            return;
        }

        ArtifactDto artifact = event.getSource();
        // A null or FALSE data value both count as "content not updated", so no wiki diff is built
        // for them.
        boolean contentUpdated = Boolean.TRUE.equals(event.getData());

        log.debug("Artifact created... " + artifact);

        // comments are handled separately
        if (artifact.isA(13)) {
            // This goes to the comment path, which builds its own context around the parent
            // artifact and uses the comment template names instead of "created_notification".
            commentOrAttachmentCreated(event);
        } else {
            EmailNotificationContext<ArtifactDto> ctx = new EmailNotificationContext<ArtifactDto>(event, ReferenceDto.of(artifact));

            // send mails about a created artifact to the collected recipients
            initContext(ctx, "created_notification", event);
            sendNotificationEmail(ctx, false, false, contentUpdated, event, ActivityLogEntryDto.Type.Create);
        }
    }

    /**
     * Always true here, so initContext always tries to reload the artifact before the templates
     * are chosen.
     */
    private final boolean REFRESH_ARTIFACT = true;
    /**
     * Swaps the event's artifact for the freshly loaded one when the lookup finds it, so templates
     * and later steps see stored state. When findById returns null, the event's own instance is
     * kept.
     */
    private void initContext(EmailNotificationContext<ArtifactDto> ctx, String templateNameFrag, BaseEvent event) {
        ArtifactDto artifact = ctx.getActivity().getTarget();
        ArtifactDto artifactFull;
        // The assignment inside the condition runs only because REFRESH_ARTIFACT is true; if it
        // were false, artifactFull would stay unassigned.
        if (REFRESH_ARTIFACT && (artifactFull = artifactDao.findById(artifact.getId())) != null) {
            artifact = artifactFull;
            ctx.getActivity().setTarget(artifact);
        }
        
        initContext(ctx, templateNameFrag, artifact, event);
    }

    private void initContext(EmailNotificationContext<?> ctx, String templateNameFrag, ArtifactDto artifact, BaseEvent event) {
        // A WikiPageDto selects "wikipage_*" files, anything else "artifact_*". For example,
        // "updated_notification" on a wiki page gives wikipage_updated_notification_email_body.vm.
        String templatePrefix = (artifact instanceof WikiPageDto) ? "wikipage" : "artifact";

        // is it a wiki page or an artifact ?
        ctx.scriptFilename = templatePrefix + "_"+ templateNameFrag +"_script.groovy";
        ctx.subjectTemplateFilename = templatePrefix + "_"+ templateNameFrag +"_email_subject.vm";
        ctx.bodyTemplateFilename = templatePrefix + "_"+ templateNameFrag +"_email_body.vm";

        // add the remote address of the user to the context
        String remoteAddress = event.getRemoteAddress();
        // The value is stored even when it is null, so templates have to handle a missing address.
        ctx.context.put("remoteAddress", remoteAddress);
    }

    /**
     * @see com.oblavel.codebeamer.event.ArtifactListener#artifactUpdated(BaseEvent)
     */
    public void artifactUpdated(BaseEvent<ArtifactDto, ArtifactDto, Boolean> event) {
        if (event.isPreEvent()) {
            return;
        }

        ArtifactDto artifact = event.getSource();
        boolean contentUpdated = Boolean.TRUE.equals(event.getData());

        log.debug("Artifact updated... " + artifact);

        EmailNotificationContext<ArtifactDto> ctx = new EmailNotificationContext<ArtifactDto>(event, ReferenceDto.of(artifact));

        // send mails about an updated artifact to the collected recipients
        initContext(ctx, "updated_notification", event);
        sendNotificationEmail(ctx, false, false, contentUpdated, event, ActivityLogEntryDto.Type.Modify);
    }


    /**
     * @see com.oblavel.codebeamer.event.ArtifactListener#artifactDeleted(BaseEvent)
     */
    public void artifactDeleted(BaseEvent<ArtifactDto, Void, Void> event) {
        if (event.isPreEvent()) {
            return;
        }

        ArtifactDto artifact = event.getSource();

        log.debug("Artifact deleted... " + artifact);

        EmailNotificationContext<ArtifactDto> ctx = new EmailNotificationContext<ArtifactDto>(event, ReferenceDto.of(artifact));

        // send mails about a deleted artifact to the collected recipients
        initContext(ctx, "deleted_notification", event);
        // Passing deleteOperation=true lets subscribers through even when the access check can no
        // longer find the artifact, since it is already deleted.
        sendNotificationEmail(ctx, false, true, false, event, ActivityLogEntryDto.Type.Delete);
    }


    /**
     * Called after an artifact is opened
     *
     * @see com.oblavel.codebeamer.event.ArtifactListener#artifactOpened(BaseEvent)
     */
    public void artifactOpened(BaseEvent<ArtifactDto, Void, Void> event) {
        if (event.isPreEvent()) {
            return;
        }
        // Checked after the pre-event test, so the warning is logged only once per post-event
        // while this is disabled.
        if (!firePostOpen) {
            log.warn("Post open notification is disabled.");
            return;
        }

        ArtifactDto artifact = event.getSource();
        if (log.isDebugEnabled()) {
            log.debug("Artifact opened... " + artifact);
        }

        EmailNotificationContext<ArtifactDto> ctx = new EmailNotificationContext<ArtifactDto>(event, ReferenceDto.of(artifact));

        // send mails about an opened artifact to the collected recipients
        initContext(ctx, "opened_notification", event);
        // readOnlyOperation=true asks the DAO for read-only subscribers. The null operation type
        // means no activity-log type is attached.
        sendNotificationEmail(ctx, true, false, false, event, null);
    }


    /**
     * @see com.oblavel.codebeamer.event.ArtifactListener#artifactApproved(BaseEvent)
     */
    public void artifactApproved(BaseEvent<ArtifactApprovalHistoryEntryDto, Void, Void> event) throws VetoException {
        if (event.isPreEvent()) {
            return;
        }

        ArtifactApprovalHistoryEntryDto artifactApprovalHistoryEntry = event.getSource();

        log.debug("Artifact approved... " + artifactApprovalHistoryEntry);

        EmailNotificationContext<ArtifactDto> ctx = new EmailNotificationContext<ArtifactDto>(event, ReferenceDto.of(artifactApprovalHistoryEntry.getArtifact()));

        // send mails about an artifact approved to the collected recipients
        initContext(ctx, "approved_notification", artifactApprovalHistoryEntry.getArtifact(),
                    event);

        // The approval path skips the reload in initContext and the subscriber lookup; recipients
        // are worked out from the approval step.
        sendApprovalNotificationEmail(artifactApprovalHistoryEntry, ctx);
    }


    /**
     * Called when a comment or an attachment was created.
     */
    public void commentOrAttachmentCreated(BaseEvent event) {
        if (event.isPreEvent()) {
            // Ignore the pre-operation test
            return;
        }

        ArtifactDto comment = (ArtifactDto)event.getSource();

        EmailNotificationContext<ArtifactDto> ctx = new EmailNotificationContext<ArtifactDto>(event, ReferenceDto.of(comment));

        // send mails about a created comment to the collected recipients
        initContext(ctx, "comment_created_notification", comment.getParent(), event);
        // readOnlyOperation is always false for comments and attachments.
        sendCommentNotificationEmail(ctx, false);
    }


    /**
     * Send emails about the artifact.
     *
     * @param ctx
     *            represents the activity (the artifact the notification is about)
     * @param readOnlyOperation
     *            Used for collect notification subscribers. Is the email about a read-only operation
     */
    protected void sendNotificationEmail(EmailNotificationContext<ArtifactDto> ctx,
                                         boolean readOnlyOperation, boolean deleteOperation, boolean contentUpdated, BaseEvent event, ActivityLogEntryDto.Type operation) {
        ArtifactDto artifact = ctx.getActivity().getTarget();
        UserDto originator = ctx.getActivity().getMadeBy();
        // Only the activity target is checked; the originator may be null and is passed to
        // findById as it is.
        if (artifact == null) {
            log.warn("No notification can be sent because artifact is not available");
            return;
        }

        if (log.isDebugEnabled()) {
            log.debug("Sending artifact (id: " + artifact.getId() + ") notification emails... readOnlyOperation: "
                      + readOnlyOperation);
        }

        // This second reload runs as the originator, unlike the one in initContext, so it can
        // return null when the originator cannot see the artifact; then the current instance is
        // kept.
        ArtifactDto artifactFull = artifactDao.findById(originator, artifact.getId());
        if (artifactFull != null) {
            artifact = artifactFull;
        }

        // collect the targeted users
        Set<UserDto> to = collectNotificationSubscribers(artifact, readOnlyOperation, deleteOperation);
        // When nobody qualifies, ctx.recipients is left as it was instead of being set to an empty
        // set.
        if (!to.isEmpty()) {
            ctx.recipients = to;
        }

        String diffHtml = null;
        // A diff is built only for wiki pages whose content changed; other artifacts always get
        // diffHtml = null.
        if (artifact instanceof WikiPageDto  &&  contentUpdated) {
            diffHtml = createDiffHtml(artifact, originator);
        }

        // Add the artifact to the context in a way that the templates can refer to it
        VelocityContext context = ctx.context;
        // The key has to match the template prefix picked in initContext ("wikiPage" for
        // wikipage_* templates).
        context.put(artifact instanceof WikiPageDto ? "wikiPage" : "artifact", artifact);
        context.put("contentUpdated", contentUpdated);
        context.put("diffHtml", diffHtml);

        notificator.sendNotification(ctx);
    }

    private String createDiffHtml(ArtifactDto artifact, UserDto originator) {
        String diffHtml = null;

        WikiPageDto wikiPage = (WikiPageDto)artifact;
        String newContent = null;
        String oldContent = null;

        // Download the new content
        Integer revision = wikiPage.getVersion();
        // A null revision is passed through to download here, while the old-content branch below
        // treats it as "no previous revision".
        newContent = wikiPageManager.download(originator, wikiPage, revision, null);

        // Download the old content
        if (revision != null && revision > 1) {
            // Download the previous revision
            oldContent = wikiPageManager.download(originator, wikiPage, revision - 1, null);
        }
        else {
            // Use an empty content
            oldContent = "";
        }

        // Skip the diff creation if all content is empty
        if (newContent == null) {
            // Null downloads are turned into "" so the check below and getBytes cannot throw on
            // null.
            newContent = "";
        }
        if (oldContent == null) {
            oldContent = "";
        }
        // If both sides are empty there is nothing to compare; a new page with revision 1 still
        // diffs against "".
        if (StringUtils.isEmpty(oldContent) && StringUtils.isEmpty(newContent)) {
            // There is no content, don't do diff
            return null;
        }

        // generate the diff and render it as an HTML
        try {
            // Both sides are encoded as UTF-8 so the byte-level diff compares them the same way.
            String diffRaw = DiffGenerator.getInstance().generateDiff(
                oldContent.getBytes("UTF-8"), newContent.getBytes("UTF-8"));
            // If the diff is blank, for example because the content is unchanged, diffHtml stays
            // null.
            if (StringUtils.isNotBlank(diffRaw)) {
                InlineUnidiffRenderer renderer = new InlineUnidiffRenderer();
                diffHtml = renderer.generateHtml(diffRaw);
            }
        }
        catch (IOException ex) {
            // A rendering failure is logged and the mail still goes out, just without a diff.
            log.error("Unable to HTMLize diff output", ex);
        }

        return diffHtml;
    }


    /**
     * Send emails about the new comment.
     *
     * @param ctx
     *            represents the activity (a comment of an artifact)
     * @param readOnlyOperation
     *            Used for collect notification subscribers. Is the email about a read-only operation
     */
    protected void sendCommentNotificationEmail(EmailNotificationContext<ArtifactDto> ctx, boolean readOnlyOperation) {
        ArtifactDto comment = ctx.getActivity().getTarget();
        // The comment's parent is the artifact the mail is about; the parent must not be null
        // here.
        ArtifactDto artifact = comment.getParent();

        log.debug("Sending artifact (id: " + artifact.getId() + ") comment notification emails... readOnlyOperation: " + readOnlyOperation);

        // Retrieve the artifact from DB as it is the comment and not the original artifact
        artifact = artifactDao.findById(artifact.getId());

        // collect the targeted users
        Set<UserDto> to = collectNotificationSubscribers(artifact, readOnlyOperation, false);
        if (!to.isEmpty()) {
            ctx.recipients = to;
        }

        VelocityContext context = ctx.context;
        // Add the artifact to the context in a way that the templates can refer it
        context.put("artifact", artifact);

        // Add the comment to the context in a way that the templates can refer it
        context.put("comment", comment);

        notificator.sendNotification(ctx);
    }


    protected void sendApprovalNotificationEmail(ArtifactApprovalHistoryEntryDto artifactApprovalHistoryEntry,
                                                 EmailNotificationContext<ArtifactDto> ctx) {
        log.debug("Sending artifact approval notification emails...");

        UserDto originator = ctx.getActivity().getMadeBy();
        ArtifactDto artifact = artifactApprovalHistoryEntry.getArtifact();

        // collect the targeted users
        Set<UserDto> to = new HashSet<UserDto>();
        // Acl.findUser may return null, and that null would then be added to the HashSet; the last
        // modifier is always included, even if it is the originator.
        to.add(Acl.findUser(artifact.getLastModifiedBy().getId())); // send notification to last modifier
        to.addAll(artifactApprovalManager.findInvolvedApprovers(originator, artifact,
                                                                artifactApprovalHistoryEntry.getStep().getId()));
        // The set always holds the last-modifier entry, so this condition is always true.
        if (!to.isEmpty()) {
            ctx.recipients = to;
        }

        VelocityContext context = ctx.context;
        // Add the artifact to the context in a way that the templates can refer to it
        context.put((artifact instanceof WikiPageDto) ? "wikiPage" : "artifact", artifact);

        // Add the approval history data to the context in a way that the templates can refer it
        context.put("artifactApprovalHistoryEntry", artifactApprovalHistoryEntry);

        notificator.sendNotification(ctx);
    }


    /**
     * Collects the users that need to be notified.
     *
     * @param artifact
     *            the artifact
     * @param deleteOperation
     */
    protected static Set<UserDto> collectNotificationSubscribers(ArtifactDto artifact,
                                                                 boolean readOnlyOperation, boolean deleteOperation) {

        // A TreeSet removes duplicate subscribers by UserDto ordering, not by equals, and needs
        // UserDto to be Comparable.
        Set<UserDto> to = new TreeSet<UserDto>();
        List<ArtifactNotificationConfigDto> subscribers = artifactDao.findNotificationConfigByArtifact(
            artifact, readOnlyOperation);
        for (ArtifactNotificationConfigDto dto : subscribers) {
            UserDto subscriber = dto.getUser();

            // Test if the user has access, deleted artifacts are always notified
            if (artifactManager.findById(subscriber, artifact.getId()) != null || deleteOperation) {
                to.add(subscriber);
            }
        }

        return to;
    }

    public void setNotificator(INotificationSender notificator) {
        this.notificator = notificator;
    }
}
