/*
 * Listens for user updates and, when an account moves from the "inactivation" status to activated,
 * records the registration as a new item in the archive tracker, created as the configured
 * submitter user. Optionally it then deletes the submitter's notification setting for that item.
 * Creation and deletion events are ignored. If the submitter or tracker cannot be found, the
 * listener logs the problem and does nothing else.
 */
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
 * The purpose of this listener is to archive the registrations via archive tracker
 */
public class UserRegistrationArchiverListener implements UserListener<BaseEvent<UserDto,UserDto, Void>> {

	protected static final Logger log = Logger.getLogger(UserRegistrationArchiverListener.class);

	/**
	 * Static singletons shared by every instance of the listener.
	 */
	private static final UserDao userDao = UserDaoImpl.getInstance();
	private static final TrackerDao trackerDao = TrackerDaoImpl.getInstance();
	private static final TrackerManager trackerManager = TrackerManager.getInstance();
	private static final TrackerItemManager trackerItemManager = TrackerItemManager.getInstance();

	/**
	 * Configuration set through the setters below.
	 */
	private Integer submitterId;
	private Integer archiveTrackerId;
	private boolean removeSubmitterNotification;

	public void setSubmitterId(Integer submitterId) {
		this.submitterId = submitterId;
	}

	public void setArchiveTrackerId(Integer archiveTrackerId) {
		this.archiveTrackerId = archiveTrackerId;
	}

	public void setRemoveSubmitterNotification(boolean removeSubmitterNotification) {
		this.removeSubmitterNotification = removeSubmitterNotification;
	}

	@Override
	public void userCreated(BaseEvent<UserDto, UserDto, Void> event) throws VetoException {
		//Userlistener does not handle creation
	}

	@Override
	public void userUpdated(BaseEvent<UserDto, UserDto, Void> event) throws VetoException {
		if (event.isPreEvent()) {
			// Only the post-event is handled, so this listener never vetoes an update.
			return;
		}

		UserDto user = event.getSource();
		UserDto oldUser = event.getSecondarySource();
		// Both conditions must hold: an old status of "inactivation" with the account now
		// activated gives true, while an update to an already active account gives false.
		boolean justRegistered = user.isActivated() && "inactivation".equals(oldUser.getStatus());

		if (justRegistered) {
			UserDto submitter = userDao.findById(submitterId);
			if (submitter == null) {
				log.error("Submitter #" + submitterId + "> not found");
				return;
			}

			// The tracker is fetched with the submitter as the acting user.
			TrackerDto tracker = trackerManager.findById(submitter, archiveTrackerId);
			if (tracker == null) {
				log.error("Tracker #" + archiveTrackerId + " not found");
				return;
			}

			//create tracker item for the user's data
			TrackerItemDto trackerItem = new TrackerItemDto();
			trackerItem.setTracker(tracker);
			// For example, company X, account u1 and real name R give "X / u1 (R)"; a null field
			// becomes "null" through string concatenation.
			trackerItem.setName(user.getCompany() + " / " + user.getName() + " (" + user.getRealName() + ")");
			// Wiki-format description that embeds the user's profile by id.
			trackerItem.setDescription("!Account activated:\n\r[{UserProfile id='" + user.getId() + "'}]");
			trackerItem.setDescriptionFormat( "W");
			try {
				// A failed create is only logged, and the notification step below still runs.
				trackerItemManager.create(submitter, trackerItem, null);
			} catch (Exception e) {
				log.error("Unable to create tracker item for the new account", e);
			}

			//remove notification
			if (removeSubmitterNotification) {
				// The DTO identifies the submitter and the new item, marked as not notified, so
				// the matching notification setting is deleted.
				TrackerNotificationDto notification = new TrackerNotificationDto();
				notification.setNotified(Boolean.FALSE);
				notification.setUser(submitter);
				notification.setTrackerItem(trackerItem);
				trackerDao.deleteNotificationConfig(PersistenceUtils.createSingleItemList(notification));
			}
		}
	}

	@Override
	public void userDeleted(BaseEvent<UserDto, UserDto, Void> event) throws VetoException {
		//Userlistener does not handle deletion
	}
}
