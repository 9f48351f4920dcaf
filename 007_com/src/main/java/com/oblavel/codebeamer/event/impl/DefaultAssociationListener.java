/*
 * Mails the subscribers of a tracker item when an association starting from that item is created.
 * associationCreated skips pre-events and passes the acting user, event code 16 and fixed script
 * and template names to sendNotificationEmail. That method loads the source tracker item and
 * collects the notifees and their reasons for that code. It then drops anyone who cannot see the
 * association's target and hands the remaining users and a Velocity context to EmailNotifications.
 * The update and delete handlers send nothing.
 */
package com.oblavel.codebeamer.event.impl;

import com.oblavel.codebeamer.event.AssociationListener;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.util.EmailNotifications;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerItemNotificationManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.AssociationDao;
import com.oblavel.codebeamer.persistence.dao.impl.AssociationDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;

/**
 * An implementation of the {@link AssociationListener}
 */
public class DefaultAssociationListener extends Properties implements AssociationListener {

	protected static final Logger log = Logger.getLogger(DefaultAssociationListener.class);

	private static final AssociationDao associationDao = AssociationDaoImpl.getInstance();

	private static final TrackerItemManager trackerItemManager = TrackerItemManager.getInstance();

	private static final TrackerItemNotificationManager trackerItemNotificationManager = TrackerItemNotificationManager.getInstance();

	/**
	 * Send association created email to the "association added" subscribers.
	 */
	@Override
	public void associationCreated(BaseEvent<AssociationDto<?, ?>, Void, ActionData> event) {
		if (event.isPreEvent()) {
			return;
		}

		AssociationDto<?, ?> association = event.getSource();

		log.debug("Association added..." + association);

		sendNotificationEmail(event.getUser(), 16, "tracker_item_association_created_notification_script.groovy", "tracker_item_association_created_notification_email_subject.vm", "tracker_item_association_created_notification_email_body.vm", association);
	}

	@Override
	public void associationUpdated(BaseEvent<AssociationDto<?, ?>, AssociationDto<?, ?>, ActionData> event) {
	}

	@Override
	public void associationDeleted(BaseEvent<AssociationDto<?, ?>, Void, ActionData> event) {
	}

	/**
	 * Send an Email notification to all interested subscribers when the association is changed in some way.
	 * Only TrackerItem can be the subject of an "association added" email.
	 *
	 * @param event the notification event type
	 * @param association the relationship changed
	 */
	protected void sendNotificationEmail(UserDto originator, int event, String scriptFilename,
	                String subjectTemplateFilename, String bodyTemplateFilename,
	                AssociationDto<?, ?> association) {
		ReferenceDto<?> from = association.getFrom();
		// The association goes on only if its from side carries the tracker item type id; a null
		// from or null type id ends the call without mail.
		if (from == null || from.getTypeId() == null || !EntityCache.TRACKER_ITEM_TYPE.equals(from.getTypeId())) {
			// skip those association whose "from" is not a tracker item
			return;
		}

		// Loads the item with a null user argument. If the result is null, an error is logged and
		// nothing is sent.
		TrackerItemDto trackerItem = trackerItemManager.findById(null, from.getId());

		if (trackerItem == null) {
			log.error("Tracker item (id: " + from.getId() + ") doesn't exist, no notification will be generated.");
			return;
		}

		log.info("Sending association notification for " + trackerItem);

		Map<UserDto, Set<TrackerItemNotificationManager.NotificationReason>> notifyUsers;
		// The event code selects which notification settings apply. The map's keys are the users
		// to notify and its values are the reasons each one is notified.
		notifyUsers = trackerItemNotificationManager.collectTrackerItemNotifees(trackerItem, Integer.valueOf(event));
		// to is the map's key set view, so removing a user below also drops that user's reasons
		// from notifyUsers, which the template later reads as notificationReasons.
		Set<UserDto> to = notifyUsers.keySet();

		if (to.size() > 0) {
			ReferenceDto<?> target = association.getTo();

			// check if users have proper grants for the entity association (even if they have been configured to get notifications for that event)
			Iterator<UserDto> it = to.iterator();
			while (it.hasNext()) {
				final UserDto user = it.next();

				// A user is removed when their own EntityCache returns null for the target type
				// and id. When the target or its id is null, nobody is removed.
				if (target != null && target.getId() != null && EntityCache.getInstance(user).get(target.getTypeId(), target.getId()) == null) {
					it.remove();
				}
			}

			if (to.size() > 0) {
				VelocityContext context = new VelocityContext();
				context.put("trackerItem", trackerItem);
				context.put("association", association);
				context.put("assocType", associationDao.getTypeById(association.getTypeId()));
				context.put("notificationReasons", notifyUsers);

				// For associations that are not URL references and whose target DTO is not loaded,
				// the target is resolved so the templates can read it.
				if (!association.isUrlReference() && association.getTo() != null && association.getTo().getDto() == null) {
	                EntityCache.getInstance(null).resolve(association.getTo());
                }

				// Passes the tracker item as the subject reference of the mail, along with the
				// filtered recipients and the filled context.
				EmailNotifications.getInstance().sendNotificationEmails(originator, to, scriptFilename, subjectTemplateFilename, bodyTemplateFilename, context, ReferenceDto.of(trackerItem), false);
			}
		}
	}
}
