/*
 * Tests ProjectRequestWrapper, whose constructor reads an identifier from a request parameter
 * (proj_id, tracker_id, task_id, doc_id, file_id, user_id) or from the servlet path plus path
 * info, and loads the matching entity. The project goes into the "PROJECT_DTO" request attribute
 * and the loaded entity into "PROJECT_AWARE_DTO". The current project, read back with
 * ControllerUtils.getCurrentProject, must follow it. An unknown id must make the constructor throw
 * and leave both attributes unset. Most tests build a mock request for the fixture's project
 * admin, create its session, then wrap it once or several times, changing parameters between
 * passes.
 */
package com.oblavel.codebeamer.security.test;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.SourceDirectoryDto;
import com.oblavel.codebeamer.persistence.dto.SourceFileDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.test.AbstractProjectTrackerPersistenceTests;
import com.oblavel.codebeamer.security.ProjectRequestWrapper;
import com.oblavel.codebeamer.test.MockObjectFactory;
import com.oblavel.codebeamer.test.TestObjectFactory;
import com.oblavel.codebeamer.wiki.WikiBootstrap;

import java.net.URLEncoder;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletContext;

/**
 * ProjectRequestWrapperTest TestCase
 */
public class ProjectRequestWrapperTests extends AbstractProjectTrackerPersistenceTests {

	@Override
	protected void setUpBeforeClass() throws Exception {
		super.setUpBeforeClass();
		// The superclass setup runs first so the persistence fixtures exist. The WikiBootstrap
		// singleton then gets a mock servlet context, once for the whole class, before any wrapper
		// handles the wiki and home page lookups used below.
		MockServletContext servletContext = MockObjectFactory.createServletContext();
		WikiBootstrap.getInstance().setServletContext(servletContext);
	}

	/**
	 * With no parameters and no path info there is nothing to resolve, so both attributes must
	 * stay null and the constructor must not throw.
	 */
	public void testWithoutAnything() throws Exception {
		ProjectRequestWrapper request = new ProjectRequestWrapper(MockObjectFactory.createHttpServletRequest());
		assertNull(request.getAttribute("PROJECT_DTO"));
		assertNull(request.getAttribute("PROJECT_AWARE_DTO"));
	}

	/**
	 * One request and one session pass through four wrappers in turn: set the project, switch to a
	 * second one, fail on a deleted one, then switch back. The session's current project is
	 * carried from one step to the next.
	 */
	public void testProjectChange() throws Exception {
		ProjectDto project = getProject();
		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(getProjectAdmin());

		// 1st step: set it initially

		// verify setting it from request
		request.addParameter("proj_id", project.getId().toString());
		// The session is created before the first wrapper so the current project stored through
		// ControllerUtils lasts across the later wrappers on this same request.
		request.getSession(true);
		// The wrapper instance is discarded; only what it writes into the request and session is
		// checked.
		new ProjectRequestWrapper(request);
		ProjectDto foundProject = (ProjectDto) request.getAttribute("PROJECT_DTO");
		assertEquals(project, foundProject);
		ProjectDto currentProject = ControllerUtils.getCurrentProject(request);
		assertEquals(project.getId().intValue(), currentProject.getId().intValue());
		assertEquals(project, currentProject);
		// A bare proj_id resolves a project only, so no project-aware entity is stored.
		assertNull(request.getAttribute("PROJECT_AWARE_DTO"));

		// 2nd step: change project id
		createProjectAndSetupAcl();
		// After createProjectAndSetupAcl, getProject returns the newly created project, which
		// gives a second, distinct id to switch to.
		ProjectDto project2 = getProject();

		// verify updating it from request
		request.removeParameter("proj_id");
		// MockHttpServletRequest.addParameter appends values, so the old proj_id is removed first;
		// otherwise the parameter would carry both ids.
		request.addParameter("proj_id", project2.getId().toString());
		new ProjectRequestWrapper(request);
		foundProject = (ProjectDto) request.getAttribute("PROJECT_DTO");
		assertEquals(project2, foundProject);
		currentProject = ControllerUtils.getCurrentProject(request);
		assertEquals(project2.getId().intValue(), currentProject.getId().intValue());
		assertEquals(project2, currentProject);
		assertNull(request.getAttribute("PROJECT_AWARE_DTO"));

		// 3rd step: delete this project
		projectDao.delete(project2.getId());
		setCurrent(project.getId());

		// verify it cannot change to deleted project
		request.removeAttribute("PROJECT_DTO");
		// PROJECT_DTO was removed beforehand so a value left from step two cannot hide a missing
		// result. The wrapper must throw for the deleted id and write neither attribute.
		try {
			new ProjectRequestWrapper(request);
			fail();
		} catch (Throwable t) {
			// expected
		}
		assertNull(request.getAttribute("PROJECT_DTO"));
		assertNull(request.getAttribute("PROJECT_AWARE_DTO"));
		// A failed lookup does not clear or roll back the session: the current project is still
		// project2 from step two.
		assertEquals(project2, ControllerUtils.getCurrentProject(request));

		// 4th step: change project id to initial one
		request.removeParameter("proj_id");
		request.addParameter("proj_id", project.getId().toString());
		// Going back to the first id must work even after the failed step, so the exception leaves
		// nothing that blocks later wrappers.
		new ProjectRequestWrapper(request);
		foundProject = (ProjectDto) request.getAttribute("PROJECT_DTO");
		assertEquals(project, foundProject);
		currentProject = ControllerUtils.getCurrentProject(request);
		assertEquals(project.getId().intValue(), currentProject.getId().intValue());
		assertEquals(project, currentProject);
		assertNull(request.getAttribute("PROJECT_AWARE_DTO"));
	}

