/*
 * Turns tracker item events into notification emails. Creation and update events, once past the
 * pre-event phase, go through sendNotificationEmail. That method reloads the item, asks the
 * notification manager for recipients and their reasons, and filters each recipient's view of the
 * field changes. It then hands a Velocity context, plus script and template names, to
 * EmailNotifications. Pull request items get their own templates and a ScmPullRequestDto wrapper.
 * Escalation and attachment events follow the same collect-then-send path with their own context
 * entries, and the injected collaborators must be set before any of these callbacks run.
 */
package com.oblavel.codebeamer.event.impl;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.support.UserSessionLocaleController;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.TrackerItemListener;
import com.oblavel.codebeamer.event.util.EmailNotifications;
import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.manager.TrackerItemNotificationManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ScmPullRequestDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationRuleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationScheduleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemUpdateDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentGroup;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.ui.view.table.TrackerItemEscalationDecorator;
import com.oblavel.codebeamer.ui.view.table.TrackerItemHistoryDecorator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.springframework.context.MessageSource;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Deletion, removal, attachment update and attachment removal callbacks have empty bodies, so
 * those events send no email.
 */
public class DefaultTrackerItemListener extends Properties implements TrackerItemListener {

	protected static final Logger log = Logger.getLogger(DefaultTrackerItemListener.class);

	/**
	 * Supplies the map of users to notify, each with a set of reasons, for create, update,
	 * escalation and attachment events.
	 */
	private TrackerItemNotificationManager trackerItemNotificationManager;
	/**
	 * Used only to reload the item by id before create and update emails are built.
	 */
	private TrackerItemDao trackerItemDao;
	/**
	 * Put on the mock request built by getRequestSafely under the messageSource attribute.
	 */
	private MessageSource messageSource;
	/**
	 * Decides whether a subscriber's locale can be used for rendering changes, and is also handed
	 * to the escalation renderer.
	 */
	private UserSessionLocaleController localeResolver;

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

	@Override
	public void trackerItemCreated(BaseEvent<TrackerItemDto, TrackerItemDto, ActionData> event) {

		// Pre-events return at once, so mail goes out only in the post-event phase.
		if (event.isPreEvent()) {
			return;
		}

		// Pull request items pick the pull_request_* script and templates and the others the
		// tracker_item_* ones; event id 1 is passed on to the notifee lookup.
		boolean isPullRequest = isPullRequestRelatedEvent(event);
		sendNotificationEmail(event,
				1,
				isPullRequest ? "pull_request_created_notification_script.groovy" : "tracker_item_created_notification_script.groovy",
				isPullRequest ? "pull_request_created_notification_email_subject.vm" : "tracker_item_created_notification_email_subject.vm",
				isPullRequest ? "pull_request_created_notification_email_body.vm" : "tracker_item_created_notification_email_body.vm"
		);
	}

	@Override
	public void trackerItemUpdated(BaseEvent<TrackerItemDto, TrackerItemDto, ActionData> event) {

		if (event.isPreEvent()) {
			return;
		}

		boolean isPullRequest = isPullRequestRelatedEvent(event);
		// Same selection as for creation, but with event id 2 and the *_updated_* files.
		sendNotificationEmail(event,
				2,
				isPullRequest ? "pull_request_updated_notification_script.groovy" : "tracker_item_updated_notification_script.groovy",
				isPullRequest ? "pull_request_updated_notification_email_subject.vm" : "tracker_item_updated_notification_email_subject.vm",
				isPullRequest ? "pull_request_updated_notification_email_body.vm" : "tracker_item_updated_notification_email_body.vm"
		);
	}

	@Override
	public void trackerItemDeleted(BaseEvent<TrackerItemDto, TrackerItemDto, ActionData> event) {
	}

	@Override
	public void trackerItemRemoved(BaseEvent<TrackerItemDto, TrackerItemDto, ActionData> event) {
	}

