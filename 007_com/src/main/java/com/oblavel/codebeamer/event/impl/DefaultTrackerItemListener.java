/*
 * Turns tracker item events into notification emails. Each handler ignores pre-events. It then
 * picks recipients from the notification manager, from a review's reviewers and moderators, from
 * users mentioned in comment text, or from a comment's subscription list. It filters those
 * recipients by permission, fills a Velocity context and passes script and template names to
 * EmailNotifications. For updates, the item is reloaded through the DAO, and each subscriber gets
 * a list of only the field changes they may see; a subscriber who can see nothing but a new
 * comment gets a separate comment email. On the update and attachment paths, users mentioned in
 * the comment are removed from the other recipient sets and get the mention email instead.
 */
package com.oblavel.codebeamer.event.impl;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.ServletContextHolder;
import com.oblavel.codebeamer.controller.support.CommentSubscriptionSupport;
import com.oblavel.codebeamer.controller.support.UserSessionLocaleController;
import com.oblavel.codebeamer.controller.support.review.ReviewSupport;
import com.oblavel.codebeamer.controller.utils.CBMockHttpServletRequest;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.TrackerItemListener;
import com.oblavel.codebeamer.event.util.EmailNotificationContext;
import com.oblavel.codebeamer.event.util.EmailNotifications;
import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerItemNotificationManager;
import com.oblavel.codebeamer.manager.TrackerItemNotificationManager.NotificationReason;
import com.oblavel.codebeamer.manager.support.EntityReferenceResolver;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.CommentSubscriptionDto;
import com.oblavel.codebeamer.persistence.dto.ReviewDto;
import com.oblavel.codebeamer.persistence.dto.ReviewItemDto;
import com.oblavel.codebeamer.persistence.dto.ScmPullRequestDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationRuleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationScheduleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemUpdateDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentGroup;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentRevision;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.ui.view.table.TrackerItemEscalationDecorator;
import com.oblavel.codebeamer.ui.view.table.TrackerItemHistoryDecorator;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.ReferenceElement;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Receives tracker item and attachment events. The notification manager, DAO, message source and
 * locale resolver come in through setters; the other three collaborators are field-injected. The
 * send paths use them without null checks, so all must be set before events arrive.
 */
public class DefaultTrackerItemListener extends Properties implements TrackerItemListener {

    /**
     * Static so that the static mention parser below can also log through it.
     */
    protected final static Logger log = Logger.getLogger(DefaultTrackerItemListener.class);

    /**
     * Computes the map of users to notify, each with their reasons. It is used for creations and
     * updates of non-review items, for attachments on non-review items, and for escalations.
     */
    private TrackerItemNotificationManager trackerItemNotificationManager;

    /**
     * Used to reload the updated item and to load the parent review of a review item, so
     * recipients are based on stored state rather than on the event's copy.
     */
    private TrackerItemDao trackerItemDao;

    /**
     * Only put into the mock request that getRequestSafely builds, as its "messageSource"
     * attribute.
     */
    private MessageSource messageSource;

    /**
     * Decides whether a subscriber's locale can be used for rendering; unusable locales fall back
     * to English. The resolver is also handed to the escalation decorator.
     */
    private UserSessionLocaleController localeResolver;

    /**
     * Reads a comment's subscription (user ids, users, email addresses, subject) and checks
     * whether the originator may use comment subscriptions.
     */
    @Autowired
    private CommentSubscriptionSupport commentSubscriptionSupport;

    /**
     * Supplies the binary content of each attachment revision that is embedded in comment
     * subscription emails.
     */
    @Autowired
    private ArtifactDao artifactDao;

    /**
     * Supplies the review item tracker, which tells review items apart from the review items
     * themselves.
     */
    @Autowired
    private ReviewSupport reviewSupport;

    public void setTrackerItemNotificationManager(TrackerItemNotificationManager trackerItemNotificationManager) {
        this.trackerItemNotificationManager = trackerItemNotificationManager;
    }

    public void setTrackerItemDao(TrackerItemDao trackerItemDao) {
        this.trackerItemDao = trackerItemDao;
    }

    public void setMessageSource(MessageSource messageSource) {
        this.messageSource = messageSource;
    }

    public void setLocaleResolver(UserSessionLocaleController localeResolver) {
        this.localeResolver = localeResolver;
    }

    /**
     * Sends the creation notification, unless the action data holds
     * an EnumSet with the TrackerItemManager.ActionOptions.DONT_SEND_EMAIL flag.
     */
    @Override
    public void trackerItemCreated(BaseEvent<TrackerItemDto, TrackerItemDto, ActionData> e) {
        // Only the post-event sends mail, so one creation triggers one round of emails rather than
        // two.
        if (e.isPreEvent()) {
            return;
        }

        // Pull request items use a separate set of three templates; everything else in the call is
        // the same.
        final boolean isPullRequest = isPullRequestRelatedEvent(e);

        // The action payload may be absent or of any type. Only an EnumSet payload is checked for
        // DONT_SEND_EMAIL here; any other payload type leaves sendEmail true.
        final Object actionData = (e.getData() != null) ? e.getData().getData() : null;
        boolean sendEmail = true;
        if (actionData != null && actionData instanceof EnumSet<?>) {
            if (((EnumSet<?>) actionData).contains(TrackerItemManager.ActionOptions.DONT_SEND_EMAIL)) {
                sendEmail = false;
            }
        }

        if (sendEmail) {
            // Nobody is excluded on creation, so the empty set is passed as mentioned users, with
            // event id 1.
            sendNotificationEmail(e, Collections.<UserDto> emptySet(), 1,
                isPullRequest ? "pull_request_created_notification_script.groovy" : "tracker_item_created_notification_script.groovy",
                isPullRequest ? "pull_request_created_notification_email_subject.vm" : "tracker_item_created_notification_email_subject.vm",
                isPullRequest ? "pull_request_created_notification_email_body.vm" : "tracker_item_created_notification_email_body.vm");
        }
    }