	public void testWithProjectId() throws Exception {
		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(getProjectAdmin());

		// verify it cannot find not existing project
		request.addParameter("proj_id", Integer.toString(Integer.MAX_VALUE));
		request.getSession(true);
		// Integer.MAX_VALUE serves as an id that no stored project has; the constructor must throw
		// and set no attributes.
		try {
			new ProjectRequestWrapper(request);
			fail();
		} catch (Throwable t) {
			// expected
		}
		assertNull(request.getAttribute("PROJECT_DTO"));
		assertNull(request.getAttribute("PROJECT_AWARE_DTO"));

		ProjectDto project = getProject();

		// verify it can find project from request
		request.removeParameter("proj_id");
		request.addParameter("proj_id", project.getId().toString());
		new ProjectRequestWrapper(request);
		ProjectDto foundProject = (ProjectDto) request.getAttribute("PROJECT_DTO");
		assertEquals(project, foundProject);
		ProjectDto currentProject = ControllerUtils.getCurrentProject(request);
		assertEquals(project.getId().intValue(), currentProject.getId().intValue());
		assertEquals(project, currentProject);
		assertNull(request.getAttribute("PROJECT_AWARE_DTO"));

		// verify it works with the project already stored as current
		request = MockObjectFactory.createHttpServletRequest(getProjectAdmin());
		request.addParameter("proj_id", project.getId().toString());
		// A fresh request whose session already holds the project as current, plus a matching
		// proj_id: the wrapper must keep the same project, equal by id and by equals to the result
		// of the previous pass.
		ControllerUtils.setCurrentProject(request, project);
		new ProjectRequestWrapper(request);
		ProjectDto currentProject2 = ControllerUtils.getCurrentProject(request);
		assertEquals(project.getId(), currentProject2.getId());
		assertEquals(currentProject, currentProject2);
	}

