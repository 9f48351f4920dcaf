/*
 * Drives the project-creation web flow defined in classpath flows/createProject.xml, either by
 * starting it or by jumping straight to a named state with a CreateProjectForm put into flow
 * scope, then firing events and asserting the next state or that the flow ended. Setup registers
 * the bundled svn and hg directories with Environment, wires the mock servlet context and loads
 * the user "bond". Tests that run the flow to completion first attach a CreateProjectRepositoryJob
 * built from the mock request. They then store the created project in projectDto through
 * checkCreatedProject, which compares project counts from before and after. Teardown deletes that
 * project and its managed repository.
 */
package com.oblavel.codebeamer.flow.test;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.flow.AbstractPersistenceXmlFlowExecutionTests;
import com.oblavel.codebeamer.flow.form.CreateProjectForm;
import com.oblavel.codebeamer.manager.ScmProjectManager;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPreferencesDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.scm.ManagedRespositoryConfiguration;
import com.oblavel.codebeamer.scm.ScmDirEntry;
import com.oblavel.codebeamer.scm.SupportedScmType;
import com.oblavel.codebeamer.scm.ant.Environment;
import com.oblavel.codebeamer.scm.manager.ScmManager;
import com.oblavel.codebeamer.scm.provider.ScmProvider;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.servlet.admin.project.CreateProjectRepositoryJob;
import com.oblavel.codebeamer.test.MockObjectFactory;
import com.oblavel.codebeamer.test.TestObjectFactory;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.wiki.WikiBootstrap;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletContext;
import org.springframework.webflow.config.FlowDefinitionResource;
import org.springframework.webflow.config.FlowDefinitionResourceFactory;
import org.springframework.webflow.test.MockExternalContext;

public class CreateProjectTests extends AbstractPersistenceXmlFlowExecutionTests {
	/**
	 * Acting user, loaded by name in onSetUp; it is set as the flow's current user and used to
	 * build the mock requests.
	 */
	private UserDto user;

	private ScmManager scmManager;

	private ScmProjectManager scmProjectManager;

	private ProjectDao projectDao;

	/**
	 * Project created by the running test, assigned from checkCreatedProject; onTearDown deletes
	 * it when it is not null.
	 */
	private ProjectDto projectDto;

	/**
	 * Also passed to cleanUpProject in teardown, which does nothing for null.
	 */
	private ProjectDto templateProjectDto;

	/**
	 * Form most recently built by createFormObject; getCreateProjectJob hands this field, not its
	 * parameter, to the job, and every caller passes this same object.
	 */
	private CreateProjectForm form = null;
	
	/**
	 * Set by createFormObject with a random suffix and compared with the persisted project after
	 * the flow ends.
	 */
	private String testName = null;
	private String testDescription = null;
	
	/**
	 * Classpath resources holding initial repository content, resolved through
	 * getResourceFileToUpload and uploaded as the multipart file in the matching upload test.
	 */
	private final String importSvnFileName = "/com/oblavel/codebeamer/scm/provider/svn/test/svn.dmp";
	
	private final String importHgFileName = "/com/oblavel/codebeamer/scm/provider/hg/test/BundleRevTip.dmp";
	
	private final String importGitFileName = "/com/oblavel/codebeamer/scm/provider/git/test/GitBundleMaster.dmp";
	
	/**
	 * @param scmManager the scmManager to set
	 */
	public void setScmManager(ScmManager scmManager) {
		this.scmManager = scmManager;
	}

	/**
	 * @param projectDao the projectDao to set
	 */
	@Override
	public void setProjectDao(ProjectDao projectDao) {
		// Stores the DAO only in this class's field, without calling the superclass setter; every
		// projectDao use in this class reads this field.
		this.projectDao = projectDao;
	}

	/**
	 * @param scmProjectManager the scmProjectManager to set
	 */
	public void setScmProjectManager(ScmProjectManager scmProjectManager) {
		this.scmProjectManager = scmProjectManager;
	}

