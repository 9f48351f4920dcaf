/*
 * Sends notification emails when an association is created and ignores updates and deletes.
 * sendNotificationEmail acts only when the association starts at a tracker item. It loads that
 * item and asks the tracker-item notification manager for the users to notify and their reasons.
 * It then drops users who cannot see the association target, fills a Velocity context and hands
 * everything to EmailNotifications. The three static singletons are fetched once, when the class
 * loads, and shared by all instances.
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

public class DefaultAssociationListener extends Properties implements AssociationListener {

    protected static final Logger log = Logger.getLogger(DefaultAssociationListener.class);

    private static final AssociationDao associationDao = AssociationDaoImpl.getInstance();
    private static final TrackerItemManager trackerItemManager = TrackerItemManager.getInstance();
    private static final TrackerItemNotificationManager trackerItemNotificationManager = TrackerItemNotificationManager.getInstance();

    /**
     * @see com.oblavel.codebeamer.event.AssociationListener#associationCreated(BaseEvent)
     */
    public void associationCreated(BaseEvent<AssociationDto<?, ?>, Void, ActionData> event) {
        // Pre-events are skipped, so mail goes out only after the association has been created.
        if (event.isPreEvent()) {
            return;
        }

        AssociationDto<?, ?> association = event.getSource();

        log.debug("Association added..." + association);

        // 16: association created notification event
        sendNotificationEmail(event.getUser(), 16,
                              "tracker_item_association_created_notification_script.groovy",
                              "tracker_item_association_created_notification_email_subject.vm",
                              "tracker_item_association_created_notification_email_body.vm", association);
    }


    public void associationUpdated(BaseEvent<AssociationDto<?, ?>, AssociationDto<?, ?>, ActionData> event) {
    }


    /**
     * Neither updated nor deleted associations trigger any notification.
     */
    public void associationDeleted(BaseEvent<AssociationDto<?, ?>, Void, ActionData> event) {
    }


    /**
     * The event parameter is a numeric event code, not a BaseEvent, and is passed straight to
     * collectTrackerItemNotifees; the script and template names are forwarded unchanged to
     * EmailNotifications.
     */
    protected void sendNotificationEmail(UserDto originator, int event, String scriptFilename,
                                         String subjectTemplateFilename, String bodyTemplateFilename, AssociationDto<?, ?> association) {
        ReferenceDto<?> from = association.getFrom();
        // only associations from tracker items (type 9) are notified
        if (from == null || from.getTypeId() == null || from.getTypeId().intValue() != 9) {
            return;
        }
        // The item is looked up with a null user rather than the originator; a missing item is
        // logged as an error and stops the notification.
        TrackerItemDto trackerItem = trackerItemManager.findById(null, from.getId());
        if (trackerItem == null) {
            log.error("Tracker item (id: " + from.getId() + ") doesn't exist, no notification will be generated.");
            return;
        }

        log.info("Sending association notification for " + trackerItem);

        Map<UserDto, Set<TrackerItemNotificationManager.NotificationReason>> notifyUsers = trackerItemNotificationManager.collectTrackerItemNotifees(trackerItem,
                event);
        // to is a live view of the map's keys, so removing a user through its iterator also drops
        // that user's reasons from notifyUsers, keeping notificationReasons in step with the
        // recipients.
        Set<UserDto> to = notifyUsers.keySet();

        if (to.size() > 0) {
            // Check target item existence
            ReferenceDto<?> target = association.getTo();
            Iterator<UserDto> it = to.iterator();
            while (it.hasNext()) {
                UserDto user = it.next();

                // A target without an id filters nobody: every notifee stays, because only the
                // cache lookup is skipped.
                if (target == null || target.getId() == null) {
                    continue;
                }
                // Each user's own entity cache is asked for the target; a null result removes that
                // user, so if two notifees are checked and one gets null back, one recipient
                // remains.
                Object dto = EntityCache.getInstance(user).get(target.getTypeId(), target.getId());
                if (dto == null) {
                    it.remove();
                }
            }
            // Checked again because the filtering above may have emptied the set, in which case no
            // mail is sent.
            if (to.size() > 0) {
                VelocityContext context = new VelocityContext();
                // Add the tracker item
                context.put("trackerItem", trackerItem);
                // Add the association to the velocity context
                context.put("association", association);
                // Add the association type to the velocity context
                context.put("assocType", associationDao.getTypeById(association.getTypeId()));
                // Add the list of notification reasons to the context
                context.put("notificationReasons", notifyUsers);

                // resolve the target entity if it is not loaded yet
                if (!association.isUrlReference() && association.getTo() != null
                    && association.getTo().getDto() == null) {
                    // Uses the cache for a null user, after recipients were already filtered per
                    // user, and is skipped for URL references.
                    EntityCache.getInstance(null).resolve(association.getTo());
                }

                EmailNotifications.getInstance().sendNotificationEmails(originator, to, scriptFilename,
                                                                        subjectTemplateFilename, bodyTemplateFilename, context,
                                                                        ReferenceDto.of(trackerItem), false);
            }
        }
    }
}