	@Override
	public void trackerItemEscalated(BaseEvent<TrackerItemDto, TrackerItemEscalationScheduleDto, ActionData> event) {

		if (event.isPreEvent()) {
			return;
		}

		TrackerItemDto trackerItem = event.getSource();
		TrackerItemEscalationScheduleDto escalation = event.getSecondarySource();
		TrackerItemEscalationRuleDto rule = escalation.getRule();
		// Recipients come from the escalation rule rather than an event id, and a clone of the
		// item is passed instead of the event's instance.
		Map<UserDto, Set<TrackerItemNotificationManager.NotificationReason>> notifyUsers = trackerItemNotificationManager.collectTrackerItemNotifees(trackerItem.clone(), rule);
		log.info("Sending escalation emails for issue (id: " + trackerItem.getId() + ") recipients: " + notifyUsers.size());

		// With no recipients, no renderer or context is built.
		if (notifyUsers.isEmpty()) {
			return;
		}

		final ActionData actionData = event.getData();
		// Uses the action's request when there is one, otherwise a mock request, so the decorator
		// always gets a request.
		TrackerItemEscalationDecorator renderer = new TrackerItemEscalationDecorator(getRequestSafely(event.getUser(), actionData), escalation, localeResolver);
		VelocityContext context = new VelocityContext();
		context.put("trackerItem", trackerItem);
		context.put("escalation", escalation);
		context.put("renderer", renderer);
		context.put("notificationReasons", notifyUsers);

		// The escalation templates receive trackerItem, escalation, renderer and
		// notificationReasons through this context.
		EmailNotifications.getInstance().sendNotificationEmails(
				event.getUser(),
				notifyUsers.keySet(),
				"tracker_item_escalated_notification_script.groovy",
				"tracker_item_escalated_notification_email_subject.vm",
				"tracker_item_escalated_notification_email_body.vm",
				context,
				ReferenceDto.of(trackerItem),
				false
		);
	}

