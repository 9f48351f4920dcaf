/*
 * Tests the SCM project settings web flow loaded from flows/scmProjectSettings.xml. Most tests put
 * the flow into a chosen state, place a form in flow scope and resume it with a submit, back or
 * cancel event; one starts the flow from scratch. onSetUp puts the bundled SVN and Mercurial
 * binary folders on the PATH and saves a fresh user and project, which every test and
 * createFormObject depend on. onTearDown removes the project's svn repository folder and deletes
 * both records. Each test builds its own mock external context, then checks the resulting state,
 * whether the flow ended, and the repository settings that were saved.
 */
package com.oblavel.codebeamer.flow.test;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.flow.AbstractPersistenceXmlFlowExecutionTests;
import com.oblavel.codebeamer.flow.form.ScmProjectSettingsForm;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPreferencesDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.scm.SupportedScmType;
import com.oblavel.codebeamer.scm.ant.Environment;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.test.MockObjectFactory;
import com.oblavel.codebeamer.test.TestObjectFactory;
import com.oblavel.codebeamer.utils.Common;

import java.io.File;
import java.net.URL;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletContext;
import org.springframework.webflow.config.FlowDefinitionResource;
import org.springframework.webflow.config.FlowDefinitionResourceFactory;
import org.springframework.webflow.test.MockExternalContext;

/**
 * Test SCM project settings flows.
 */
public class ScmProjectSettingsFlowTests extends AbstractPersistenceXmlFlowExecutionTests {

	/**
	 * Created in onSetUp, deleted in onTearDown, and set as the current user on most contexts.
	 */
	private UserDto user;
	private ProjectDto project;
	/**
	 * Replaced by createFormObject in each test. Tests change this same instance after putting it
	 * in flow scope and expect the flow to see the change, as testEnterCreateManagedRepository
	 * does between its two submits.
	 */
	private ScmProjectSettingsForm scmForm = null;

	@Override
	protected void onSetUp() throws Exception {
		// Runs the base setup before the inherited DAOs are used below.
		super.onSetUp();

		File cbInstallDir = new File(CBPaths.getInstance().getCbInstallDir());
		File svnDir = new File(cbInstallDir, "libexec/svn/bin"); // SVN binaries
		File hgDir = new File(cbInstallDir, "libexec/hg"); // HG binaries (includes HG python scripts)

		// Set up the environment variable $PATH, so hg scripts can find the python library and
		// the "hg" command.
		Environment.add(0, svnDir);
		Environment.add(0, hgDir);

		this.user = TestObjectFactory.createUser();
		this.userDao.create(this.user);

		this.project = TestObjectFactory.createProject();
		// The creator is set before create, so the project is saved with it.
		this.project.setCreatedBy(this.user);
		this.projectDao.create(this.project);
	}

	@Override
	protected void onTearDown() throws Exception {
		super.onTearDown();

		// Only the svn folder is removed here; testSetExistingRepository deletes its own hg
		// folder.
		File testRepoDir = new File(CBPaths.getInstance().getRepositoryDir(), "svn/" + this.project.getName());
		if (testRepoDir.isDirectory()) {
			Common.rmdir(testRepoDir);
		}

		userDao.delete(this.user);
		projectDao.delete(this.project.getId());
	}

	/**
	 * Starting the flow needs the current project stored on a native request. The first view state
	 * reached is "scmType".
	 */
	public void testStartScmProjectSettingsFlow() {
		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest();
		ControllerUtils.setCurrentProject(request, this.project);

		// Set up the external context
		MockExternalContext context = new MockExternalContext();
		context.setNativeContext(new MockServletContext());
		context.setNativeRequest(request);
		context.setCurrentUser(this.user);

		startFlow(context);

		assertCurrentStateEquals("scmType");
	}

