package com.oblavel.codebeamer.scm.test;

import com.oblavel.codebeamer.persistence.dto.ProjectPreferencesDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.scm.ScmFileSet;
import com.oblavel.codebeamer.scm.ScmUtils;
import com.oblavel.codebeamer.scm.provider.ScmProvider;
import com.oblavel.codebeamer.scm.provider.ScmRepository;
import com.oblavel.codebeamer.test.TestObjectFactory;
import com.oblavel.codebeamer.utils.Common;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Base class for SCM test series which require a local (not over network)
 * repository to test the import of changesets
 * 
 */
public abstract class AbstractScmProjectWithLocalRepositoryTests extends AbstractScmProviderProjectTests {
	private static final Logger logger = Logger.getLogger(AbstractScmProjectWithLocalRepositoryTests.class);

	/**
	 * Static so the repository built once in setUpBeforeClass is shared by every test of the class
	 * and by subclasses through getRepository.
	 */
	private static File repositoryLocation;
	private static File topDirectory;
	private static ScmRepository scmRepository;

	protected File getCheckoutDirectory() {
		return topDirectory;
	}

	@Override
	protected void setUpBeforeClass() throws Exception {
		super.setUpBeforeClass();

		// createTempFile leaves an empty file at this path; it is deleted at once so the repository
		// can be created there, and is removed again with Common.rmdir in tearDownAfterClass.
		repositoryLocation = File.createTempFile(getProviderType() + "repository", "");
		repositoryLocation.delete();

		// Only a unique name is wanted here: the temp file is deleted at once so the checkout
		// directory starts out absent at that path.
		topDirectory = File.createTempFile("cbsrcdir", "");
		topDirectory.delete();

		scmRepository = TestObjectFactory.createLocalScmRepository(getProviderType(), repositoryLocation, topDirectory);
		ScmProvider provider = scmManager.getProviderByRepository(scmRepository);
		File testTxt = TestObjectFactory.createTestFile("test.txt", "testing", topDirectory);
		ScmFileSet fileSet = new ScmFileSet(testTxt);
		provider.add(scmRepository, fileSet, false, "Top Entry", true);

		TrackerItemDto item = TestObjectFactory.createTrackerItem();
		item.setSubmitter(getCustomer());
		item.getTracker().setCreatedBy(getCustomer());
		item.getTracker().setProject(getProject());
		trackerDao.create(item.getTracker());
		assertNotNull(item.getTracker().getId());

		trackerItemDao.create(item);
		assertNotNull(item.getId());

		// commit it to trigger changeset fetch
		String baseCommitMessage = "commit to tracker item";
		// The "#<id>" prefix links the commit to the tracker item; the asserts below check that
		// ScmUtils strips it back to the base message and extracts the id, before the commit
		// depends on it.
		String commitMessage = "#" + item.getId() + " " + baseCommitMessage;
		String message = ScmUtils.stripTaskIdsFromMessage(commitMessage);
		assertEquals(baseCommitMessage, message);
		List<Integer> taskIds = new ArrayList<Integer>(2);
		String processedCommitMessage = ScmUtils.extractTaskIdsFromMessage(commitMessage, taskIds);
		assertEquals(message, processedCommitMessage);
		assertFalse(taskIds.isEmpty());
		assertTrue(taskIds.contains(item.getId()));

		// commit the file
		provider.commit(scmRepository, fileSet, true, commitMessage);

		// create project preferences so that repository is sure to be found
		ProjectPreferencesDto preferences = new ProjectPreferencesDto();
		preferences.setProject(getProject());
		ScmRepositoryDto repositoryDto = new ScmRepositoryDto();
		preferences.setRepository(repositoryDto);
		String repositoryURL = "file://";
		if (File.separatorChar == '\\') {
			repositoryURL += "/";
		}
		repositoryURL += repositoryLocation.getAbsolutePath().replace('\\', '/');
		logger.info("repositoryURL <" + repositoryURL + ">");
		repositoryDto.setRepositoryURL(repositoryURL);
		// Storing the repository URL in the project preferences lets
		// scmProjectManager.findScmRepository locate it from the project id in testAccess.
		projectPreferencesDao.create(preferences);

		// we have to initialize it for the subclasses
		getProject().setSyncOptions(provider.getScmType());
		// The sync options are set to the provider's SCM type and persisted, since subclasses rely
		// on the project being initialised this way.
		projectDao.update(getProject());
	}

	@Override
	public void tearDownAfterClass() throws Exception {
		// The superclass is torn down before the checkout and repository directories are removed.
		super.tearDownAfterClass();

		Common.rmdir(topDirectory);
		Common.rmdir(repositoryLocation);
	}

	/**
	 * Get the repository to use for testing
	 * 
	 * @return the repository for testing
	 */
	protected static ScmRepository getRepository() {
		return scmRepository;
	}

	public void testAccess() throws Exception {
		ScmRepository repos = scmProjectManager.findScmRepository(getProject().getId(), true);
		assertNotNull(repos);
		ScmProvider provider = scmManager.getProviderByRepository(repos);
		assertNotNull(provider);
		// test read access
		List list = provider.list(repos, null, false, null);
		assertNotNull(list);
		// A non-empty listing shows that the file committed in setUpBeforeClass can be read back
		// through the repository found from the project.
		assertFalse(list.isEmpty());
	}

	public static void setRepositoryLocation(File repositoryLocation) {
		AbstractScmProjectWithLocalRepositoryTests.repositoryLocation = repositoryLocation;
	}

	public static void setScmRepository(ScmRepository scmRepository) {
		AbstractScmProjectWithLocalRepositoryTests.scmRepository = scmRepository;
	}
}