    @Override
    public void trackerItemUpdated(BaseEvent<TrackerItemDto, TrackerItemDto, ActionData> e) {
        if (e.isPreEvent()) {
            return;
        }

        // Unlike creation, an update can carry its options either as a bare EnumSet or inside a
        // TrackerItemUpdateDto. A TrackerItemUpdateDto with null options still sends.
        final Object actionData = (e.getData() != null) ? e.getData().getData() : null;
        boolean sendEmail = true;
        if (actionData != null && actionData instanceof EnumSet<?>) {
            if (((EnumSet<?>) actionData).contains(TrackerItemManager.ActionOptions.DONT_SEND_EMAIL)) {
                sendEmail = false;
            }
        } else
            if (actionData != null && actionData instanceof TrackerItemUpdateDto) {
                if (((TrackerItemUpdateDto) actionData).getOptions() != null
                        && ((TrackerItemUpdateDto) actionData).getOptions().contains(TrackerItemManager.ActionOptions.DONT_SEND_EMAIL)) {
                    sendEmail = false;
                }
            }

        if (sendEmail) {

            // This stays empty unless a new comment is detected, so normally no one is removed
            // from the update recipients.
            Set<UserDto> mentionedUsers = Collections.emptySet();

            // Both the new and the previous item versions are needed. For example, 3 attachments
            // now against 2 before counts as a new comment. A count going from 3 to 2 also passes
            // this test; the last remaining attachment is then treated as the comment.
            if (e.getSecondarySource() != null && e.getSource() != null &&
                    hasDifferentComment(e.getSource().getAttachments(), e.getSecondarySource().getAttachments())) {
                if (e.getSource().getAttachments() != null && !e.getSource().getAttachments().isEmpty()) {
                    // The last element of the list is taken to be the comment that changed the
                    // count.
                    final ArtifactDto lastComment = e.getSource().getAttachments().get(e.getSource().getAttachments().size() - 1);
                    mentionedUsers = findMentionedUsersInComment(lastComment);
                    if (!mentionedUsers.isEmpty()) {
                        // Wraps the item, that comment and the item's current attachment list in
                        // an attachment group. This lets the update reuse the same mention-email
                        // method that attachmentAdded uses.
                        BaseEvent<TrackerItemAttachmentGroup, List<AccessPermissionDto>, ActionData> attachmentEvent = new BaseEvent<>(
                                false, new TrackerItemAttachmentGroup(e.getSource(), lastComment, null, 0,
                                        e.getSource().getAttachments()),
                                null, e.getUser(), e.getRequest(), null);

                        // Mention emails go out before the update email. The same set is then
                        // passed on below, so these users are removed from the update recipients
                        // and are not notified twice.
                        sendAttachmentMentionEmail(attachmentEvent, mentionedUsers);
                    }
                }
            }

            final boolean isPullRequest = isPullRequestRelatedEvent(e);

            // Passes event id 2 to the notification manager, together with the pull request or
            // plain item templates.
            sendNotificationEmail(e, mentionedUsers, 2,
                isPullRequest ? "pull_request_updated_notification_script.groovy" : "tracker_item_updated_notification_script.groovy",
                isPullRequest ? "pull_request_updated_notification_email_subject.vm" : "tracker_item_updated_notification_email_subject.vm",
                isPullRequest ? "pull_request_updated_notification_email_body.vm" : "tracker_item_updated_notification_email_body.vm");
        }
    }

    /**
     * Compares only the list sizes; null is treated as empty. So null against an empty list is no
     * change, and swapping one attachment for another while keeping the count is also not seen as
     * a change.
     */
    private boolean hasDifferentComment(List<? extends ArtifactDto> currentAttachments,
            List<? extends ArtifactDto> previousAttachments) {
        currentAttachments = (currentAttachments != null) ? currentAttachments : Collections.<ArtifactDto> emptyList();
        previousAttachments = (previousAttachments != null) ? previousAttachments : Collections.<ArtifactDto> emptyList();

        return currentAttachments.size() != previousAttachments.size();
    }

    /**
     * Deleting an item sends no email.
     */
    @Override
    public void trackerItemDeleted(BaseEvent<TrackerItemDto, TrackerItemDto, ActionData> e) {
    }

    /**
     * Removing an item sends no email.
     */
    @Override
    public void trackerItemRemoved(BaseEvent<TrackerItemDto, TrackerItemDto, ActionData> e) {
    }

    @Override
    public void trackerItemEscalated(BaseEvent<TrackerItemDto, TrackerItemEscalationScheduleDto, ActionData> e) {
        // As with the other handlers, only the post-event sends mail.
        if (e.isPreEvent()) {
            return;
        }

        final TrackerItemDto trackerItem = e.getSource();
        final TrackerItemEscalationScheduleDto escalation = e.getSecondarySource();
        final TrackerItemEscalationRuleDto rule = escalation.getRule();

        // Recipients come from the escalation rule rather than an event id. The manager is given a
        // clone of the item, while the original object is the one placed in the context.
        Map<UserDto, Set<NotificationReason>> notifyUsers = trackerItemNotificationManager.collectTrackerItemNotifees(
                trackerItem.clone(), rule);

        // The log records the escalation level and the recipient count even when the count is zero
        // and nothing is sent.
        log.info("Sending escalation (level: " + escalation.getLevel() + ") emails for issue (id: " + trackerItem.getId()
                + ") recipients: " + notifyUsers.size());

        if (!notifyUsers.isEmpty()) {
            // The decorator needs a request. When the event carries none, a mock request is built
            // instead.
            final TrackerItemEscalationDecorator renderer = new TrackerItemEscalationDecorator(getRequestSafely(e), trackerItem, escalation, localeResolver);

            final VelocityContext context = new VelocityContext();
            context.put("trackerItem", trackerItem);
            context.put("escalation", escalation);
            context.put("renderer", renderer);
            context.put("notificationReasons", notifyUsers);

            // Passes false for permission checking, and no per-field filtering is applied, so
            // every user the rule selected receives the same content.
            EmailNotifications.getInstance().sendNotificationEmails(
                    /* originator         */ e.getUser(),
                    /* recipients         */ notifyUsers.keySet(),
                    /* email script       */ "tracker_item_escalated_notification_script.groovy",
                    /* subject template   */ "tracker_item_escalated_notification_email_subject.vm",
                    /* body template      */ "tracker_item_escalated_notification_email_body.vm",
                    /* session variables  */ context,
                    /* related objects    */ ReferenceDto.of(trackerItem),
                    /* check permissions  */ false);
        }
    }