	@Override
	protected void onSetUp() throws Exception {
		super.onSetUp();

		// Tool directories under the install dir are registered with Environment at index 0 before
		// any test creates svn or hg repositories.
		File cbInstallDir = new File(CBPaths.getInstance().getCbInstallDir());
		File svnDir = new File(cbInstallDir, "libexec/svn/bin");
		File hgDir = new File(cbInstallDir, "libexec/hg");

		Environment.add(0, svnDir);
		Environment.add(0, hgDir);

		// MockObjectFactory receives the application context first; the servlet context it then
		// creates is handed to WikiBootstrap.
		MockObjectFactory.setApplicationContext(applicationContext);
		WikiBootstrap.getInstance().setServletContext(MockObjectFactory.createServletContext());

		user = userDao.findByName("bond");
	}

	@Override
	protected void onTearDown() throws Exception {
		// Runs before the superclass teardown; a test that fails before checkCreatedProject leaves
		// projectDto null, and cleanUpProject then skips it.
		cleanUpProject(projectDto);
		cleanUpProject(templateProjectDto);
		super.onTearDown();
	}

	protected FlowDefinitionResource getResource(FlowDefinitionResourceFactory resourceFactory) {
		// Tells the flow test base which flow definition every test in this class executes.
		return resourceFactory.createResource("classpath:flows/createProject.xml");
	}

	protected CreateProjectForm createFormObject() {
		// Each call replaces the form, testName and testDescription fields, so assertions must use
		// the values from the latest call.
		form = new CreateProjectForm();
		testName = "test name" + TestObjectFactory.getRandomString();
		testDescription="test desc"+TestObjectFactory.getRandomString();
		
		form.setName(testName);
		form.setDescription(testDescription);

		return form;
	}
	
	/**
	 * Test the whole project creation flow
	 */
	public void testStartCreateProject() throws Exception {
		// Project count before the flow runs; checkCreatedProject expects exactly one more
		// afterwards.
		List allProjects = projectDao.findAll();
		
		form = createFormObject();
		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
		MockExternalContext context = new MockExternalContext();
		// The context carries both the native request and the user, matching the request the job
		// below is built from.
		context.setNativeRequest(request);
		context.setCurrentUser(user);
		startFlow(context);
		assertCurrentStateEquals("ProjectGeneralSettings");
		
		// The job is attached and the form put back into flow scope after startFlow, so the finish
		// event acts on this form instance and its job.
		form.setCreateProjectJob(getCreateProjectJob(request, form));
		getFlowScope().put("createProjectForm", form);
		context.setEventId("finish");
		context.setCurrentUser(user);
		resumeFlow(context);
		assertFlowExecutionEnded();
		
		projectDto = checkCreatedProject(allProjects.size(), form);
		assertEquals(testName, projectDto.getName());
		assertEquals(testDescription, projectDto.getDescription());
		ProjectPreferencesDto projectPreferencesDto = projectPreferencesDao.findByProjectId(projectDto.getId());
		// Finishing straight from the general settings page leaves cross-referencing and
		// source-code symbols off.
		assertFalse(projectPreferencesDto.isXref());
		assertFalse(projectPreferencesDto.isSourceCodeSymbols());
	}

	/**
	 * Basic test to make sure that from the ProjectGeneralSettings we end up in the ScmType page
	 */
	public void testScmType() {
		form = createFormObject();
		// setCurrentState jumps into the state without startFlow, so the form must be placed in
		// flow scope before resumeFlow.
		setCurrentState("ProjectGeneralSettings");
		getFlowScope().put("createProjectForm", form);
		MockExternalContext context = new MockExternalContext();
		context.setEventId("scm");
		context.setCurrentUser(user);
		resumeFlow(context);
		assertCurrentStateEquals("ScmType");
	}

	/**
	 * Test the branches in the ScmType page, only the target page is checked.
	 */
	public void testSelectNewOrExistingRepository() {
		form = createFormObject();
		// The source type alone picks the next page: svn goes to SelectNewOrExistingRepository,
		// cvs to SetExistingRepository, uploadZip to SetSourceLocation.
		form.setSourceType("svn");

		setCurrentState("ScmType");
		getFlowScope().put("createProjectForm", form);
		MockExternalContext context = new MockExternalContext();
		context.setEventId("next");
		context.setCurrentUser(user);
		resumeFlow(context);
		assertCurrentStateEquals("SelectNewOrExistingRepository");
		
		form.setSourceType("cvs");
		// The same form and context are reused, so the state and flow-scope form are reset before
		// each next event.
		setCurrentState("ScmType");
		getFlowScope().put("createProjectForm", form);
		context.setEventId("next");
		context.setCurrentUser(user);
		resumeFlow(context);
		assertCurrentStateEquals("SetExistingRepository");
		
		form.setSourceType("uploadZip");
		setCurrentState("ScmType");
		getFlowScope().put("createProjectForm", form);
		context.setEventId("next");
		context.setCurrentUser(user);
		resumeFlow(context);
		assertCurrentStateEquals("SetSourceLocation");
	}

