/*
 * Turns tracker item events into notification emails: item creation, update and escalation each
 * send their own script and template set, while deletion and removal are ignored. Creation and
 * update share sendNotificationEmail, which reloads the item, collects the users to notify and
 * builds a Velocity context. When the event carries history entries, it also renders them as
 * readable text and filters them per recipient by field visibility. Escalation uses the rule from
 * the escalation schedule to pick recipients. Every send ends in
 * ListenerUtils.sendNotificationEmails.
 */
package com.oblavel.codebeamer.event.impl;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.TrackerItemListener;
import com.oblavel.codebeamer.event.util.EmailContext;
import com.oblavel.codebeamer.event.util.ListenerUtils;
import com.oblavel.codebeamer.manager.TrackerItemNotificationManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationRuleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationScheduleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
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

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Default TrackerItem listener class implementation.
 *
 */
public class DefaultTrackerItemListener extends Properties implements TrackerItemListener {
	/**
	 * Static singletons, so every listener instance shares the same notification manager, DAO and
	 * tracker manager.
	 */
	private final static TrackerItemNotificationManager trackerItemNotificationManager = TrackerItemNotificationManager.getInstance();

    /** Logger. */
    protected static final Logger log = Logger.getLogger(DefaultTrackerItemListener.class);

	private static final TrackerItemDao trackerItemDao = TrackerItemDaoImpl.getInstance();
	private static final TrackerManager trackerManager = TrackerManager.getInstance();

	@Override
	public void identifiableCreated(BaseEvent event) {
		// Only post-events send mail; the pre-event of the same change returns here, so each
		// creation is mailed once.
		if (event.isPreEvent()) {
			return;
		}

		sendNotificationEmail(event, "tracker_item_created_notification_script.groovy", "tracker_item_created_notification_email_subject.vm", "tracker_item_created_notification_email_body.vm");
	}

	@Override
	public void identifiableUpdated(BaseEvent event) {
		if (event.isPreEvent()) {
			return;
		}

		// Same flow as creation, with the update script and templates.
		sendNotificationEmail(event, "tracker_item_updated_notification_script.groovy", "tracker_item_updated_notification_email_subject.vm", "tracker_item_updated_notification_email_body.vm");
	}

	@Override
	public void identifiableDeleted(BaseEvent event) {
		// nothing to do
	}

	@Override
	public void trackerItemRemoved(BaseEvent event) {
		// nothing to do
	}

	@Override
	public void trackerItemEscalated(BaseEvent event) {
		if (event.isPreEvent()) {
			return;
		}

		// The event must carry the item as its source and the escalation schedule as its secondary
		// source, or these casts throw ClassCastException.
		TrackerItemDto trackerItem = (TrackerItemDto) event.getSource();

		TrackerItemEscalationScheduleDto escalation = (TrackerItemEscalationScheduleDto) event.getSecondarySource();
		final TrackerItemEscalationRuleDto rule = escalation.getRule();

		log.info("Sending escalation emails for tracker item (id: " + trackerItem.getId() + ")");

		// The escalation rule is passed in, so recipients are chosen by that rule rather than by
		// the item's ordinary subscriptions.
		Map<UserDto, Set<TrackerItemNotificationManager.NotificationReason>> notifyUsers = trackerItemNotificationManager.collectTrackerItemNotifees(trackerItem, rule);
		if (!notifyUsers.isEmpty()) {
			TrackerItemEscalationDecorator renderer = new TrackerItemEscalationDecorator(escalation);

			VelocityContext context = new VelocityContext();
			context.put("trackerItem", trackerItem);
			context.put("escalation", escalation);
			// The decorator is built only to supply the anchor value for the templates.
			context.put("anchor", renderer.getAnchor());
			context.put("notificationReasons" , notifyUsers);
			
			ListenerUtils.sendNotificationEmails(event.getUser(), notifyUsers.keySet(), "tracker_item_escalated_notification_script.groovy", "tracker_item_escalated_notification_email_subject.vm", "tracker_item_escalated_notification_email_body.vm", context, new EmailContext(trackerItem), false);
		}
	}
	