	/**
	 * Sends notification emails about tracker item related events to appropriate users.
	 *
	 * @param event event related data
	 * @param eventId notified event type
	 * @param scriptFilename name of the notification groovy script
	 * @param subjectTemplateFilename name of the velocity template file for the email subject
	 * @param bodyTemplateFilename name of the velocity template file for the email body
	 */
	protected void sendNotificationEmail(BaseEvent<TrackerItemDto, TrackerItemDto, ActionData> event, int eventId,
										 String scriptFilename, String subjectTemplateFilename, String bodyTemplateFilename) {

		TrackerItemDto trackerItem = event.getSource();

		// A null source only logs a warning; nothing is sent.
		if (trackerItem == null) {
			log.warn("No item is provided");
			return;
		}

		Integer trackerItemId = trackerItem.getId();
		// isPullRequestRelatedEvent reads the event's own source, not the reloaded item, and casts
		// it to TrackerItemDto.
		boolean isPullRequest = isPullRequestRelatedEvent(event);
		log.info("Sending notification emails for tracker item (id: " + trackerItemId + ")");

		// reload the item from the database
		trackerItem = trackerItemDao.findById(trackerItemId);

		// An id that no longer resolves ends the method with a warning.
		if (trackerItem == null) {
			log.warn("Not found tracker item with id: " + trackerItemId);
			return;
		}

		// pull requests are wrapped into their own DTO
		if (isPullRequest) {
			trackerItem = new ScmPullRequestDto(trackerItem);
		}

		UserDto originator = event.getUser();
		ActionData actionData = event.getData();
		// Only a TrackerItemUpdateDto payload counts. Any other payload type, or a null
		// ActionData, leaves itemUpdate null, and that skips the status flag, the comment and the
		// per-subscriber change lists below.
		TrackerItemUpdateDto itemUpdate = (actionData != null && actionData.getData() instanceof TrackerItemUpdateDto)
		                                  ? (TrackerItemUpdateDto) actionData.getData()
		                                  : null;

		// The assignment inside the call replaces trackerItem with its clone. From here on, the
		// context, the layout lookup, the access checks and the email reference all use that
		// clone.
		Map<UserDto, Set<TrackerItemNotificationManager.NotificationReason>> notifyUsers = trackerItemNotificationManager.collectTrackerItemNotifees(trackerItem = trackerItem.clone(), Integer.valueOf(eventId), itemUpdate);
		// subscribers is the key set view of notifyUsers, so removing a user through its iterator
		// below also removes that user from the map placed in the context.
		Set<UserDto> subscribers = notifyUsers.keySet();

		if (notifyUsers.size() > 0) {
			final VelocityContext context = new VelocityContext();
			context.put("trackerItem", trackerItem);
			context.put("notificationReasons", notifyUsers);
			context.put("isPullRequest", isPullRequest);

			if (log.isDebugEnabled()) {
				log.debug("Subscribers: " + notifyUsers);
			}

			if (itemUpdate != null) {
				// isStatusChange is true when the changed field ids include the status field id.
				context.put("isStatusChange", itemUpdate.getChangedFieldIds().contains(TrackerItemFieldHandler.STATUS_LABEL_ID));
				// actionData cannot be null here, because itemUpdate could only be set from it.
				// Blank or null comments leave both comment keys out of the context.
				if (StringUtils.isNotBlank(actionData.getComment())) {
					context.put("modificationComment", actionData.getComment());
					context.put("modificationCommentFormat", actionData.getCommentFormat());
				}

				List<TrackerItemHistoryEntryDto> modifications = itemUpdate.getModifications();
				if (modifications != null && modifications.size() > 0) {
					// One request, field handler, layout and renderer are shared by all
					// subscribers; the renderer is re-initialised for each subscriber.
					final HttpServletRequest request = getRequestSafely(originator, actionData);
					final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(originator);
					final TrackerLayoutDto layout = resolver.getItemLayout(trackerItem);
					final TrackerItemHistoryDecorator renderer = new TrackerItemHistoryDecorator();
					renderer.setContextPath(Config.getCodeBeamerBaseUrl());

					// Maps each remaining subscriber's id, not the UserDto, to the changes
					// rendered for that subscriber.
					final Map<Integer, List<TrackerItemHistoryEntryDto>> changesPerSubscriber = new HashMap<Integer, List<TrackerItemHistoryEntryDto>>(notifyUsers.size());

					for (Iterator<UserDto> it = subscribers.iterator(); it.hasNext();) {
						final UserDto subscriber = it.next();
						final List<TrackerItemHistoryEntryDto> visibleToSubscriber = new ArrayList<TrackerItemHistoryEntryDto>(modifications.size());

						// The subscriber's locale is used only when the resolver reports it
						// available; for example, a subscriber whose locale is not available gets
						// field names and values rendered in English.
						renderer.init(request, subscriber, localeResolver.isAvailable(subscriber.getLocale()) ?
								subscriber.getLocale() :
								Locale.ENGLISH);

						// A change whose field is null passes both filters below and is always
						// rendered.
						for (TrackerItemHistoryEntryDto change : modifications) {

							// skip attachments changes
							if (change.getField() != null && TrackerItemFieldHandler.ATTACHMENTS_LABEL_ID.equals(change.getField().getId())) {
								continue;
							}

							// skip non visible field changes
							if (change.getField() != null && !resolver.hasAccess(subscriber, trackerItem, layout, layout.getField(change.getField().getId()), 1)) {
								if (log.isDebugEnabled()) {
									log.debug("Subscriber " + subscriber + " cannot see " + change.getField() + " change");
								}
								continue;
							}

							// Renders this change for the current subscriber; getFieldName,
							// getOldValue and getNewValue below read the rendered result.
							renderer.initRow(change, 0, 0);

							// work on a copy so the shared history entry stays unchanged
							change = (TrackerItemHistoryEntryDto) change.clone();
							change.setFieldName(renderer.getFieldName());
							change.setOldValue(renderer.getOldValue());
							change.setNewValue(renderer.getNewValue());

							visibleToSubscriber.add(change);
						}

						if (visibleToSubscriber.isEmpty()) {

							// subscribers who cannot see any change get no email
							it.remove();

							log.debug("Subscriber " + subscriber + " cannot see any changes: Skipped");
						} else {
							// Only subscribers with at least one visible change get here, so every
							// key of changesPerSubscriber is still in subscribers.
							changesPerSubscriber.put(subscriber.getId(), visibleToSubscriber);
						}
					}

					// Called once after the loop, after the last per-subscriber init.
					renderer.finish();

					context.put("modifiedProperties", changesPerSubscriber);
				}
			}

			// If the filtering removed every subscriber, the set passed here is empty; the send
			// call itself is still made.
			EmailNotifications.getInstance().sendNotificationEmails(
					originator,
					subscribers,
					scriptFilename,
					subjectTemplateFilename,
					bodyTemplateFilename,
					context,
					ReferenceDto.of(trackerItem),
					false);
		} else {
			log.debug("No subscribers");
		}
	}