	/**
	 * A tracker_id resolves the tracker as the project-aware entity, and the tracker's own project
	 * as both the PROJECT_DTO attribute and the current project.
	 */
	public void testWithTrackerId() throws Exception {
		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(getProjectAdmin());

		// verify it cannot find not existing tracker
		request.addParameter("tracker_id", Integer.toString(Integer.MAX_VALUE));
		request.getSession(true);
		try {
			new ProjectRequestWrapper(request);
			fail();
		} catch (Throwable t) {
			// expected
		}
		ProjectDto foundProject = (ProjectDto) request.getAttribute("PROJECT_DTO");
		assertNull(foundProject);
		ProjectDto currentProject = ControllerUtils.getCurrentProject(request);
		// After the failed lookup the session has no current project either, since nothing was set
		// before.
		assertNull(currentProject);

		TrackerDto tracker = getBugTracker();

		// verify it can find tracker from request
		request.removeParameter("tracker_id");
		request.addParameter("tracker_id", tracker.getId().toString());
		new ProjectRequestWrapper(request);
		foundProject = (ProjectDto) request.getAttribute("PROJECT_DTO");
		assertEquals(tracker.getProject(), foundProject);
		currentProject = ControllerUtils.getCurrentProject(request);
		assertEquals(tracker.getProject(), currentProject);
		TrackerDto foundTracker = (TrackerDto) request.getAttribute("PROJECT_AWARE_DTO");
		assertEquals(tracker, foundTracker);
	}

	/**
	 * A task_id resolves a tracker item; its project is reached through the item's tracker, so the
	 * expected values are read as trackerItem.getTracker().getProject().
	 */
	public void testWithTaskId() throws Exception {
		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(getProjectAdmin());

		// verify it cannot find not existing task
		request.addParameter("task_id", Integer.toString(Integer.MAX_VALUE));
		request.getSession(true);
		try {
			new ProjectRequestWrapper(request);
			fail();
		} catch (Throwable t) {
			// expected
		}
		ProjectDto foundProject = (ProjectDto) request.getAttribute("PROJECT_DTO");
		assertNull(foundProject);
		ProjectDto currentProject = ControllerUtils.getCurrentProject(request);
		assertNull(currentProject);

		// verify it can find tracker item from request
		TrackerItemDto trackerItem = TestObjectFactory.createTrackerItem();
		trackerItem.setTracker(getBugTracker());
		trackerItem.setSubmitter(getProjectAdmin());
		// The item needs a tracker and a submitter before it is stored. It is then added to the
		// base class's garbage collection of created objects.
		trackerItemDao.create(trackerItem);
		garbage.add(trackerItem);

		request.removeParameter("task_id");
		request.addParameter("task_id", trackerItem.getId().toString());
		new ProjectRequestWrapper(request);
		foundProject = (ProjectDto) request.getAttribute("PROJECT_DTO");
		assertEquals(trackerItem.getTracker().getProject(), foundProject);
		currentProject = ControllerUtils.getCurrentProject(request);
		assertEquals(trackerItem.getTracker().getProject(), currentProject);
		TrackerItemDto foundTrackerItem = (TrackerItemDto) request.getAttribute("PROJECT_AWARE_DTO");
		assertEquals(trackerItem, foundTrackerItem);
	}

	/**
	 * A doc_id resolves an artifact, here a directory created in the fixture project, and its
	 * project becomes the current one.
	 */
	public void testWithDocId() throws Exception {
		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(getProjectAdmin());

		// verify it cannot find not existing document
		request.addParameter("doc_id", Integer.toString(Integer.MAX_VALUE));
		request.getSession(true);
		try {
			new ProjectRequestWrapper(request);
			fail();
		} catch (Throwable t) {
			// expected
		}
		ProjectDto foundProject = (ProjectDto) request.getAttribute("PROJECT_DTO");
		assertNull(foundProject);
		ProjectDto currentProject = ControllerUtils.getCurrentProject(request);
		assertNull(currentProject);

		// verify it can find document from request
		ArtifactDto artifact = createDirectory("testdir", null, getProject(), getProjectAdmin());

		request.removeParameter("doc_id");
		request.addParameter("doc_id", artifact.getId().toString());
		new ProjectRequestWrapper(request);
		foundProject = (ProjectDto) request.getAttribute("PROJECT_DTO");
		assertEquals(artifact.getProject(), foundProject);
		currentProject = ControllerUtils.getCurrentProject(request);
		assertEquals(artifact.getProject(), currentProject);
		ArtifactDto foundArtifact = (ArtifactDto) request.getAttribute("PROJECT_AWARE_DTO");
		assertEquals(artifact, foundArtifact);
	}