	/**
	 * SelectNewOrExistingRepository --> createManagedRepository 
	 */
	public void testCreateManagedRepository() {
		form = createFormObject();
		form.setSourceType("svn");
		// With createNewRepository true, submit leads to the managed-repository page rather than
		// the existing-repository page.
		form.setCreateNewRepository(true);
		setCurrentState("SelectNewOrExistingRepository");
		getFlowScope().put("createProjectForm", form);
		MockExternalContext context = new MockExternalContext();
		context.setEventId("submit");
		context.setCurrentUser(user);
		resumeFlow(context);
		assertCurrentStateEquals("CreateManagedRepository");
		
		// Back from CreateManagedRepository returns to ScmType, skipping
		// SelectNewOrExistingRepository.
		context.setEventId("back");
		context.setCurrentUser(user);
		resumeFlow(context);
		assertCurrentStateEquals("ScmType");
	}
	
	/**
	 * ScmType --> selectExistingRepository 
	 */
	public void testSetExistingRepositoryCvs() {
		form = createFormObject();
		form.setName("test");
		form.setDescription("test");
		form.setSourceType("cvs");
		setCurrentState("ScmType");
		getFlowScope().put("createProjectForm", form);
		MockExternalContext context = new MockExternalContext();
		context.setEventId("next");
		context.setCurrentUser(user);
		resumeFlow(context);
		assertCurrentStateEquals("SetExistingRepository");
		// The cvs branch goes straight to SetExistingRepository and leaves createNewRepository
		// false.
		assertFalse(form.isCreateNewRepository());
		
		context.setEventId("back");
		context.setCurrentUser(user);
		resumeFlow(context);
		assertCurrentStateEquals("ScmType");
	}
	
	/**
	 * SelectNewOrExistingRepository --> selectExistingRepository 
	 */
	public void testSetExistingRepositorySvn() {
		form = createFormObject();
		form.setSourceType("svn");
		// With createNewRepository false, submit leads to SetExistingRepository, and back again
		// returns to ScmType.
		form.setCreateNewRepository(false);
		setCurrentState("SelectNewOrExistingRepository");
		getFlowScope().put("createProjectForm", form);
		MockExternalContext context = new MockExternalContext();
		context.setEventId("submit");
		context.setCurrentUser(user);
		resumeFlow(context);
		assertCurrentStateEquals("SetExistingRepository");
		assertFalse(form.isCreateNewRepository());
		
		context.setEventId("back");
		context.setCurrentUser(user);
		resumeFlow(context);
		assertCurrentStateEquals("ScmType");
	}
	
	/**
	 * SetSourceLocation --> AdvancedScmSettings and back
	 */
	public void testSetSourceLocation() {
		form = createFormObject();
		form.setSourceType("uploadZip");
		setCurrentState("SetSourceLocation");
		getFlowScope().put("createProjectForm", form);
		MockExternalContext context = new MockExternalContext();
		context.setEventId("advanced");
		context.setCurrentUser(user);
		resumeFlow(context);
		assertCurrentStateEquals("AdvancedScmSettings");
		
		// Back from AdvancedScmSettings returns to SetSourceLocation, whereas back from the
		// repository pages returns to ScmType.
		context.setEventId("back");
		resumeFlow(context);
		assertCurrentStateEquals("SetSourceLocation");
	}
	
