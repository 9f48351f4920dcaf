/*
 * Loads its own small data set from a classpath XML resource, without bootstrap, and checks that
 * the Groovy registration listener archives a newly created user. The test looks up the
 * "sampleuser" submitter, the "Organization" project and its "Users" tracker from that data,
 * configures the listener with these ids and a notification template, creates a user and fires a
 * created event. It then expects an item owned by the submitter in that tracker whose name
 * contains the user's company and name, and whose description holds a user profile marker with the
 * new user's id.
 */
package com.oblavel.codebeamer.event.test;

import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.impl.UserRegistrationGroovyListener;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.test.AbstractPrepopulatedDataTests;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * The listener log user personal data in the archive-tracker, so to check them use {@link AbstractPrepopulatedDataTests}.
 * The data is populated from a custom resource without bootstrap.
 *
 */
public class UserRegistrationGroovyListenerTests extends AbstractPrepopulatedDataTests {

	private static final Logger logger = Logger.getLogger(UserRegistrationGroovyListenerTests.class);
	
	/**
	 * Classpath XML holding the data the test looks up by name; the user, project and tracker must
	 * all exist in it.
	 */
	private static final String USER_REG_INITIAL_DATA_RESOURCE
			= "/com/oblavel/codebeamer/event/test/initial-small-data.xml";
	
	@Override
	protected void populateData() throws Exception {
		// The populator is initialised in non-bootstrap mode before the stream is read, so only
		// this resource supplies the data.
		dataPopulator.init(false /*isBootstrap*/);
		
		InputStream data_stream = getClass().getResourceAsStream(USER_REG_INITIAL_DATA_RESOURCE);
		// Fails fast if the resource is not on the classpath, rather than failing later in
		// populate.
		assertNotNull(data_stream);

		dataPopulator.populate(data_stream, true);
	}
	
	public void testRegistration() throws ChangeVetoedException {
		
		UserDto submitter = userDao.findByName("sampleuser");
		assertNotNull(submitter);
		
		ProjectDto project = projectDao.findByName(submitter, "Organization");
		assertNotNull(project);		
		Integer projectId = project.getId();
		
		TrackerDto archiveTracker = trackerDao.findByNameAndProjectId("Users", projectId);
		assertNotNull(archiveTracker);
		
		UserRegistrationGroovyListener listener = new UserRegistrationGroovyListener();

		listener.setProperty("submitter-id", " " + submitter.getId());
		listener.setProperty("archive-tracker-ids", "" + archiveTracker.getId());
		listener.setProperty("remove-submitter-notification", Boolean.TRUE.toString());
		// Directory and file name of the wiki template handed to the listener for rendering the
		// archived content.
		listener.setProperty("template-dir", "cb-templates/notifications");
		listener.setProperty("template-name", "user-activated.wki");

		UserDto user = TestObjectFactory.createUser();
		// Creating the user first gives it a database id, which the final assertion expects to
		// find in the item description.
		userManager.create(user, user, null /*group*/, null /*role*/);
		// The same user object is passed as both the new and the old state, since a created event
		// has no earlier state.
		BaseEvent<UserDto> event= new BaseEvent<UserDto>(false /*synchronous*/, 0 /* priority */, user, user, submitter, "203.0.113.222");
		
		listener.identifiableCreated(event);
		
		@SuppressWarnings("unchecked")
		List<TrackerItemDto> trackerItems = trackerItemManager.findByOwnerAndOtherUser(submitter, submitter, PersistenceUtils.createSingleItemList(archiveTracker.getId()));
		TrackerItemDto archiveTrackerItem = null;
		
		for (Iterator<TrackerItemDto> it = trackerItems.iterator(); it.hasNext();) {
			TrackerItemDto trackerItem = it.next();
			
			if (StringUtils.contains(trackerItem.getName(), user.getCompany()) && StringUtils.contains(trackerItem.getName(), user.getName())) {
				archiveTrackerItem = trackerItem;
				break;
			}
		}
		
		assertNotNull("Archive tracker item was not found", archiveTrackerItem);
		
		logger.info("Item #" + archiveTrackerItem.getId() + " is created");
		logger.info("User Id:" + user.getId());
		
		// The id follows the opening quote directly, so the match also ties the archived profile
		// to this exact user.
		assertTrue(StringUtils.contains(archiveTrackerItem.getDescription(), "[{UserProfile id='" + user.getId()));
	}
	
}