	/**
	 * An empty type means no SCM, so submitting from scmType ends the flow without any repository
	 * step; no native request is needed.
	 */
	public void testSkipForNoneDecision() {
		this.scmForm = createFormObject();
		this.scmForm.setType(""); // None selected
		setCurrentState("scmType");
		getFlowScope().put("scmForm", this.scmForm);

		// Set up the external context
		MockExternalContext context = new MockExternalContext();
		context.setNativeContext(new MockServletContext());
		context.setEventId("submit");
		context.setCurrentUser(this.user);

		resumeFlow(context);

		assertFlowExecutionEnded();
	}

	/**
	 * Submitting a CCM type from scmType leads to setExistingRepository with createNewRepository
	 * left false.
	 */
	public void testSelectRepositoryManagementDecision() {
		this.scmForm = createFormObject();
		this.scmForm.setType(SupportedScmType.CCM.getName());
		setCurrentState("scmType");
		getFlowScope().put("scmForm", this.scmForm);

		// Set up the external context
		MockExternalContext context = new MockExternalContext();
		context.setNativeContext(new MockServletContext());
		context.setEventId("submit");
		context.setCurrentUser(this.user);

		resumeFlow(context);

		assertCurrentStateEquals("setExistingRepository");
		assertFalse("Create new repository flag must be false", this.scmForm.isCreateNewRepository());
	}

	/**
	 * Uses the default SVN form. The same context is resumed twice, and only the event id changes
	 * between the forward and back transitions.
	 */
	public void testEnterSetNewOrExistingRepository() {
		this.scmForm = createFormObject();
		setCurrentState("setNewOrExistingRepository");
		getFlowScope().put("scmForm", this.scmForm);

		// Set up the external context
		MockExternalContext context = new MockExternalContext();
		context.setNativeContext(new MockServletContext());
		context.setEventId("submit");
		context.setCurrentUser(this.user);

		resumeFlow(context);

		assertCurrentStateEquals("createManagedRepository");

		context.setEventId("back");
		context.setCurrentUser(this.user);

		resumeFlow(context);

		assertCurrentStateEquals("setNewOrExistingRepository");
	}

	/**
	 * Counts managed repositories first so the assertion below can expect exactly one more.
	 */
	public void testEnterCreateManagedRepository() throws Exception {
		List<ProjectPreferencesDto> managedList = this.projectPreferencesDao.findAllWithManagedRepository(false);
		assertNotNull(managedList);
		int managedRepositoryCount = managedList.size();

		this.scmForm = createFormObject();
		setCurrentState("createManagedRepository");
		getFlowScope().put("scmForm", this.scmForm);

		// Set up the external context
		MockExternalContext context = new MockExternalContext();
		context.setNativeContext(new MockServletContext());
		context.setEventId("submit");
		context.setCurrentUser(this.user);

		// createNewRepository is still unset, so this submit stays in createManagedRepository
		// instead of ending the flow.
		resumeFlow(context);

		assertCurrentStateEquals("createManagedRepository");

		this.scmForm.setCreateNewRepository(true);
		// Names the repository after the project, so it lands at repositoryDir/svn/<project name>,
		// the folder onTearDown removes.
		this.scmForm.setRepositoryName(this.project.getName());

		context.setEventId("submit");
		context.setCurrentUser(this.user);

		resumeFlow(context);

		assertFlowExecutionEnded();

		File testRepoDir = new File(CBPaths.getInstance().getRepositoryDir(), "svn/" + this.scmForm.getRepositoryName());

		assertTrue("Failed to create managed repository", testRepoDir.isDirectory());

		ProjectDto project2 = this.projectDao.findById(this.project.getId());
		assertEquals(this.scmForm.getType(), project2.getSyncOptions());

		managedList = this.projectPreferencesDao.findAllWithManagedRepository(false);
		assertEquals(managedRepositoryCount + 1, managedList.size());

		ProjectPreferencesDto preferences = this.projectPreferencesDao.findByProjectId(project2.getId());
		ScmRepositoryDto repository = preferences.getRepository();
		// The new repository must use the checkout-once-then-update synchronization method.
		assertEquals("checkout_once_update_later", repository.getSynchronizationMethod());

		URL url = new URL(repository.getRepositoryURL());
		// Builds the expected file URL. On Windows, C:\r\svn\p becomes "file:/C:/r/svn/p";
		// elsewhere, /r/svn/p becomes "file:/r/svn/p". Trailing slashes are stripped from both
		// sides before comparing.
		String testRepoDirUrl = "file:" + (Common.isWinPlatform() ? "/" : "") + testRepoDir.getAbsolutePath().replace('\\', '/');
		assertEquals(StringUtils.stripEnd(testRepoDirUrl, "/"), StringUtils.stripEnd(url.toString(), "/"));
	}