	@Override
	public void attachmentAdded(BaseEvent<TrackerItemAttachmentGroup, List<AccessPermissionDto>, ActionData> event) throws VetoException {

		if (event.isPreEvent()) {
			return;
		}

		// The artifact is only logged here; sendAttachmentNotificationEmail reads it again from
		// the event.
		ArtifactDto attachment = event.getSource().getDto();
		log.debug("Tracker item attachment added..." + attachment);
		// A group with no attachments is handled as a comment, using type 4 and the
		// comment_created files; otherwise type 8 and the attachment_created files are used.
		if (CollectionUtils.isEmpty(event.getSource().getAttachments())){
			sendAttachmentNotificationEmail(event,
					4,
					"tracker_item_comment_created_notification_script.groovy",
					"tracker_item_comment_created_notification_email_subject.vm",
					"tracker_item_comment_created_notification_email_body.vm");
		} else {
			sendAttachmentNotificationEmail(event,
					8,
					"tracker_item_attachment_created_notification_script.groovy",
					"tracker_item_attachment_created_notification_email_subject.vm",
					"tracker_item_attachment_created_notification_email_body.vm");
		}
	}

	@Override
	public void attachmentUpdated(BaseEvent<TrackerItemAttachmentGroup, List<AccessPermissionDto>, ActionData> event) throws VetoException {
	}

	@Override
	public void attachmentRemoved(BaseEvent<TrackerItemDto, List<ArtifactDto>, ActionData> event) throws VetoException {
	}

	/**
	 * Sends notification emails about tracker item related events to appropriate users.
	 *
	 * @param type recognized notification
	 * @param scriptFilename name of the notification groovy script
	 * @param subjectTemplateFilename name of the velocity template file for the email subject
	 * @param bodyTemplateFilename name of the velocity template file for the email body
	 */
	protected void sendAttachmentNotificationEmail(BaseEvent<TrackerItemAttachmentGroup, List<AccessPermissionDto>, ActionData> event, int type,
			String scriptFilename, String subjectTemplateFilename, String bodyTemplateFilename) {

		UserDto originator = event.getUser();
		TrackerItemDto trackerItem = event.getSource().getTrackerItem();
		ArtifactDto comment = event.getSource().getDto();
		log.info("Sending attachment notification for " + trackerItem);
		// Unlike sendNotificationEmail, the item is taken straight from the event, with no reload
		// or clone and no update data.
		Map<UserDto, Set<TrackerItemNotificationManager.NotificationReason>> notifyUsers = trackerItemNotificationManager.collectTrackerItemNotifees(trackerItem, Integer.valueOf(type));

		if (notifyUsers != null && notifyUsers.size() > 0) {
			TrackerItemFieldHandler handler = TrackerItemFieldHandler.getInstance(originator);
			for (Iterator<UserDto> it = notifyUsers.keySet().iterator(); it.hasNext();) {
				// A recipient for whom checkAttachmentPermissions returns null is removed through
				// the key set iterator, which also drops them from notifyUsers.
				if (handler.checkAttachmentPermissions(it.next(), trackerItem, comment) == null) {
					it.remove();
				}
			}
		}

		if (notifyUsers.size() > 0) {
			VelocityContext context = new VelocityContext();
			context.put("trackerItem", trackerItem);
			// The same artifact goes into the context under both the comment and attachment keys,
			// next to the group's attachment list.
			context.put("comment", comment);
			context.put("attachment", comment);
			context.put("attachments", event.getSource().getAttachments());
			context.put("notificationReasons", notifyUsers);

			EmailNotifications.getInstance().sendNotificationEmails(
					originator,
					notifyUsers.keySet(),
					scriptFilename,
					subjectTemplateFilename,
					bodyTemplateFilename,
					context,
					ReferenceDto.of(trackerItem),
					false);
		}
	}

	/**
	 * Returns true if the received event type relates to a Pull Request (a special tracker item).
	 */
	private static boolean isPullRequestRelatedEvent(BaseEvent event) {
		// Casts the event source to TrackerItemDto and asks its tracker whether it is a pull
		// request tracker.
		return ((TrackerItemDto) event.getSource()).getTracker().isPullRequest();
	}

	/**
	 * Returns the action's request when it has one. Otherwise it builds a GET mock request
	 * carrying the configured context path, the originator as principal, the JVM default locale
	 * and the message source attribute.
	 */
	private HttpServletRequest getRequestSafely(UserDto originator, ActionData actionData) {
		HttpServletRequest request = actionData != null ? actionData.getRequest() : null;
		if (request == null) {
			MockHttpServletRequest dummy = new MockHttpServletRequest();
			dummy.setMethod("GET");
			dummy.setContextPath(Config.getLocationURL().getContextPath());
			dummy.setUserPrincipal(originator);
			dummy.addPreferredLocale(Locale.getDefault());
			dummy.setAttribute("messageSource", messageSource);
			request = dummy;
		}
		return request;
	}

}