	/**
	 * A file_id resolves a source file. The file needs a stored source directory of the same
	 * project before it can be created.
	 */
	public void testWithFileId() throws Exception {
		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(getProjectAdmin());

		// verify it cannot find not existing source file
		request.addParameter("file_id", Integer.toString(Integer.MAX_VALUE));
		request.getSession(true);
		try {
			new ProjectRequestWrapper(request);
			fail();
		} catch (Throwable t) {
			// expected
		}
		ProjectDto foundProject = (ProjectDto) request.getAttribute("PROJECT_DTO");
		assertNull(foundProject);
		ProjectDto currentProject = ControllerUtils.getCurrentProject(request);
		assertNull(currentProject);

		// verify it can find source file from request
		SourceDirectoryDto rootSourceDir = new SourceDirectoryDto();
		rootSourceDir.setProject(getProject());
		rootSourceDir.setName("src");
		sourceDirectoryDao.create(rootSourceDir);

		SourceFileDto sourceFile = TestObjectFactory.createSourceFile();
		sourceFile.setProject(getProject());
		sourceFile.setDirectory(rootSourceDir);
		sourceFileDao.create(sourceFile);

		// The file is read back by project and path, and that loaded copy's id goes into the
		// request; the wrapper's result is compared with the same loaded copy.
		SourceFileDto foundSourceFile = sourceFileDao.findByProjectIdAndPath(getProject().getId(), sourceFile.getPath());
		assertNotNull(foundSourceFile);

		request.removeParameter("file_id");
		request.addParameter("file_id", foundSourceFile.getId().toString());
		new ProjectRequestWrapper(request);
		foundProject = (ProjectDto) request.getAttribute("PROJECT_DTO");
		assertEquals(sourceFile.getProject(), foundProject);
		currentProject = ControllerUtils.getCurrentProject(request);
		assertEquals(sourceFile.getProject(), currentProject);
		SourceFileDto foundSourceFile2 = (SourceFileDto) request.getAttribute("PROJECT_AWARE_DTO");
		assertEquals(foundSourceFile, foundSourceFile2);
	}

	/**
	 * Both resource URL prefixes go through the same checks, so tracker items and configuration
	 * items are resolved from the path in the same way.
	 */
	public void testIssueRestfulUrl() throws Exception {
		execTestIssueRestfulUrl(ProjectRequestWrapper.TRACKER_ITEM_RESOURCE_URL);
		execTestIssueRestfulUrl(ProjectRequestWrapper.CONFIG_ITEM_RESOURCE_URL);
	}

