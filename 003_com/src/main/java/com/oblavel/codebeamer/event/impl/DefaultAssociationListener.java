package com.oblavel.codebeamer.event.impl;

import com.oblavel.codebeamer.event.AssociationListener;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.util.EmailContext;
import com.oblavel.codebeamer.event.util.ListenerUtils;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerItemNotificationManager;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;

/**
 * Event listener implementation for associations.
 * 
 */
public class DefaultAssociationListener extends Properties implements AssociationListener {
	/**
	 * The Common Logging instance used by this class.
	 */
	protected static final Logger log = Logger.getLogger(DefaultAssociationListener.class);

	private static final TrackerItemManager trackerItemManager = TrackerItemManager.getInstance();

	private static final TrackerItemNotificationManager trackerItemNotificationManager = TrackerItemNotificationManager.getInstance();

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void identifiableCreated(BaseEvent event) {
		if (event.isPreEvent()) {
			return;
		}

		AssociationDto association = (AssociationDto) event.getSource();

		log.debug("Association added..." + association);

		sendNotificationEmail(event.getUser(),
				"tracker_item_association_created_notification_script.groovy",
				"tracker_item_association_created_notification_email_subject.vm",
				"tracker_item_association_created_notification_email_body.vm",
				association);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void identifiableUpdated(BaseEvent event) {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void identifiableDeleted(BaseEvent event) {
	}

	/**
	 * Sends proper notification email according to the parameters.
	 * 
	 * @param originator the user who triggered the operation.
	 * @param scriptFilename the filename of the Velocity model script. It is used to populate the context, if available.
	 * @param subjectTemplateFilename the filename of the Velocity template for the subject.
	 * @param bodyTemplateFilename the filename of the Velocity template for the body.
	 * @param association the created association.
	 */
	protected void sendNotificationEmail(UserDto originator, String scriptFilename, String subjectTemplateFilename, String bodyTemplateFilename,
			AssociationDto association) {

		if (association.getFromTypeId() != null) {
			// 9 is the tracker item type
			if (association.getFromTypeId().intValue() == 9) {
				// The lookup passes a null user; the item is looked up here only to find notifees,
				// and per-user access is checked below.
				TrackerItemDto trackerItem = trackerItemManager.findById(null, association.getFromId());
				if (trackerItem == null) {
					log.error("Tracker item (id: " + association.getFromId() + ") doesn't exist, no notification will be generated.");
					return;
				}

				log.info("Sending association notification for tracker item (id: " + trackerItem.getId() + ")");

				// Keys are the users to notify, and values are the reasons; the whole map is
				// passed to templates.
				Map<UserDto, Set<TrackerItemNotificationManager.NotificationReason>> notifyUsers = trackerItemNotificationManager.collectTrackerItemNotifees(trackerItem);
				Set<UserDto> to = notifyUsers.keySet();

				if (!to.isEmpty()) {
					// remove users who has no permission to access associations of this item
					for (Iterator<UserDto> it = to.iterator(); it.hasNext();) {
						UserDto user = it.next();

						TrackerLayoutDto layout = trackerItemManager.getLayout(user, trackerItem, null);
						// 77 is the associations field
						TrackerLayoutLabelDto assocs = layout != null ? layout.getField(77) : null;
						// A user is dropped if there is no layout, the field is missing or not
						// accessible, or the association target is not visible in that user's
						// entity cache.
						if (assocs == null || !assocs.isAccessible(trackerItem, false)
								|| (association.getToTypeId() != null && association.getToId() != null
										&& EntityCache.getInstance(user).get(association.getToTypeId(), association.getToId()) == null)) {
							it.remove();
						}
					}

					// The check is repeated because the filtering may have removed every
					// recipient.
					if (!to.isEmpty()) {
						VelocityContext context = new VelocityContext();
						context.put("trackerItem", trackerItem);
						context.put("association", association);
						context.put("notificationReasons", notifyUsers);

						ListenerUtils.sendNotificationEmails(originator, to, scriptFilename, subjectTemplateFilename, bodyTemplateFilename, context, new EmailContext(
								trackerItem), false);
					}
				}
			}
		}
	}
}
