package com.oblavel.codebeamer.test;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.BuildDto;
import com.oblavel.codebeamer.persistence.dto.BuildLogDto;
import com.oblavel.codebeamer.persistence.dto.ForumDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageCommentDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.test.data.DataPopulator;

import java.io.ByteArrayInputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Abstract base class for tests which requie prepopulated data like users and
 * projects to work against.
 * 
 * @see #populateData
 * @see #findPopulatedUser()
 * @see #findPopulatedProject()
 * @see #findPopulatedTracker()
 */
public abstract class AbstractPrepopulatedDataTests extends AbstractEnvironmentAwareTests {

	/**
	 * Number of Users dataset initial-data.xml creates
	 */
	protected static final int NO_OF_PREPOPULATED_USERS = 4;

	/**
	 * Number of Projects dataset initial-data.xml creates
	 */
	
	protected static final int NO_OF_PREPOPULATED_PROJECTS = 2;

	/**
	 * Number of Trackers (per Project) dataset initial-data.xml creates
	 */
	protected static final int NO_OF_PREPOPULATED_TRACKERS_PER_PROJECT = 6;

	/**
	 * Loaded through DataPopulator's class, so the absolute path is resolved on the classpath.
	 */
	public static final String INITIAL_DATA_RESOURCE = "/com/oblavel/codebeamer/test/data/initial-data.xml";

	/**
	 * A flag which indicates whether the populated* static instances should be cleared before
	 * populating (re-populating) or not.
	 * 
	 * Clearing is expensive as fetches of this objects are expensive but not
	 * clearing could lead to unexpected interferences between test cases. 
	 */
	protected boolean clearCachedPopulatedVariables = false;
	
	/**
	 * Static caches shared by every test class in the same JVM; they are only reset in
	 * populateData when clearCachedPopulatedVariables is true.
	 */
	protected static UserDto populatedUser;
	protected static UserDto populatedCustomer;
	protected static ProjectDto populatedProject;
	protected static TrackerDto populatedTracker;

	protected DataPopulator dataPopulator = DataPopulator.getInstance();

	@Override
	protected void setUpBeforeClass() throws Exception {
		super.setUpBeforeClass();

		// SQL connection logging is lowered to WARN only while the initial data is loaded, then
		// restored to its previous level.
		Logger sqlLogger = Logger.getLogger("java.sql.Connection");
		Level sqlLevel = sqlLogger.getLevel();
		sqlLogger.setLevel(Level.WARN);

		populateData();

		// Not in a finally block, so if populateData throws, the SQL logger stays at WARN.
		sqlLogger.setLevel(sqlLevel);
	}

	@Override
	protected void tearDownAfterClass() throws Exception {
		// Closes the populator before the superclass teardown, which may release the environment
		// it depends on.
		this.dataPopulator.close();

		super.tearDownAfterClass();
	}

	/**
	 * Should the initial data be populated? Override and return false to prevent populating    
	 */
	protected boolean isPopulateData() {
		return true;
	}

	/**
	 * Populate the test database with prepopulated data
	 */
	protected void populateData() throws Exception {
		if (isPopulateData()) {
			// Cleared before repopulating so the find methods fetch fresh rows instead of objects
			// from an earlier load.
			if (this.clearCachedPopulatedVariables) {
				populatedUser = null;
				populatedCustomer = null;
				populatedProject = null;
				populatedTracker = null;
			}
			// Init must come before populate; the second populate argument is passed as true.
			this.dataPopulator.init(false);
			this.dataPopulator.populate(DataPopulator.class.getResourceAsStream(INITIAL_DATA_RESOURCE), true);
		}
	}
	
		
	/**
	 * Find & return a pre-populated user with User.name = 'bond'
	 * @return A pre-populated user
	 */
	protected UserDto findPopulatedUser() {
		if (populatedUser == null) {
			populatedUser = userDao.findByName("bond");
			// make sure the user has the expected e-mail address
			String bondsEmailAddress = "bond@localhost.com";
			// The e-mail is forced to a fixed value and persisted; the clone keeps the update from
			// changing the instance returned by the lookup.
			if (!bondsEmailAddress.equals(populatedUser.getEmail())) {
				populatedUser = (UserDto) populatedUser.clone();
				populatedUser.setEmail(bondsEmailAddress);
				userDao.update(populatedUser);
			}
		}
		return populatedUser;
	}