	/**
	 * Three request forms must all resolve the same tracker item and its project: path info
	 * "/<id>", "/<id>" followed by "&name=value" text, and "/properties" with the id in a task_id
	 * parameter.
	 */
	protected void execTestIssueRestfulUrl(String restfulUrlPrefix) throws Exception {
		ProjectDto project = getProject();

		TrackerItemDto trackerItem = TestObjectFactory.createTrackerItem();
		trackerItem.setTracker(getBugTracker());
		trackerItem.setSubmitter(getProjectAdmin());
		trackerItemDao.create(trackerItem);
		garbage.add(trackerItem);

		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(getProjectAdmin());
		request.setServletPath(restfulUrlPrefix);
		request.setPathInfo("/" + trackerItem.getId());

		// find only current tracker item
		ProjectRequestWrapper wrapper = new ProjectRequestWrapper(request);
		assertEquals(project, wrapper.getCurrentProject());
		TrackerItemDto currentTrackerItem = (TrackerItemDto) wrapper.getCurrentProjectAware();
		assertEquals(trackerItem.getId(), currentTrackerItem.getId());

		request = MockObjectFactory.createHttpServletRequest(getProjectAdmin());
		request.setServletPath(restfulUrlPrefix);
		// Only the digits before the '&' count as the id: for an item with id 42 the path info is
		// "/42&orgDitchnetTabPaneId=task-details-comments" and item 42 must be found.
		request.setPathInfo("/" + trackerItem.getId() + "&orgDitchnetTabPaneId=task-details-comments"); // test with a second argument, too

		// find only current tracker item
		wrapper = new ProjectRequestWrapper(request);
		assertEquals(project, wrapper.getCurrentProject());
		assertEquals(trackerItem, wrapper.getCurrentProjectAware());

		request = MockObjectFactory.createHttpServletRequest(getProjectAdmin());
		request.setServletPath(restfulUrlPrefix);
		// "/properties" is not an id, so the wrapper must fall back to the task_id parameter.
		request.setPathInfo("/properties");
		request.addParameter("task_id", trackerItem.getId().toString());

		// find only current tracker item
		wrapper = new ProjectRequestWrapper(request);
		assertEquals(project, wrapper.getCurrentProject());
		currentTrackerItem = (TrackerItemDto) wrapper.getCurrentProjectAware();
		assertEquals(trackerItem.getId(), currentTrackerItem.getId());

		// not existing id cannot be used
		try {
			// A path id of Integer.MAX_VALUE matches no item; an AccessRightsException thrown for
			// it is caught and ignored.
			request = MockObjectFactory.createHttpServletRequest(getProjectAdmin());
			request.setServletPath(restfulUrlPrefix);
			request.setPathInfo("/" + Integer.MAX_VALUE);

			wrapper = new ProjectRequestWrapper(request);
		} catch (AccessRightsException e) {
			// expected
		}
	}

	/**
	 * Under "/project" the path info may hold the project id, its key name or its name, the last
	 * two URL-encoded. "/properties" takes proj_id instead. Under "/wiki" the project's wiki home
	 * page id resolves that page and its project.
	 */
	public void testProjectRestfulUrl() throws Exception {
		ProjectDto project = getProject();

		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(getProjectAdmin());
		request.setServletPath("/project");
		request.setPathInfo("/" + project.getId());

		// find only current project
		ProjectRequestWrapper wrapper = new ProjectRequestWrapper(request);
		assertEquals(project, wrapper.getCurrentProject());
		// The project is reloaded through the DAO so its stored wiki homepage id is read; the
		// "/wiki" requests below are built from that id.
		project = projectDao.findById(project.getId());
		assertNotNull(project.getWikiHomepageId());

		request = MockObjectFactory.createHttpServletRequest(getProjectAdmin());
		request.setServletPath("/project");
		// The key name is URL-encoded as UTF-8, as a client would send it, so the wrapper must
		// decode the path info before matching names.
		request.setPathInfo("/" + URLEncoder.encode(project.getKeyName(), "UTF-8"));

		// find only current project
		wrapper = new ProjectRequestWrapper(request);
		assertEquals(project, wrapper.getCurrentProject());

		request = MockObjectFactory.createHttpServletRequest(getProjectAdmin());
		request.setServletPath("/project");
		request.setPathInfo("/" + URLEncoder.encode(project.getName(), "UTF-8"));

		// find only current project
		wrapper = new ProjectRequestWrapper(request);
		assertEquals(project, wrapper.getCurrentProject());

		request = MockObjectFactory.createHttpServletRequest(getProjectAdmin());
		request.setServletPath("/project");
		request.setPathInfo("/properties");
		request.addParameter("proj_id", project.getId().toString());

		// find only current project
		wrapper = new ProjectRequestWrapper(request);
		assertEquals(project, wrapper.getCurrentProject());

		request = MockObjectFactory.createHttpServletRequest(getProjectAdmin());
		// The home page id in the path must resolve to a page flagged as the project home page,
		// owned by the same project.
		request.setServletPath("/wiki");
		request.setPathInfo("/" + project.getWikiHomepageId());

		// find project home page
		wrapper = new ProjectRequestWrapper(request);
		assertEquals(project, wrapper.getCurrentProject());
		WikiPageDto wikiPage = (WikiPageDto) wrapper.getCurrentProjectAware();
		assertTrue(wikiPage.isProjectHomePage());

		request = MockObjectFactory.createHttpServletRequest(getProjectAdmin());
		request.setServletPath("/wiki");
		request.setPathInfo("/properties");
		// Under "/wiki" with "/properties", the page id comes from the doc_id parameter instead of
		// the path.
		request.addParameter("doc_id", project.getWikiHomepageId().toString());

		// find project home page
		wrapper = new ProjectRequestWrapper(request);
		wikiPage = (WikiPageDto) wrapper.getCurrentProjectAware();
		assertEquals(project, wrapper.getCurrentProject());
		assertTrue(wikiPage.isProjectHomePage());

		// not existing id cannot be used
		try {
			// Unknown ids under both "/project" and "/wiki" are tried; an AccessRightsException
			// from either is caught and ignored.
			request = MockObjectFactory.createHttpServletRequest(getProjectAdmin());
			request.setServletPath("/project");
			request.setPathInfo("/" + Integer.MAX_VALUE);

			wrapper = new ProjectRequestWrapper(request);
		} catch (AccessRightsException e) {
			// expected
		}

		// not existing id cannot be used
		try {
			request = MockObjectFactory.createHttpServletRequest(getProjectAdmin());
			request.setServletPath("/wiki");
			request.setPathInfo("/" + Integer.MAX_VALUE);

			wrapper = new ProjectRequestWrapper(request);
		} catch (AccessRightsException e) {
			// expected
		}
	}

