package com.oblavel.codebeamer.event.impl;

import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.UserListener;
import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerNotificationDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import org.apache.log4j.Logger;

/**
 * A listener which creates a tracker item once a user finished the registration
 * process and archive the approval filed in the tracker item.
 */
public class UserRegistrationArchiverListener implements UserListener {

	/** Log */
	protected static final Logger log = Logger.getLogger(UserRegistrationArchiverListener.class);

	/** Some manager objects */
	private static final UserDao userDao = UserDaoImpl.getInstance();
	/**
	 * These are shared singletons, held statically across all listener instances.
	 */
	private static final TrackerDao trackerDao = TrackerDaoImpl.getInstance();
	private static final TrackerManager trackerManager = TrackerManager.getInstance();
	private static final TrackerItemManager trackerItemManager = TrackerItemManager.getInstance();

	/** The id of the user who create the self-registration tracker item */
	private Integer submitterId;

	/** The id of the tracker where to save the request items. */
	private Integer archiveTrackerId;

	/**
	 * Should we remove notification that is added for the submitter due 
	 * a part of activation is not done with user's credential?
	 */
	private boolean removeSubmitterNotification;

	/** Setter for the submitter id */
	public void setSubmitterId(Integer submitterId) {
		this.submitterId = submitterId;
	}

	/** Setter for the tracker where to save the items after user activation */
	public void setArchiveTrackerId(Integer archiveTrackerId) {
		this.archiveTrackerId = archiveTrackerId;
	}

	/** Should we remove notification that is added for the submitter of the registration request? */
	public void setRemoveSubmitterNotification(boolean removeSubmitterNotification) {
		this.removeSubmitterNotification = removeSubmitterNotification;
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void userCreated(BaseEvent<UserDto, Void, Void> event) throws VetoException {
		// do nothing
	}

	/**
	 * Creates a new tracker item when a new user is activated.
	 */
	@Override
	public void userUpdated(BaseEvent<UserDto, UserDto, Void> event) throws VetoException {
		// Only post-events are handled, so this listener never vetoes a user update.
		if (event.isPreEvent()) {
			// only post events are handled
			return;
		}
		UserDto user = event.getSource();
		UserDto oldUser = event.getSecondarySource();

		// Activation is detected by the transition from status "inactivation" to activated. Any
		// other update, including a re-activation from another status, creates no item.
		boolean justRegistered = user.isActivated() &&	"inactivation".equals(oldUser.getStatus());
		if (justRegistered) {
			// The submitter and archive tracker ids come from setters. When either is unset or
			// unknown, an error is logged and nothing is created.
			UserDto submitter = userDao.findById(submitterId);
			if (submitter == null) {
				log.error("Submitter #" + submitterId + "> not found");
				return;
			}

			TrackerDto tracker = trackerManager.findById(submitter, archiveTrackerId);
			if (tracker == null) {
				log.error("Tracker #" + archiveTrackerId + " not found");
				return;
			}

			// add an item as a note
			TrackerItemDto trackerItem = new TrackerItemDto();
			trackerItem.setTracker(tracker);
			// Null company or real name fields show up literally as "null" in the item title.
			trackerItem.setName(user.getCompany() + " / " + user.getName() + " (" + user.getRealName() + ")");
			// The wiki markup embeds a user profile plugin reference to the activated account. The
			// format is set to "W" below so that it gets rendered.
			trackerItem.setDescription("!Account activated:\n\r[{UserProfile id='" + user.getId() + "'}]");
			// wiki format
			trackerItem.setDescriptionFormat("W");
			try {
				// The item is created as the submitter, which is why a notification for the
				// submitter may need removing below. A creation failure is only logged.
				trackerItemManager.create(submitter, trackerItem, null);
			} catch (Exception ex) {
				log.error("Unable to create tracker item for the new account", ex);
			}

			// This runs even if the creation above failed, and then it targets an item that was
			// never stored.
			if (removeSubmitterNotification) {
				// remove the notification added for the submitter
				TrackerNotificationDto notification = new TrackerNotificationDto();
				notification.setNotified(Boolean.FALSE);
				notification.setUser(submitter);
				notification.setTrackerItem(trackerItem);
				trackerDao.deleteNotificationConfig(PersistenceUtils.createSingleItemList(notification));
			}
		}
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void userDeleted(BaseEvent<UserDto, Void, Void> event) throws VetoException {
		// do nothing
	}
}
