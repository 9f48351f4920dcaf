package com.oblavel.codebeamer.event.impl;

import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.UserListener;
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

import java.util.Properties;

import org.apache.commons.lang.StringUtils;

/**
 * This class listens for user events and if a user account has just been activated,
 * then it creates a tracker item about the new account in each configured archive tracker.
 * 
 * The following properties are expected:
 * <ul>
 * <li> submitter-id (required) : the ID of the user who submits the new items to the trackers 
 * <li> archive-tracker-ids (required) : a list of comma-separated IDs of the trackers where tracker items has to be created
 * <li> remove-submitter-notification (optional, default is <code>FALSE</code>) : removes the automatically created notification for the submitter
 * </ul>
 *
 */
public class UserRegistrationArchiverListener extends Properties implements UserListener {
	
    /** The logger */
    protected static final org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(UserRegistrationArchiverListener.class);
    
    /** The userDao */
    private static final UserDao userDao = UserDaoImpl.getInstance();

    /** The trackerDao */
    private static final TrackerDao trackerDao = TrackerDaoImpl.getInstance();
    
    /** The trackerManager */
    private static final TrackerManager trackerManager = TrackerManager.getInstance();
    
    /** The trackerItemManager */
    private static final TrackerItemManager trackerItemManager = TrackerItemManager.getInstance();
    
    @Override
	public void identifiableCreated(BaseEvent evt) {
	}

	@Override
	public void identifiableUpdated(BaseEvent evt) {
		if (evt.isPreEvent()) {
			// ignore
        	return;
		}
		
		UserDto user = (UserDto) evt.getSource();
        UserDto oldUser = (UserDto) evt.getSecondarySource();
        
        // Only the transition from an "inactivation" status to activated counts; other updates of
        // an active user create nothing.
        boolean justRegistered = user.isActivated() && "inactivation".equals(oldUser.getStatus());
        
        if (justRegistered) {
        	Integer submitterId = null;
        	try {
        		// A missing submitter-id makes trim return null and the Integer constructor throw
        		// NumberFormatException, so it is logged like a malformed one.
        		submitterId = new Integer(StringUtils.trim(getProperty("submitter-id")));
			} catch (NumberFormatException ex) {
				log.error("Invalid 'submitter-id' specified", ex);
				return;
			}
        	
        	// Anything other than "true", ignoring case, including a missing property, turns
        	// removal off.
        	Boolean removeNotification = new Boolean(StringUtils.trim(getProperty("remove-submitter-notification")));
        	
        	// find the submitter
        	UserDto submitter = userDao.findById(submitterId);
        	if (submitter == null) {
        		log.error("Submitter <" + submitterId + "> not found");
        		return;
        	}
        	
        	// Empty entries from repeated commas are dropped by StringUtils.split; a missing
        	// property yields null.
        	String[] archiveTrackerIds = StringUtils.split(getProperty("archive-tracker-ids"), ',');
        	if (archiveTrackerIds == null || archiveTrackerIds.length == 0) {
	    		log.warn("'archive-tracker-ids' should be specified");
        		return;
        	}
        	
        	for (int i = 0; i < archiveTrackerIds.length; ++i) {
        		Integer trackerId = null;
        		try {
        			// A malformed id skips only that tracker; the remaining ones are still
        			// processed.
        			trackerId = new Integer(StringUtils.trim(archiveTrackerIds[i]));
				} catch (NumberFormatException ex) {
					log.error("Invalid archive tracker ID specified", ex);
					continue;
				}
        		
        		// find the tracker
        		TrackerDto tracker = trackerManager.findById(submitter, trackerId);
    			if (tracker == null) {
    				log.error("Tracker #" + trackerId + " not found");
    			} else { 
    				// create a new tracker item for the activated account
    				TrackerItemDto trackerItem = new TrackerItemDto();
    				trackerItem.setTracker(tracker);
    				
    				trackerItem.setName(user.getCompany() + " / " + user.getName() + " (" + user.getRealName() + ")");
    				// Description uses wiki markup ("W" format) so the profile plugin renders a
    				// link to the activated user.
    				trackerItem.setDescription("!Account activated:\n\r[{UserProfile id='" + user.getId() + "'}]");
    				trackerItem.setDescriptionFormat("W");
    				
    				try {
    					// create
		                trackerItemManager.create(
		                		submitter,
		                		trackerItem,
		                		null);
					} catch (Exception ex) {
						log.error("Unable to create tracker item for the new account", ex);
					}
					
    				// Runs even if item creation failed, in which case the item passed in has not
    				// been created.
    				if (Boolean.TRUE.equals(removeNotification)) {
    					// remove the notification for the submitter
    					TrackerNotificationDto notification = new TrackerNotificationDto(); 
    					notification.setNotified(Boolean.FALSE);
    					notification.setUser(submitter);
    					notification.setTrackerItem(trackerItem);
    					
    					trackerDao.deleteNotificationConfig(PersistenceUtils.createSingleItemList(notification));
    				}
				}
        	}
        }
	}

	@Override
	public void identifiableDeleted(BaseEvent evt) {
	}
}