	public void testSetExistingRepository() {
		// Create a test HG repository, as a test for Mercurial SCM configuration
		File testRepoDir = new File(CBPaths.getInstance().getRepositoryDir(), "hg/" + this.project.getName());
		testRepoDir.mkdirs();
		File hgDir = new File(testRepoDir, ".hg");
		hgDir.mkdir();

		this.scmForm = createFormObject();
		this.scmForm.setType(SupportedScmType.HG.getName());
		String repoDir = CBPaths.getInstance().getRepositoryDir().getAbsolutePath().replace('\\', '/');
		this.scmForm.setRepository("file://" + repoDir + "/hg/" + this.project.getName());
		this.scmForm.setUser("test");
		this.scmForm.setPassword("test");
		setCurrentState("setExistingRepository");
		getFlowScope().put("scmForm", this.scmForm);

		// Set up the external context
		MockExternalContext context = new MockExternalContext();
		context.setNativeContext(new MockServletContext());
		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(this.user);

		ControllerUtils.setCurrentProject(request, this.project);
		assertNull(this.project.getSyncOptions());

		context.setNativeRequest(request);
		context.setEventId("submit");
		context.setCurrentUser(this.user);

		resumeFlow(context);

		assertFlowExecutionEnded();

		// The hg folder is removed before the persistence assertions, so a failing assertion does
		// not leave it behind.
		if (testRepoDir.isDirectory()) {
			Common.rmdir(testRepoDir);
		}

		ProjectPreferencesDto preferences = this.projectPreferencesDao.findByProjectId(this.project.getId());
		ScmRepositoryDto repositoryDto = preferences.getRepository();
		assertEquals(this.scmForm.getRepository(), repositoryDto.getRepositoryURL());

		ProjectDto currentProject = ControllerUtils.getCurrentProject(request);
		assertEquals(SupportedScmType.HG.getName(), currentProject.getSyncOptions());
	}

	/**
	 * Cancel ends the flow from scmType even with no current user or native request set.
	 */
	public void testCancelState() {
		this.scmForm = createFormObject();
		setCurrentState("scmType");
		getFlowScope().put("scmForm", this.scmForm);

		// Set up the external context
		MockExternalContext context = new MockExternalContext();
		context.setNativeContext(new MockServletContext());
		context.setEventId("cancel");

		resumeFlow(context);

		assertFlowExecutionEnded();
	}

	@Override
	protected FlowDefinitionResource getResource(FlowDefinitionResourceFactory resourceFactory) {
		// Every test in this class runs against this flow definition.
		return resourceFactory.createResource("classpath:flows/scmProjectSettings.xml");
	}

	/**
	 * Create the form object for the test.
	 */
	protected ScmProjectSettingsForm createFormObject() {
		// Assigns the field as well as returning it, so callers that assign the result keep both
		// the same. Needs the project saved by onSetUp for its id.
		this.scmForm = new ScmProjectSettingsForm();
		this.scmForm.setType(SupportedScmType.SVN.getName());
		this.scmForm.setProjectId(this.project.getId());
		return this.scmForm;
	}
}