	/**
	 * AdvancedScmSettings --> finish
	 */
	public void testAdvancedScmSettings() {
		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
		form = createFormObject();
		form.setSourceType(SupportedScmType.SVN.getName());
		// Finish ends the flow and creates the project, so the job must be on the form before
		// resuming.
		form.setCreateProjectJob(getCreateProjectJob(request, form));

		setCurrentState("AdvancedScmSettings");
		getFlowScope().put("createProjectForm", form);
		MockExternalContext context = new MockExternalContext();
		context.setEventId("finish");
		// Only the native request is set here; no current user is put on this context.
		context.setNativeRequest(request);
		resumeFlow(context);
		assertFlowExecutionEnded();
		// Finishing from the advanced page fills the form's extension map.
		assertTrue("Extension map not filled", form.getExtension().size() > 0);
	}
	
	/**
	 * SetExistingRepository --> scmProjectList
	 */
	public void testScmProjectList() {
		String repositoryName = "0001_test";
		// Repository lives under the repository dir as hg/0001_test; any leftover directory is
		// removed so createLocalRepository starts from nothing.
		File testRepoDir = new File(CBPaths.getInstance().getRepositoryDir(), "hg/" + repositoryName);
		if (testRepoDir.isDirectory()) {
			Common.rmdir(testRepoDir);
		}

		try {
			ScmProvider provider = this.scmManager.getProviderByType("HG");
			
			this.scmManager.makeScmRepository("scm:hg:file://" + testRepoDir.getAbsolutePath().replace('\\','/'));
			provider.createLocalRepository(testRepoDir);
		} catch (Exception Ex) {
			// Any exception from repository setup fails the test with the exception's message.
			assertTrue(Ex.getMessage(), false);
		}
		
		form = createFormObject();
		form.setSourceType(SupportedScmType.HG.getName());
		form.setCreateNewRepository(false);
		setCurrentState("SetExistingRepository");
		getFlowScope().put("createProjectForm", form);
		// fromPage is set to an empty string before the first event.
		getFlowScope().put("fromPage", "");
		MockExternalContext context = new MockExternalContext();
		context.setEventId("scm_project_list");
		context.setCurrentUser(user);
		// With no repository set on the form, scm_project_list stays on SetExistingRepository.
		resumeFlow(context);
		assertCurrentStateEquals("SetExistingRepository");
		
		String repoDir = CBPaths.getInstance().getRepositoryDir().getAbsolutePath().replace('\\', '/');
		// Once the repository URL points at the freshly created hg repository, the same event
		// moves on to ScmProjectList.
		form.setRepository("file://" + repoDir + "/hg/" + repositoryName);
		
		context.setEventId("scm_project_list");
		context.setCurrentUser(user);
		resumeFlow(context);
		assertCurrentStateEquals("ScmProjectList");

		context.setEventId("advanced");
		context.setCurrentUser(user);
		resumeFlow(context);
		assertCurrentStateEquals("AdvancedScmSettings");

		if (testRepoDir.isDirectory()) {
			Common.rmdir(testRepoDir);
		}
	}

	/**
	 * A complete new project with fake SVN repository
	 */
	public void testCreateNewProjectSvn() throws Exception {
		List allProjects = projectDao.findAll();
		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
		
		form = createFormObject();
		form.setSourceType(SupportedScmType.SVN.getName());
		form.setCreateNewRepository(true);
		form.setCreateProjectJob(getCreateProjectJob(request, form));
		
		setCurrentState("SelectNewOrExistingRepository");
		getFlowScope().put("createProjectForm", form);
		MockExternalContext context = new MockExternalContext();
		context.setNativeRequest(request);
		context.setEventId("submit");
		context.setCurrentUser(user);
		context.setNativeContext(new MockServletContext());
		resumeFlow(context);
		
		// Counted after the first submit, while the flow is on CreateManagedRepository; the
		// finishing submit must add exactly one.
		List<ProjectPreferencesDto> managedList = projectPreferencesDao.findAllWithManagedRepository(false);
		assertNotNull(managedList);
		int managedRepositoryCount = managedList.size();
		
		// The repository name defaults to the project name with spaces turned into underscores,
		// e.g. "test nameAB" becomes "test_nameAB".
		assertEquals(form.getRepositoryName(), StringUtils.replace(form.getName(), " ", "_"));
		
		assertCurrentStateEquals("CreateManagedRepository");
		
		// The second submit carries no uploaded file and ends the flow, creating the project and
		// its managed svn repository.
		context.setEventId("submit");
		resumeFlow(context);
		assertFlowExecutionEnded();
		
		projectDto = checkCreatedProject(allProjects.size(), form);
		assertEquals(testName, projectDto.getName());
		
		List<ScmDirEntry> entries = scmProjectManager.list(projectDto.getId(), null);
		// Listing the repository root (null path) must return three entries, one of them trunk.
		assertEquals(3, entries.size());
		
		boolean found = false;
		// Stops at the first entry named trunk.
		for (Iterator<ScmDirEntry> it = entries.iterator(); !found && it.hasNext();) {
			ScmDirEntry entry = it.next();
			found = "trunk".equals(entry.getName());
		}
		assertTrue(found);
		
		managedList = projectPreferencesDao.findAllWithManagedRepository(false);
		
		assertEquals(managedRepositoryCount + 1, managedList.size());
		
		ProjectPreferencesDto preferences = projectPreferencesDao.findByProjectId(projectDto.getId());
		ScmRepositoryDto repository = preferences.getRepository();
		
		// For svn the source package is trunk, and commits require a role.
		assertEquals("trunk", repository.getSourcePackage());
		assertTrue(repository.isCommitNeedsRole());
	}
	