    /**
     * Sends an email with the details about the tracker item update
     * (which fields have changed).
     * @param mentionedUsers users mentioned in the event`s source comment, they are not notified here.
     */
    protected void sendNotificationEmail(BaseEvent<TrackerItemDto, TrackerItemDto, ActionData> e,
            final Set<UserDto> mentionedUsers,
            final int eventId,
            final String scriptFilename,
            final String subjectTemplateFilename,
            final String bodyTemplateFilename) {
        // An event without a source item sends nothing.
        TrackerItemDto trackerItem = e.getSource();

        if (trackerItem == null) {
            log.warn("No item is provided");
            return;
        }

        final Integer trackerItemId = trackerItem.getId();
        final boolean isPullRequest = isPullRequestRelatedEvent(e);

        log.info("Sending notification emails for tracker item (id: " + trackerItemId + ")");

        // Silently reload the tracker item from the database
        trackerItem = trackerItemDao.findById(trackerItemId);

        // The item was reloaded from the database just above, so later steps see the stored state.
        // An item that no longer exists ends the method without mail.
        if (trackerItem == null) {
            log.warn("Not found tracker item with id: " + trackerItemId);
            return;
        }

        // Wraps the reloaded item so the pull request templates get the pull request view of it.
        if (isPullRequest) {
            trackerItem = new ScmPullRequestDto(trackerItem);
        }

        //This is the USER who originated this email
        UserDto originator = e.getUser();

        // Change details are only known when the payload is a TrackerItemUpdateDto. For any other
        // payload, itemUpdate is null and no per-subscriber change lists are put into the context.
        final ActionData actionData = e.getData();
        final TrackerItemUpdateDto itemUpdate = (actionData != null && (actionData.getData() instanceof TrackerItemUpdateDto))
                ? (TrackerItemUpdateDto) actionData.getData() : null;

        final Map<UserDto, Set<NotificationReason>> notifyUsers;

        // Review recipients are computed from the event's source object, cast to ReviewDto, not
        // from the reloaded item.
        if (isReviewRelatedEvent(e)) {
            ReviewDto review = (ReviewDto) e.getSource();

            notifyUsers = getReviewNotificationUsers(review);
        } else {
            // The assignment inside the argument replaces trackerItem with its clone. That clone
            // is what the context, the permission checks and ReferenceDto.of use from here on.
            notifyUsers = trackerItemNotificationManager.collectTrackerItemNotifees(trackerItem = trackerItem.clone(), eventId, itemUpdate);
        }

        // Removing from the key set view removes whole map entries, so mentioned users lose both
        // their recipient slot and their reasons. Both maps this can be, the manager's and the
        // HashMap from the review branch, must therefore allow removal.
        notifyUsers.keySet().removeAll(mentionedUsers);

        // This is a live view of the map's keys. Removing through its iterator in the loop below
        // keeps the recipients and the "notificationReasons" entry in the context in step.
        final Set<UserDto> subscribers = notifyUsers.keySet();
        if (notifyUsers.size() > 0) {
            ArtifactDto comment = null;
            TrackerItemHistoryEntryDto commentChange = null;

            // Subscribers who can see no field change but can see the new comment. They receive
            // the comment email instead of the update email.
            Set<UserDto> sendCommentNotification = new HashSet<>(notifyUsers.size());
            final VelocityContext context = new VelocityContext();
            context.put("trackerItem", trackerItem);
            context.put("notificationReasons", notifyUsers);
            context.put("isPullRequest", isPullRequest);
            context.put("isCodebeamerCom", Config.isCodebeamerCom());

            final TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance();
            context.put("fieldHandler", fieldHandler);

            if (log.isDebugEnabled()) {
                log.debug("Subscribers: " + notifyUsers);
            }

            // Compute the modifications visible to each subscriber, if the update details are known.
            if (itemUpdate != null) {
                // isStatusChange is only put into the context when the update details are known;
                // otherwise the key is absent.
                context.put("isStatusChange", itemUpdate.getChangedFieldIds().contains(TrackerItemFieldHandler.STATUS_LABEL_ID));
                // The action's comment is exposed only for pull requests and only when it is not
                // blank.
                if (isPullRequest && StringUtils.isNotBlank(actionData.getComment())) {
                    context.put("modificationComment", actionData.getComment());
                    context.put("modificationCommentFormat", actionData.getCommentFormat());
                }

                final List<TrackerItemHistoryEntryDto> modifications = itemUpdate.getModifications();
                // With update details present but no modifications, every subscriber is kept
                // unfiltered and no "modifiedProperties" entry is added.
                if (modifications != null && modifications.size() > 0) {
                    final HttpServletRequest request = getRequestSafely(e);
                    // The handler is obtained for the originator, but each check below is made for
                    // a specific subscriber.
                    final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(originator);
                    final TrackerLayoutDto layout = resolver.getItemLayout(trackerItem);

                    // One renderer is shared by all subscribers. init switches it to the current
                    // subscriber and locale, and finish runs once after the loop.
                    final TrackerItemHistoryDecorator renderer = new TrackerItemHistoryDecorator();
                    //All links in the email should contain the absolute CB base URL + context path
                    renderer.setContextPath(Config.getCodeBeamerBaseUrl(true));

                    // Maps subscriber id to that subscriber's rendered change rows.
                    final Map<Integer, List<TrackerItemHistoryEntryDto>> changesPerSubscriber = new HashMap<>(notifyUsers.size());

                    for (final Iterator<UserDto> it = subscribers.iterator(); it.hasNext();) {
                        UserDto subscriber = it.next();
                        boolean commentChanged = false;

                        final List<TrackerItemHistoryEntryDto> visibleToSubscriber = new ArrayList<>(modifications.size());
                        // A subscriber whose locale is not available gets the rows rendered in
                        // English.
                        renderer.init(request, subscriber, localeResolver.isAvailable(subscriber.getLocale())
                                    ? subscriber.getLocale() : Locale.ENGLISH);

                        for (TrackerItemHistoryEntryDto change : modifications) {
                            // The change and its field are cloned for each subscriber, because the
                            // renderer writes the field name and the old and new values back into
                            // the change. Without the copies, the next subscriber would see values
                            // rendered for the previous one.
                            change = change.clone();
                            TrackerLayoutLabelDto field = change.getField();
                            if (field != null) {
                                change.setField(field.clone());
                                field = change.getField();
                            }

                            // Locating the new comment happens once per call, on the first
                            // attachments change. Referenced ids from the old value are removed
                            // from the item's attachment map, and the first remaining entry
                            // becomes the comment. For example, old references 10 and 11 against
                            // attachments 10, 11 and 12 leave 12. If nothing remains, comment
                            // stays null.
                            if (field != null && TrackerItemFieldHandler.ATTACHMENTS_LABEL_ID.equals(field.getId())) {
                                if (commentChange == null) {
                                    commentChange = change;
                                    final Map<Integer, ReferenceDto<?>> oldRefs = PersistenceUtils.createLookupMap(
                                            TrackerItemFieldHandler.decodeFieldReferences(commentChange.getField().getId(), commentChange.getOldValue()));
                                    final Map<Integer, ? extends ArtifactDto> comments = PersistenceUtils.createLookupMap(trackerItem.getAttachments());
                                    comments.keySet().removeAll(oldRefs.keySet());
                                    if (comments.size() > 0) {
                                        comment = comments.values().iterator().next();
                                    }
                                }

                                // The comment counts for this subscriber only if they may view
                                // attachments of the item and the attachment check on this comment
                                // returns non-null. The attachments change is never listed as a
                                // row of its own.
                                if (resolver.checkUserItemPermission(subscriber, trackerItem, TrackerPermission.issue_attachment_view)
                                        && resolver.checkAttachmentPermissions(subscriber, trackerItem, comment) != null) {
                                    commentChanged = true;
                                }

                                continue;
                            } else if (field != null && TrackerItemFieldHandler.ACCRUED_H_LABEL_ID.equals(field.getId())) {
                                //Skip the accrued hours fields changes
                                continue;
                            }

                            // A change without a field is shown to everyone. Otherwise the
                            // subscriber needs access to that field in the item's layout.
                            final boolean visible = (field == null) || resolver.hasAccess(subscriber, trackerItem, layout, field, 1);
                            if (visible) {
                                // Renders the row for this subscriber and stores the display
                                // strings on the cloned change, replacing the raw values.
                                renderer.initRow(change, 0, 0);
                                change.setFieldName(renderer.getFieldName());
                                change.setOldValue(renderer.getOldValue());
                                change.setNewValue(renderer.getNewValue());
                                visibleToSubscriber.add(change);
                            } else if (log.isDebugEnabled()) {
                                log.debug("Subscriber " + subscriber + " cannot see " + field + " change");
                            }
                        }

                        // A subscriber with no visible rows is removed from the recipients, and
                        // through them from the map. If the comment was visible, they move to the
                        // comment-only list.
                        if (visibleToSubscriber.isEmpty()) {
                            if (commentChanged) {
                                sendCommentNotification.add(subscriber);
                            } else {
                                log.debug("Subscriber " + subscriber + " cannot see any changes: Skipped");
                            }
                            it.remove();
                        } else {
                            // A subscriber who sees both field rows and the comment gets an extra
                            // row named "modificationComment". It carries the comment's format as
                            // the old value and its text as the new value.
                            if (commentChanged) {
                                final TrackerItemHistoryEntryDto change = commentChange.clone();
                                change.setFieldName("modificationComment");
                                change.setOldValue(comment.getDescriptionFormat());
                                change.setNewValue(comment.getDescription());
                                visibleToSubscriber.add(change);
                            }
                            changesPerSubscriber.put(subscriber.getId(), visibleToSubscriber);
                        }
                    }
                    // finish runs once, after every subscriber has been rendered.
                    renderer.finish();
                    context.put("modifiedProperties", changesPerSubscriber);
                }
            }

            // Only subscribers still in the set receive this email. Permission checking is off
            // because visibility was already filtered above.
            EmailNotifications.getInstance().sendNotificationEmails(
                    /* originator         */ originator,
                    /* recipients         */ subscribers,
                    /* email script       */ scriptFilename,
                    /* subject template   */ subjectTemplateFilename,
                    /* body template      */ bodyTemplateFilename,
                    /* session variables  */ context,
                    /* related objects    */ ReferenceDto.of(trackerItem),
                    /* check permissions  */ false);

            // The second email goes out only when a new comment was found and some subscriber saw
            // nothing but that comment. It reuses the context, adding the comment under both keys
            // while the update keys remain.
            if (comment != null && sendCommentNotification.size() > 0) {
                context.put("comment", comment);
                context.put("attachment", comment);
                EmailNotifications.getInstance().sendNotificationEmails(
                        /* originator         */ originator,
                        /* recipient          */ sendCommentNotification,
                        /* email script       */ "tracker_item_comment_created_notification_script.groovy",
                        /* subject template   */ "tracker_item_comment_created_notification_email_subject.vm",
                        /* body template      */ "tracker_item_comment_created_notification_email_body.vm",
                        /* session variables  */ context,
                        /* related objects    */ ReferenceDto.of(trackerItem),
                        /* check permissions  */ false);
            }
        } else {
            log.debug("No subscribers");
        }
    }