	protected UserDto findPopulatedCustomer() {
		if (populatedCustomer == null) {
			ProjectDto project = findPopulatedProject();
			// Takes the first user holding the Customer role in the populated project; an empty
			// result throws IndexOutOfBoundsException.
			List<UserDto> customers = userManager.findByProjectAndRole(null, project.getId(), "Customer");
			populatedCustomer = userDao.findById(customers.get(0).getId());
			assertNotNull(populatedCustomer.getId());
		}
		return populatedCustomer;
	}

	/**
	 * Find or create & return the home wiki-page of a pre-populated
	 * user (the one returned by {@link #findPopulatedUser()}), with an attachment
	 * @return the wiki-page
	 */
	protected WikiPageDto findPopulatedPersonalWikiPage() {
		UserDto user = findPopulatedUser();
		WikiPageDto wikiPage = wikiPageManager.findOrCreateUserHomePage(user, user, MockObjectFactory.createHttpServletRequest());

		// The attachment is added only once, so repeated calls reuse the page and create no
		// duplicate comments.
		if(artifactCommentDao.findByArtifactId(user, wikiPage.getId()).isEmpty()) {
			byte bytes[] = "BytesOfTheGIF".getBytes();
	
			WikiPageCommentDto wikiPageComment = new WikiPageCommentDto();
			wikiPageComment.setArtifact(wikiPage);
			wikiPageComment.setFilename("test.gif");
			wikiPageComment.setDescription("This is an attachment to a __personal__ page.");
			wikiPageComment.setDescriptionFormat("W");
			wikiPageComment.setDataLength(new Long(bytes.length));
			wikiPageComment.setSubmitter(user);
			wikiPageCommentDao.create(wikiPageComment);
	
			// The blob is saved after the comment is created, since it is stored against that
			// comment.
			binaryContentDao.saveArtifactCommentBlob(wikiPageComment, new BinaryStreamDto("test.gif", new Long(bytes.length), new ByteArrayInputStream(bytes)));
		}
		return wikiPage;
	}

	/**
	 * Find & return a pre-populated project with Project.name = 'EJB 3'
	 * @return A pre-populated project
	 */
	protected ProjectDto findPopulatedProject() {
		if (populatedProject == null) {
			populatedProject = projectDao.findByName("EJB 3");
		}
		return populatedProject;
	}

	/**
	 * Find & return the members (Users) of the project returned by {@link #findPopulatedProject()}
	 * @return A (Set of) prepopulated user(s)
	 */
	protected Set<UserDto> findPopulatedProjectMembers() {
		ProjectDto project = findPopulatedProject();
		return groupUserRoleDao.findUsersByGroupAndRoles(project.getGroupId(), null, false);
	}

	/**
	 * Find & return a pre-populated wiki-page (with name 'EJB3 TOC') of the project
	 *  returned by {@link #findPopulatedProject()}
	 * @return A pre-populated wiki-page
	 */
	protected WikiPageDto findPopulatedProjectWikiPage() {
		UserDto user = findPopulatedUser();
		ProjectDto project = findPopulatedProject();
		// Returns null when the project or page is missing, unlike findPopulatedArtifact, which
		// fails on an empty result.
		List<ArtifactDto> artifact = artifactDao.findByProjectAndNameAndType(user, project == null ? null : project.getId(), PersistenceUtils.createSingleItemList("EJB3 TOC"), Integer.valueOf(6));

		return artifact.isEmpty() ? null : (WikiPageDto) artifact.get(0);
	}