	/**
	 * A complete new project with fake HG repository and uploaded content
	 */
	public void testCreateNewProjectHgWithUpload() throws Exception {
		List allProjects = projectDao.findAll();
		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
		
		form = createFormObject();
		form.setSourceType(SupportedScmType.HG.getName());
		form.setCreateNewRepository(true);
		form.setCreateProjectJob(getCreateProjectJob(request, form));
		
		setCurrentState("SelectNewOrExistingRepository");
		getFlowScope().put("createProjectForm", form);
		MockExternalContext context = new MockExternalContext();
		context.setNativeRequest(request);
		context.setEventId("submit");
		context.setCurrentUser(user);
		context.setNativeContext(new MockServletContext());
		resumeFlow(context);
		
		assertEquals(form.getRepositoryName(), StringUtils.replace(form.getName(), " ", "_"));
		
		assertCurrentStateEquals("CreateManagedRepository");
		
		// The hg bundle resource is attached as the multipart file before the final submit, so the
		// new repository starts with its content.
		File inputFile = getResourceFileToUpload(importHgFileName);
		assertTrue("SVN dump file missing", inputFile.exists());
		form.setMultipartFile(MockObjectFactory.createMockMultipartFile("testfile", inputFile));
		context.setEventId("submit");
		resumeFlow(context);
		assertFlowExecutionEnded();
		
		projectDto = checkCreatedProject(allProjects.size(), form);
		assertEquals(testName, projectDto.getName());
		
		List<ScmDirEntry> entries = scmProjectManager.list(projectDto.getId(), null);
		// The uploaded bundle yields four root entries, one of them comment.txt.
		assertEquals(4, entries.size());
		
		boolean found = false;
		for (Iterator<ScmDirEntry> it = entries.iterator(); !found && it.hasNext();) {
			ScmDirEntry entry = it.next();
			found = "comment.txt".equals(entry.getName());
		}
		assertTrue(found);
		
		ProjectPreferencesDto preferences = projectPreferencesDao.findByProjectId(projectDto.getId());
		ScmRepositoryDto repository = preferences.getRepository();
		
		// Unlike the svn case, an hg repository has no source package.
		assertEquals(null, repository.getSourcePackage());
		assertTrue(repository.isCommitNeedsRole());
	}
	