    /**
     * Returns a mutable map; when both flags are off it is empty. Reviewers are added first and
     * moderators only if not already present, so someone in both lists appears once. Every entry
     * gets the single reason ASSIGNED_TO_USER.
     */
    private Map<UserDto, Set<NotificationReason>> getReviewNotificationUsers(ReviewDto review) {
        Map<UserDto, Set<TrackerItemNotificationManager.NotificationReason>> notifyUsers = new HashMap<>();

        if (review.getNotifyReviewers()) {
            List<UserDto> reviewers = review.getReviewers();

            if (reviewers != null) {
                for (UserDto reviewer : reviewers) {
                    notifyUsers.put(reviewer, Collections.singleton(TrackerItemNotificationManager.NotificationReason.ASSIGNED_TO_USER));
                }
            }
        }

        if (review.getNotifyModerators()) {
            List<UserDto> moderators = review.getModerators();

            if (moderators != null) {
                for (UserDto moderator : moderators) {
                    if (!notifyUsers.containsKey(moderator)) {
                        notifyUsers.put(moderator, Collections.singleton(TrackerItemNotificationManager.NotificationReason.ASSIGNED_TO_USER));
                    }
                }
            }
        }

        return notifyUsers;
    }

    /**
     * Recipients for a comment or attachment on a review item. The parent review is loaded fresh
     * from the DAO and used only if it asks to be notified on item updates. Every other case
     * returns an immutable empty map.
     */
    private Map<UserDto, Set<NotificationReason>> allowToSendReviewItemUpdateNotification(TrackerItemDto item) {
        if (isReviewItemRelatedEvent(item)) {
            final ReviewItemDto reviewItem = new ReviewItemDto(item);
            TrackerItemDto review = reviewItem.getReview();

            if (review != null) {
                review = trackerItemDao.findById(review.getId());

                if (review != null) {
                    final ReviewDto reviewDto = new ReviewDto(review);

                    if (reviewDto.getNotifyOnItemUpdate()) {
                        return getReviewNotificationUsers(reviewDto);
                    }
                }
            }
        }

        return Collections.emptyMap();
    }