	/**
	 * Finds a prepopulated document in a project
	 * @return a Document
	 */
	protected ArtifactDto findPopulatedArtifact() {
		UserDto user = findPopulatedUser();
		ProjectDto project = findPopulatedProject();
		return (ArtifactDto) artifactDao.findByProjectAndNameAndType(user, project.getId(), PersistenceUtils.createSingleItemList("notes.txt"), Integer.valueOf(1)).get(0);
	}

	/**
	 * Finds a prepopulated document's (the one returned by {@link #findPopulatedArtifact()})
	 *  parent (directory) in a project
	 * @return A directory in the repository
	 */
	protected ArtifactDto findPopulatedDirectory() {
		ArtifactDto document = findPopulatedArtifact();
		return artifactDao.findById(document.getParent().getId());
	}

	/**
	 * Find & return a pre-populated tracker with Tracker.name = 'EJB Spec Requirements'
	 * @return A pre-populated tracker
	 */
	protected TrackerDto findPopulatedTracker() {
		if (populatedTracker == null) {
			ProjectDto project = findPopulatedProject();
			if (project != null) {
				// Left null when the project is not found, and then looked up again on the next
				// call.
				populatedTracker = trackerDao.findByNameAndProjectId("EJB Spec Requirements", project.getId());
			}
		}
		return populatedTracker;
	}

	protected TrackerItemDto findPopulatedTrackerItem() {
		TrackerDto tracker = findPopulatedTracker();
		List<TrackerItemDto> trackerItems = trackerItemDao.findByTracker(tracker.getId());
		return trackerItems.get(0);
	}

	protected ForumDto findPopulatedForum() {
		ProjectDto project = findPopulatedProject();
		return forumDao.findByNameAndProjectId("User Forums", project.getId());
	}

	
	protected ForumPostDto findPopulatedForumPost() {
		ForumDto forum = findPopulatedForum();
		List posts = forumPostDao.findAllByForum(null, forum.getId());
		return (ForumPostDto)posts.get(0);
	}
	
	
	protected BuildDto findPopulatedBuild() {
		final UserDto user = findPopulatedUser();
		final ProjectDto project = findPopulatedProject();

		List builds = buildManager.findByProjectId(user, project.getId());
		BuildDto build = null;
		// A build is created and persisted only when the project has none, so later calls reuse
		// the first build found.
		if(builds.isEmpty()) {
			build = TestObjectFactory.createBuild();
			build.setProject(project);
			build.setCreatedBy(user);

			this.buildManager.create(build, MockObjectFactory.createHttpServletRequest(user), user);
		} else {
			build = (BuildDto)builds.get(0);
		}

		return build;
	}
	
	protected BuildLogDto findPopulatedBuildLog() {
		final UserDto user = findPopulatedUser();
		final BuildDto build = findPopulatedBuild();

		List buildLogs = buildLogDao.findByBuild(build.getId());
		BuildLogDto buildLog = null;
		// With no log yet, one build is run synchronously and its output is written to standard
		// out.
		if(buildLogs.isEmpty()) {
			PrintStream out = new PrintStream(System.out);
			buildLog = buildManager.executeSyncBuild(user, build.getId(), MockObjectFactory.createServletContext(), MockObjectFactory.createHttpServletRequest(),
				MockObjectFactory.createHttpServletResponse(), out);
		} else {
			buildLog = (BuildLogDto)buildLogs.get(0);
		}

		return buildLog;
	}

	/**
	 * Create, persist & return a dummy user, which is registered for cleanup
	 * @return the dummy user
	 */
	protected UserDto prepareDummyUser() {
		UserDto user = TestObjectFactory.createUser();

		userDao.create(user);

		// Registered in garbage so the user is removed during cleanup.
		this.garbage.add(user);

		return user;
	}
}