	/**
	 * A complete new project with fake SVN repository and uploaded content
	 */
	public void testCreateNewProjectSvnWithUpload() throws Exception {
		List allProjects = projectDao.findAll();
		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
		
		form = createFormObject();
		form.setSourceType(SupportedScmType.SVN.getName());
		form.setCreateNewRepository(true);
		form.setCreateProjectJob(getCreateProjectJob(request, form));
		
		setCurrentState("SelectNewOrExistingRepository");
		getFlowScope().put("createProjectForm", form);
		MockExternalContext context = new MockExternalContext();
		context.setNativeRequest(request);
		context.setEventId("submit");
		context.setCurrentUser(user);
		context.setNativeContext(new MockServletContext());
		resumeFlow(context);
		
		assertEquals(form.getRepositoryName(), StringUtils.replace(form.getName(), " ", "_"));
		
		assertCurrentStateEquals("CreateManagedRepository");
		
		// Same steps as the hg upload test, with the svn dump as the uploaded content.
		File inputFile = getResourceFileToUpload(importSvnFileName);
		assertTrue("SVN dump file missing", inputFile.exists());
		form.setMultipartFile(MockObjectFactory.createMockMultipartFile("testfile", inputFile));
		context.setEventId("submit");
		resumeFlow(context);
		assertFlowExecutionEnded();
		
		// Only project creation is checked here; the repository contents are not listed.
		projectDto = checkCreatedProject(allProjects.size(), form);
		assertEquals(testName, projectDto.getName());
	}
	
	/**
	 * A complete new project with fake GIT repository and uploaded content
	 */
	public void testCreateNewProjectGitWithUpload() throws Exception {
		List allProjects = projectDao.findAll();
		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
		
		form = createFormObject();
		form.setSourceType(SupportedScmType.GIT.getName());
		form.setCreateNewRepository(true);
		form.setCreateProjectJob(getCreateProjectJob(request, form));
		
		setCurrentState("SelectNewOrExistingRepository");
		getFlowScope().put("createProjectForm", form);
		MockExternalContext context = new MockExternalContext();
		context.setNativeRequest(request);
		context.setEventId("submit");
		context.setCurrentUser(user);
		context.setNativeContext(new MockServletContext());
		resumeFlow(context);
		
		assertEquals(form.getRepositoryName(), StringUtils.replace(form.getName(), " ", "_"));
		
		assertCurrentStateEquals("CreateManagedRepository");
		
		// Same steps again, with the git bundle as the uploaded content.
		File inputFile = getResourceFileToUpload(importGitFileName);
		assertTrue("SVN dump file missing", inputFile.exists());
		form.setMultipartFile(MockObjectFactory.createMockMultipartFile("testfile", inputFile));
		context.setEventId("submit");
		resumeFlow(context);
		assertFlowExecutionEnded();
		
		projectDto = checkCreatedProject(allProjects.size(), form);
		assertEquals(testName, projectDto.getName());
	}

	/**
	 * Helper method to make sure a project was created
	 * 
	 * @param cnt count of the previous projects
	 */
	protected ProjectDto checkCreatedProject(int cnt, CreateProjectForm projectForm)
			throws Exception {
		// Requires exactly one new project since cnt was taken, so any other project created
		// meanwhile breaks the count.
		List allProjects = projectDao.findAll();
		assertEquals(cnt + 1, allProjects.size());

		// A positive id shows the project on the form was persisted; the returned DTO is stored in
		// projectDto so teardown deletes it.
		assertTrue(projectForm.getProjectDto().getId().intValue() > 0);

		return projectForm.getProjectDto();
	}

	private void cleanUpProject(ProjectDto project) {
		if (project != null) {
			// Projects without a managed repository get null here and skip straight to the
			// database delete.
			ManagedRespositoryConfiguration repository = ManagedRespositoryConfiguration
					.getInstance(project);
			if (repository != null) {
				// The repository is removed before the project row is deleted.
				repository.deleteProject();
			}
			projectDao.delete(project.getId());
		}
	}
	
	private CreateProjectRepositoryJob getCreateProjectJob(HttpServletRequest request, CreateProjectForm projectForm) {
		// The sysadmin flag comes from the mock request's roles and is passed to the job.
		boolean sysadmin = request.isUserInRole("sysadmin");
		String project_top_dir = "";
		
		// Only a localDir source type supplies a top directory; every other type passes an empty
		// string.
		if (projectForm.getSourceType().equals("localDir")) {
			project_top_dir = projectForm.getSourceCodeLocation();
		}
		
		CreateProjectRepositoryJob job = new CreateProjectRepositoryJob(form, projectDto, null, user, sysadmin, request.getContextPath(), project_top_dir);
		// The job is built outside Spring, so its dependencies are autowired from the test
		// application context.
		ControllerUtils.autoWire(job, applicationContext);
		
		return job;
	}
}