    @Override
    public void attachmentAdded(final BaseEvent<TrackerItemAttachmentGroup, List<AccessPermissionDto>, ActionData> e) throws VetoException {
        // Only the post-event sends mail.
        if (e.isPreEvent()) {
            return;
        }

        ArtifactDto attachment = e.getSource().getDto();

        log.debug("Tracker item attachment added..." + attachment);

        // The comment text is parsed before any mail is sent, so mentioned users can be excluded
        // from the general and subscription emails.
        Set<UserDto> mentionedUsers = findMentionedUsersInComment(e.getSource().getDto());

        // An attachment group with no attachment revisions is treated as a plain comment (type 4,
        // comment templates). A group with files uses the attachment templates and type 8.
        if (CollectionUtils.isEmpty(e.getSource().getAttachments())) {
            sendAttachmentNotificationEmail(e, mentionedUsers, 4,
                "tracker_item_comment_created_notification_script.groovy",
                "tracker_item_comment_created_notification_email_subject.vm",
                "tracker_item_comment_created_notification_email_body.vm");
        } else {
            sendAttachmentNotificationEmail(e, mentionedUsers, 8,
                "tracker_item_attachment_created_notification_script.groovy",
                "tracker_item_attachment_created_notification_email_subject.vm",
                "tracker_item_attachment_created_notification_email_body.vm");
        }
        // Subscription recipients are sent mail after the general email, with mentioned users left
        // out. The mention email goes last.
        sendCommentSubscriptionEmail(e, mentionedUsers, attachment, true);

        if (!mentionedUsers.isEmpty()) {
            sendAttachmentMentionEmail(e, mentionedUsers);
        }
    }

    /**
     * Matches interwiki links with the USER prefix; built once and shared by all calls.
     */
    private static final Pattern USER_WIKI_PATTERN = Pattern.compile(WikiMarkupProcessor.createInterwikiLinkCapturePattern("USER"));