	/**
	 * Rewrites each entry in place, replacing its field name and old and new values with the
	 * renderer's readable text, and returns the same list; a null or empty list is returned
	 * untouched.
	 */
	private List<TrackerItemHistoryEntryDto> prepareReadableHistoryEntries(UserDto user, HttpServletRequest request, List<TrackerItemHistoryEntryDto> modifications) {
		if (modifications != null && !modifications.isEmpty()) {
			 
			TrackerItemHistoryDecorator renderer = new TrackerItemHistoryDecorator();
			// Without a request the renderer falls back to the JVM default locale.
			renderer.init(request, user, request != null ? request.getLocale() : Locale.getDefault());
			for (TrackerItemHistoryEntryDto modification : modifications) {
				// initRow must come before the getters, since they read the row set here; finish
				// is called once after all rows.
				renderer.initRow(modification, 0, 0);
				
				modification.setFieldName(renderer.getFieldName());
				modification.setOldValue(renderer.getOldValue());
				modification.setNewValue(renderer.getNewValue());
				
			}
			renderer.finish();
		}
		
		return modifications;
	}

	/**
	 * Send notification emails to the affected users about the change of the item.
	 * 
	 * Note: Initialize a dummy HttpServletRequest if the original request was not provided
	 * via ActionData.getRequest().
	 * 
	 * @param event the TrackerItem related event to send the notifications about
	 * @param scriptFilename file name (from config) of the script to execute to prepare notifications data
	 * @param subjectTemplateFilename file name (from config) of the email subject to use
	 * @param bodyTemplateFilename file name (from config) of the email body template to use
	 */
	protected void sendNotificationEmail(BaseEvent event, String scriptFilename, String subjectTemplateFilename, String bodyTemplateFilename) {
		TrackerItemDto trackerItem = (TrackerItemDto)event.getSource();
		if (trackerItem == null) {
			log.warn("No item is provided");
			return;
		}
		
		final Integer trackerItemId = trackerItem.getId();
		log.info("Sending notification emails for tracker item (id: " + trackerItemId + ")");
		
		// The item is reloaded by id, so the mail reflects what findById returns rather than the
		// event's object; if no row is found, nothing is sent.
		trackerItem = trackerItemDao.findById(trackerItemId);
		if(trackerItem == null) {
			log.warn("Not found item id: " + trackerItemId);
			return;
		}
		
		UserDto originator = event.getUser();
 
		Map<UserDto, Set<TrackerItemNotificationManager.NotificationReason>> notifyUsers = trackerItemNotificationManager.collectTrackerItemNotifees(trackerItem);
		// keySet is a view backed by the map, so users removed from notifyUsers below are also
		// dropped from this recipient set.
		Set<UserDto> subscribers =  notifyUsers.keySet();
		if (!notifyUsers.isEmpty()) {
			VelocityContext context = new VelocityContext();
			context.put("trackerItem", trackerItem);
			context.put("notificationReasons", notifyUsers);
			

			if (event.getData() instanceof ActionData) {
				// add the action data to the context
				ActionData actionData = (ActionData)event.getData();
				// A blank comment adds neither the comment nor its format to the context.
				if (StringUtils.isNotBlank(actionData.getComment())) {
					context.put("modificationComment", actionData.getComment());
					context.put("modificationCommentFormat", actionData.getCommentFormat());
				}
				
				// Only a List in the action data is handled as history entries; any other payload
				// sends mail without modifiedProperties.
				if (actionData.getData() instanceof List) {
					// find the first subscriber who is not the originator
					UserDto firstSubscriber = originator;
					for (Iterator<UserDto> i = notifyUsers.keySet().iterator(); i.hasNext(); ) {
						firstSubscriber = i.next();
						if (!firstSubscriber.equals(originator)) {
							break;
						}
					}
					
					// The renderer needs a request, so one is built when the action data holds
					// none.
					HttpServletRequest request = getRequestSafely(originator, actionData);
					
					@SuppressWarnings("unchecked")
					List<TrackerItemHistoryEntryDto> modifications = prepareReadableHistoryEntries(firstSubscriber, request, (List<TrackerItemHistoryEntryDto>)actionData.getData()); 
					
					if (modifications != null && !modifications.isEmpty()) {
						Integer tracker = trackerItem.getTracker().getId();
 
						Integer status = null;
						// A status id is used for the layout lookup only for config items or
						// workflow trackers; otherwise null is passed.
						if (trackerItem.getStatus()!=null && (trackerItem.isConfigItem() || trackerItem.getTracker().isUsingWorkflow())) {
							status = trackerItem.getStatus().getId();
						}
						
						Map<Integer, List<TrackerItemHistoryEntryDto>> changesPerSubscriber = new HashMap<Integer, List<TrackerItemHistoryEntryDto>>(notifyUsers.size());
						
						for (Iterator<UserDto> i = notifyUsers.keySet().iterator(); i.hasNext(); ) {
							UserDto subscriber = i.next();
 
							// The originator gets the full list; every other user gets a filtered
							// copy.
							if (subscriber.equals(originator)) {
								// the originator must see everything
								changesPerSubscriber.put(subscriber.getId(), modifications);
							}
							else {
								// filter the list to contain only fields visible for the subscriber
								// make sure you wont leak invisible fields' labels and values 
								TrackerLayoutDto visible = trackerManager.findTrackerLayoutByTrackerAndStatus(subscriber, tracker, status, Boolean.TRUE);
								
								List<TrackerItemHistoryEntryDto> visibleToSubscriber = new ArrayList<TrackerItemHistoryEntryDto>(modifications.size());
								for (TrackerItemHistoryEntryDto change : modifications) {							 
									// Entries without a label are always kept; a labelled entry is
									// dropped when its field is missing from the subscriber's
									// layout.
									if (change.getLabel() != null && visible.getField(change.getLabel().getId()) == null) {
										// field is not visible for this user!
										continue;
									}
									visibleToSubscriber.add(change);
								}
								
								// A subscriber whose filtered list is empty is removed through the
								// iterator, which also removes them from subscribers. Example: if
								// the only change is to a field hidden from that user, they get no
								// mail.
								if (visibleToSubscriber.isEmpty()) {
									// user will not get a notification email if there no relevant field change visible to him
									i.remove();
								}
								else {
									changesPerSubscriber.put(subscriber.getId(), visibleToSubscriber);
								}
							}
						}
						
						// Map keyed by user id, so the templates can look up each recipient's own
						// list of changes.
						context.put("modifiedProperties", changesPerSubscriber);
					}
				}
			} 

			// Recipients are whatever is left in subscribers after the filtering above.
			ListenerUtils.sendNotificationEmails(originator, subscribers, scriptFilename, subjectTemplateFilename, bodyTemplateFilename, context, new EmailContext(trackerItem), false);
		}
	}
	
	/**
	 * Returns the request from the action data. Otherwise it returns a GET request with the
	 * configured context path, the originator as principal and the default locale.
	 */
	private HttpServletRequest getRequestSafely(UserDto originator, ActionData actionData){
		HttpServletRequest request = actionData.getRequest();
		if (request==null){
			MockHttpServletRequest dummy = new MockHttpServletRequest();
			// GET by default
			dummy.setMethod("GET");
			dummy.setContextPath(Config.getLocationURL().getContextPath());
			dummy.setUserPrincipal(originator);
			dummy.addPreferredLocale(Locale.getDefault());

			request = dummy;
		}
		return request;
	}
}