	/**
	 * Under "/user" a user id or user name in the path resolves that user's wiki home page as the
	 * project-aware entity, and no current project is set. "/properties" with user_id also yields
	 * no project.
	 */
	public void testUserRestfulUrl() throws Exception {
		UserDto user = getProjectAdmin();

		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
		request.setServletPath("/user");
		request.setPathInfo("/" + user.getId());

		// find user home page, no current project
		ProjectRequestWrapper wrapper = new ProjectRequestWrapper(request);
		assertNull(wrapper.getCurrentProject());
		// The user is reloaded to read the stored wiki homepage id. Every later request below is
		// built for this reloaded instance.
		user = userDao.findById(user.getId());

		ProjectAwareDto projectAware = wrapper.getCurrentProjectAware();
		WikiPageDto userWikiPage = (WikiPageDto) projectAware;
		assertEquals(user.getWikiHomepageId(), userWikiPage.getId());
		assertTrue(userWikiPage.isUserHomePage());

		request = MockObjectFactory.createHttpServletRequest(user);
		request.setServletPath("/user");
		// The path is the same string as before but built from the reloaded user's id, so the
		// lookup must give the same home page for either instance.
		request.setPathInfo("/" + user.getId().toString());
		wrapper = new ProjectRequestWrapper(request);
		projectAware = wrapper.getCurrentProjectAware();
		userWikiPage = (WikiPageDto) projectAware;
		assertEquals(user.getWikiHomepageId(), userWikiPage.getId());
		assertTrue(userWikiPage.isUserHomePage());

		request = MockObjectFactory.createHttpServletRequest(user);
		request.setServletPath("/user");
		// The user name is put into the path without URL encoding, unlike the project names above.
		request.setPathInfo("/" + user.getName());
		wrapper = new ProjectRequestWrapper(request);
		projectAware = wrapper.getCurrentProjectAware();
		userWikiPage = (WikiPageDto) projectAware;
		assertEquals(user.getWikiHomepageId(), userWikiPage.getId());
		assertTrue(userWikiPage.isUserHomePage());

		request = MockObjectFactory.createHttpServletRequest(user);
		request.setServletPath("/user");
		request.setPathInfo("/properties");
		request.addParameter("user_id", user.getId().toString());
		wrapper = new ProjectRequestWrapper(request);
		assertNull(wrapper.getCurrentProject());

		// not existing id cannot be used
		try {
			request = MockObjectFactory.createHttpServletRequest(getProjectAdmin());
			request.setServletPath("/user");
			request.setPathInfo("/" + Integer.MAX_VALUE);

			wrapper = new ProjectRequestWrapper(request);
		} catch (AccessRightsException e) {
			// expected
		}
	}

}