    /**
     * Returns an immutable empty set until the first user is found; only then is a HashSet
     * created, so callers must not add to an empty result. Each match is decoded to a reference.
     * Only references of the user type with an id are kept, and the user is loaded from the DAO
     * singleton. Repeated mentions of the same user collapse in the set. A link that fails to
     * decode or load is logged at debug level and skipped.
     */
    public static Set<UserDto> findMentionedUsersInComment(final ArtifactDto commentDto) {
        Set<UserDto> result = Collections.emptySet();
        if (commentDto != null && StringUtils.isNotBlank(commentDto.getDescription())) {
            final String text = StringUtils.trimToEmpty(commentDto.getDescription());

            final Matcher interwikiLinkMatcher = USER_WIKI_PATTERN.matcher(text);

            while (interwikiLinkMatcher.find()) {
                try {
                    String userInterwikiLink = StringUtils.trimToNull(interwikiLinkMatcher.group());
                    if (userInterwikiLink != null) {
                        final ReferenceDto<?> userRef = EntityReferenceResolver.getInstance().decodeInterwikiLink(userInterwikiLink);

                        if (userRef != null && EntityCache.USER_TYPE.equals(userRef.getTypeId()) && userRef.getId() != null) {
                            final UserDto user = UserDaoImpl.getInstance().findById(userRef.getId());
                            if (user != null) {
                                if (result.isEmpty()) {
                                    result = new HashSet<>();
                                }
                                result.add(user);
                            }
                        }
                    }
                } catch (Exception e) {
                    if (log.isDebugEnabled()) {
                        log.debug(e.getMessage(), e);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Send subscription emails to the users of comment.
     * @param e attachment event
     * @param excludeUsers these users already been notified, we don`t need to send email twice
     * @param attachment comment
     * @param isNew whether the comment was created or updated
     */
    private void sendCommentSubscriptionEmail(BaseEvent<TrackerItemAttachmentGroup, List<AccessPermissionDto>, ActionData> e, Set<UserDto> excludeUsers,
            ArtifactDto attachment, boolean isNew) {
        // Nothing is sent unless the subscription lists at least one user id or one email address.
        CommentSubscriptionDto commentSubscription = commentSubscriptionSupport.getSubscribersFromComment(attachment, null);
        if (commentSubscription != null &&
                (commentSubscription.getUserIds() != null && !commentSubscription.getUserIds().isEmpty()
                || commentSubscription.getEmailAddresses() != null && !commentSubscription.getEmailAddresses().isEmpty())) {

            // The originator must be allowed to use comment subscriptions. If not, a warning is
            // logged; an event without a user is skipped silently.
            if (e.getUser() != null && commentSubscriptionSupport.userCanAddCommentSubscription(e.getUser())) {
                // Plain address strings and UserDto objects share one Set<Object>. removeAll can
                // therefore drop only entries equal to excluded users; an excluded user's address
                // added as a string stays.
                Set<Object> recipies = new HashSet<>();
                if (commentSubscription.getEmailAddresses() != null && !commentSubscription.getEmailAddresses().isEmpty()) {
                    recipies.addAll(commentSubscription.getEmailAddresses());
                }
                if (commentSubscription.getUsers() != null && !commentSubscription.getUsers().isEmpty()) {
                    recipies.addAll(commentSubscription.getUsers());
                }

                recipies.removeAll(excludeUsers);
                // Type 4 for a new comment and 64 for an edited one. Both cases use the same
                // subscription templates and the subscription's own subject.
                sendCommentSubscriptionNotificationEmail(e, isNew ? 4 : 64,
                    "tracker_item_comment_subscription_created_notification_script.groovy",
                    "tracker_item_comment_subscription_created_notification_email_subject.vm",
                    "tracker_item_comment_subscription_created_notification_email_body.vm",
                    recipies, commentSubscription.getEmailSubject());
            } else
                if (e.getUser() != null) {
                    log.warn("User doesn't have enough permission to send comment subscription email. Id:" + e.getUser().getId());
                }
        }
    }

    @Override
    public void attachmentUpdated(final BaseEvent<TrackerItemAttachmentGroup, List<AccessPermissionDto>, ActionData> e) throws VetoException {
        if (e.isPreEvent()) {
            return;
        }

        // An edited comment sends no general attachment email, only subscription and mention
        // emails.
        ArtifactDto attachment = e.getSource().getDto();

        log.debug("Tracker item attachment added..." + attachment);

        // Mentions are taken from the edited text, so everyone mentioned in it, not just newly
        // added names, receives the mention email again.
        Set<UserDto> mentionedUsers = findMentionedUsersInComment(e.getSource().getDto());
        sendCommentSubscriptionEmail(e, mentionedUsers, attachment, false);

        if (!mentionedUsers.isEmpty()) {
            sendAttachmentMentionEmail(e, mentionedUsers);
        }
    }

    /**
     * Removing attachments sends no email.
     */
    @Override
    public void attachmentRemoved(BaseEvent<TrackerItemDto, List<ArtifactDto>, ActionData> e) throws VetoException {
    }

    protected void sendAttachmentNotificationEmail(BaseEvent<TrackerItemAttachmentGroup, List<AccessPermissionDto>, ActionData> e,
            final Set<UserDto> excludedUsers,
            final int type,
            final String scriptFilename,
            final String subjectTemplateFilename,
            final String bodyTemplateFilename) {
        //This is the USER who originated this email
        final UserDto originator = e.getUser();

        // The item is taken from the attachment group as given, without reloading it.
        final TrackerItemDto trackerItem = e.getSource().getTrackerItem();
        final ArtifactDto comment = e.getSource().getDto();

        log.info("Sending attachment notification for " + trackerItem);

        Map<UserDto, Set<NotificationReason>> notifyUsers;

        // Review items follow the review's own settings rather than the notification manager. For
        // those items, the type argument is not used.
        if (isReviewItemRelatedEvent(trackerItem)) {
            notifyUsers = allowToSendReviewItemUpdateNotification(trackerItem);
        } else {
            notifyUsers = trackerItemNotificationManager.collectTrackerItemNotifees(trackerItem, type);
        }

        if (notifyUsers != null && notifyUsers.size() > 0) {
            TrackerItemFieldHandler handler = TrackerItemFieldHandler.getInstance(originator);

            // Each recipient must be able to view the item's attachments and pass the attachment
            // check for this comment; everyone else is dropped.
            for (final Iterator<UserDto> it = notifyUsers.keySet().iterator(); it.hasNext();) {
                UserDto subscriber = it.next();

                if (!(handler.checkUserItemPermission(subscriber, trackerItem, TrackerPermission.issue_attachment_view)
                        && handler.checkAttachmentPermissions(subscriber, trackerItem, comment) != null)) {
                    it.remove();
                }
            }
        }

        if (notifyUsers != null) {
            // Excluded users are removed after the permission filter, so they get neither this
            // email nor the reasons entry.
            notifyUsers.keySet().removeAll(excludedUsers);
        }

        if (notifyUsers != null && notifyUsers.size() > 0) {
            final VelocityContext context = new VelocityContext();
            context.put("trackerItem", trackerItem);
            context.put("comment", comment);
            context.put("attachment", comment);
            context.put("attachments", e.getSource().getAttachments());
            context.put("notificationReasons", notifyUsers);

            // Permission checking is off because the loop above already filtered the recipients.
            EmailNotifications.getInstance().sendNotificationEmails(
                /* originator         */ originator,
                /* recipients         */ notifyUsers.keySet(),
                /* email script       */ scriptFilename,
                /* subject template   */ subjectTemplateFilename,
                /* body template      */ bodyTemplateFilename,
                /* session variables  */ context,
                /* related objects    */ ReferenceDto.of(trackerItem),
                /* check permissions  */ false);
        }
    }

    protected void sendAttachmentMentionEmail(BaseEvent<TrackerItemAttachmentGroup, List<AccessPermissionDto>, ActionData> e,
            Set<UserDto> mentionedUsers) {
        //This is the USER who originated this email
        final UserDto originator = e.getUser();

        final TrackerItemDto trackerItem = e.getSource().getTrackerItem();
        final ArtifactDto comment = e.getSource().getDto();

        log.info("Sending attachment mention  for " + trackerItem);

        // Every mentioned user starts with the single reason MENTIONED_THE_USER.
        Map<UserDto, Set<NotificationReason>> notifyUsers = new HashMap<>();

        for (UserDto mentionedUser : mentionedUsers) {
            notifyUsers.put(mentionedUser, Collections.singleton(TrackerItemNotificationManager.NotificationReason.MENTIONED_THE_USER));
        }

        if (notifyUsers != null && notifyUsers.size() > 0) {
            TrackerItemFieldHandler handler = TrackerItemFieldHandler.getInstance(originator);

            // Applies the same attachment permission filter as the general email. A mentioned user
            // who cannot view the comment receives nothing for it, since the other paths have
            // already excluded them.
            for (final Iterator<UserDto> it = notifyUsers.keySet().iterator(); it.hasNext();) {
                UserDto subscriber = it.next();

                if (!(handler.checkUserItemPermission(subscriber, trackerItem, TrackerPermission.issue_attachment_view)
                        && handler.checkAttachmentPermissions(subscriber, trackerItem, comment) != null)) {
                    it.remove();
                }
            }
        }

        if (notifyUsers != null && notifyUsers.size() > 0) {
            final VelocityContext context = new VelocityContext();
            context.put("trackerItem", trackerItem);
            context.put("comment", comment);
            context.put("attachment", comment);
            context.put("attachments", e.getSource().getAttachments());
            context.put("notificationReasons", notifyUsers);

            // The mention templates are fixed here, so creations, edits and update-detected
            // comments all produce the same mention email.
            EmailNotifications.getInstance().sendNotificationEmails(
                /* originator         */ originator,
                /* recipients         */ notifyUsers.keySet(),
                /* email script       */ "tracker_item_comment_mentioned_created_notification_script.groovy",
                /* subject template   */ "tracker_item_comment_mentioned_created_notification_email_subject.vm",
                /* body template      */ "tracker_item_comment_mentioned_created_notification_email_body.vm",
                /* session variables  */ context,
                /* related objects    */ ReferenceDto.of(trackerItem),
                /* check permissions  */ false);
        }
    }

    /**
     * Send the comment subscription email, with the comment's attachments embedded.
     * @param type new subscription or updated
     * @param recipies subscribed users and email addresses
     * @param subject email subject
     */
    protected void sendCommentSubscriptionNotificationEmail(BaseEvent<TrackerItemAttachmentGroup, List<AccessPermissionDto>, ActionData> e,
            final int type,
            final String scriptFilename,
            final String subjectTemplateFilename,
            final String bodyTemplateFilename,
            Set<Object> recipies, String subject) {
        //This is the USER who originated this email
        final UserDto originator = e.getUser();

        // The group's item and comment are used directly; the originator must not be null, because
        // its id and email are read below.
        final TrackerItemDto trackerItem = e.getSource().getTrackerItem();
        final ArtifactDto comment = e.getSource().getDto();

        log.info("Sending attachment notification for " + trackerItem);

        // Nothing is sent when exclusions have emptied the recipient set.
        if (recipies.size() > 0) {
            final VelocityContext context = new VelocityContext();
            context.put("trackerItem", trackerItem);
            context.put("comment", comment);
            context.put("attachment", comment);
            context.put("attachments", e.getSource().getAttachments());
            context.put("subject", subject);
            // Maps each attachment revision's name to a content id. The id is the originator id,
            // comment id, revision id and current time in milliseconds joined inside angle
            // brackets; for example 5, 12, 7 and 1000 give "<51271000>". Revisions sharing a name
            // keep the last id.
            final Map<String, String> attachmentCids = new HashMap<>();
            if (e.getSource().getAttachments() != null) {
                for (TrackerItemAttachmentRevision trackerItemAttachmentRevision : e.getSource().getAttachments()) {
                    attachmentCids.put(
                            trackerItemAttachmentRevision.getName(),
                            "<"
                                    + originator.getId()
                                    + comment.getId()
                                    + trackerItemAttachmentRevision.getId()
                                    + System.currentTimeMillis() + ">");
                }
            }
            // Prepared rather than sent, so that attachments and image handling can be added.
            // Unlike the other paths, this one passes no related objects and asks for permission
            // checking.
            EmailNotificationContext ctx = EmailNotifications.getInstance().prepareEmailNotification(
                    /* originator         */ originator,
                    /* recipients         */ recipies,
                    /* email script       */ scriptFilename,
                    /* subject template   */ subjectTemplateFilename,
                    /* body template      */ bodyTemplateFilename,
                    /* session variables  */ context,
                    /* related objects    */ null,
                    /* check permissions  */ true);

            // Attachment content is produced only when the loader is called, and the temp files it
            // creates are tracked so they can be deleted.
            ctx.addAttachmentLoader(new EmailNotificationContext.EmailAttachmentLoader() {

                private List<File> tmpFiles = new ArrayList<>();

                protected void deleteTmpFiles() {
                    for (File f : tmpFiles) {
                        FileUtils.deleteQuietly(f);
                    }
                    tmpFiles.clear();
                }

                @Override
                public Collection<EmailNotificationContext.EmailAttachment> getAttachments() {
                    // On any failure, every temp file written so far is deleted and an empty list
                    // is returned, so the email goes out without attachments.
                    Collection<EmailNotificationContext.EmailAttachment> result = new ArrayList<>();
                    try {

                        List<TrackerItemAttachmentRevision> attachmentRevisions = e.getSource().getAttachments();
                        if (attachmentRevisions != null) {
                            for (TrackerItemAttachmentRevision attachmentRevision : attachmentRevisions) {
                                // Revisions without an artifact, or whose content cannot be
                                // fetched, are skipped.
                                if (attachmentRevision.getDto() != null) {
                                    BinaryStreamDto file = artifactDao.getFileContent(attachmentRevision.getDto());
                                    if (file != null) {
                                        // Revision id, a fixed marker and the current time form
                                        // the temp file prefix, so names differ between revisions
                                        // and calls.
                                        String prefix = attachmentRevision.getId()
                                                + "comment_subscription"
                                                + System.currentTimeMillis();
                                        File tmpAttachment = File.createTempFile(prefix, "");
                                        tmpFiles.add(tmpAttachment);
                                        Common.copyStream(file.getInputStream(), new FileOutputStream(tmpAttachment));
                                        // Uses the same content id as the body's image links, so
                                        // an inline image points at this attached file.
                                        String cid = attachmentCids.get(attachmentRevision.getName());
                                        EmailNotificationContext.EmailAttachment emailAttachment = new EmailNotificationContext.EmailAttachment(tmpAttachment, file.getFileName());
                                        emailAttachment.setCid(cid);
                                        result.add(emailAttachment);
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        log.warn(ex.getMessage(), ex);
                        deleteTmpFiles();
                        result = Collections.emptyList();
                    }
                    return result;
                }

                @Override
                protected void finalize() throws Throwable {
                    super.finalize();
                    deleteTmpFiles();
                }
            });

            // Resolve image references in the comment to the embedded attachments
            ctx.setAllowImages(true);
            // Image references the wiki renderer cannot resolve are matched against the embedded
            // attachments by name.
            ctx.setImageReferenceResolver(new ReferenceElement.IReferenceNotFoundRenderer() {

                @Override
                public String renderReferenceNotFound(CodeBeamerWikiContext lContext, ReferenceElement element) {
                    // Exclamation marks are stripped from the label before the lookup. A match
                    // becomes an img tag whose cid source has the angle brackets removed; for
                    // example "<51271000>" becomes "cid:51271000".
                    String cid = attachmentCids.get(element.getLabel().replaceAll("!", ""));
                    if (StringUtils.isNotBlank(cid)) {
                        return "<img src=\"cid:" + cid.replaceAll("<", "").replaceAll(">", "") + "\"/>";
                    }

                    // Unmatched references are marked with the wiki-error class and rendered as an
                    // invalid link, with the label HTML-escaped.
                    element.setAttribute("class", "wiki-error");
                    return element.getText(lContext, "wiki.link.invalid", "Invalid link",
                            StringEscapeUtils.escapeHtml(element.getLabel()));
                }
            });

            // Sends using the originator's email address.
            EmailNotifications.getInstance().sendEmails(ctx, originator.getEmail(), true);
        }
    }

    /**
     * The event's source must be a TrackerItemDto whose tracker is set; otherwise the cast or the
     * call fails.
     */
    private static boolean isPullRequestRelatedEvent(final BaseEvent e) {
        return ((TrackerItemDto) e.getSource()).getTracker().isPullRequest();
    }

    /**
     * True only when the tracker is a review tracker and the source object is itself a ReviewDto.
     */
    private static boolean isReviewRelatedEvent(final BaseEvent e) {
        return ((TrackerItemDto) e.getSource()).getTracker().isReview() && e.getSource() instanceof ReviewDto;
    }

    /**
     * Separates review items from reviews: the tracker must be a review tracker and equal to the
     * review item tracker from ReviewSupport.
     */
    private boolean isReviewItemRelatedEvent(TrackerItemDto item) {
        return item.getTracker().isReview() && item.getTracker().equals(reviewSupport.getReviewItemTracker());
    }

    @SuppressWarnings("rawtypes")
    private HttpServletRequest getRequestSafely(final BaseEvent e) {
        HttpServletRequest request = e.getRequest();

        if (request == null) {
            // No request available: create a mock one
            final MockHttpServletRequest dummy = new CBMockHttpServletRequest(ServletContextHolder.getInstance().getServletContext());
            ControllerUtils.setupMockHttpServletRequest(dummy);
            dummy.setContextPath(Config.getLocationURL().getContextPath());
            dummy.setUserPrincipal(e.getUser());
            dummy.addPreferredLocale(Locale.getDefault());
            dummy.setAttribute("messageSource", messageSource);
            request = dummy;
        }

        return request;
    }

}
