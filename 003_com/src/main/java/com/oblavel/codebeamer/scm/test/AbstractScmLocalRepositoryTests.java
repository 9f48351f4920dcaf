/*
 * Gives each SCM test a fresh local repository. Set-up gets the provider for the subclass's type
 * from the injected manager, creates an empty repository at a temporary path, imports a small tree
 * of files filled with random text, and pings the repository. Tear-down deletes the repository
 * directory. The getters return null until onSetUp has run.
 */
package com.oblavel.codebeamer.scm.test;

import com.oblavel.codebeamer.scm.ScmFileSet;
import com.oblavel.codebeamer.scm.manager.ScmManager;
import com.oblavel.codebeamer.scm.provider.ScmProvider;
import com.oblavel.codebeamer.scm.provider.ScmRepository;
import com.oblavel.codebeamer.test.TestObjectFactory;
import com.oblavel.codebeamer.utils.Common;

import java.io.File;

/**
 * SCM-Provider tests
 */
public abstract class AbstractScmLocalRepositoryTests extends AbstractScmProviderTests {
	private File repositoryLocation;
	private ScmProvider provider;
	private ScmRepository repository;
	/**
	 * Must be injected through setScmManager before onSetUp runs, because set-up calls it without
	 * a null check.
	 */
	private ScmManager scmManager;

	@Override
	protected void onTearDown() throws Exception {
		super.onTearDown();

		// The repository directory is removed after the superclass tear-down, so it lasts through
		// any cleanup the superclass does.
		Common.rmdir(repositoryLocation);
	}

	@Override
	protected void onSetUp() throws Exception {
		super.onSetUp();

		this.provider = this.scmManager.getProviderByType(getProviderType());

		// reserve a temporary location for the repository
		repositoryLocation = File.createTempFile("cbscmrepos", "");
		// The temp file only reserves a unique path; it is deleted so createLocalRepository can
		// create a directory there, as the assertion below checks.
		repositoryLocation.delete();

		// create empty repository
		repository = provider.createLocalRepository(repositoryLocation);
		assertTrue(repositoryLocation.isDirectory());

		// create directory structure to import
		File importDir = null;
		try {
			importDir = TestObjectFactory.createTestFile("import", "");
			importDir.delete();

			importDir.mkdirs();
			assertTrue(importDir.isDirectory());

			// files and dirs directly in the import root
			TestObjectFactory.createFile("readme.txt", TestObjectFactory.getRandomString(), importDir);
			// createFile writes a file, so the code deletes it and makes a directory of the same
			// name.
			File subdir1 = TestObjectFactory.createFile("subdir1", TestObjectFactory.getRandomString(), importDir);
			subdir1.delete();
			subdir1.mkdir();
			assertTrue(subdir1.isDirectory());

			File changeLogFile = TestObjectFactory.createFile("changelog1.txt", TestObjectFactory.getRandomString(), subdir1);
			assertTrue(changeLogFile.isFile());

			File subdir1_1 = TestObjectFactory.createFile("subdir1_1", TestObjectFactory.getRandomString(), subdir1);
			subdir1_1.delete();
			subdir1_1.mkdir();
			assertTrue(subdir1_1.isDirectory());

			File changeLogFile_1_1 = TestObjectFactory.createFile("changelog1_1.txt", TestObjectFactory.getRandomString(), subdir1_1);
			assertTrue(changeLogFile_1_1.isFile());

			File subdir2 = TestObjectFactory.createFile("subdir2", TestObjectFactory.getRandomString(), importDir);
			subdir2.delete();
			subdir2.mkdir();
			assertTrue(subdir2.isDirectory());

			File changeLogFile2 = TestObjectFactory.createFile("changelog2.txt", TestObjectFactory.getRandomString(), subdir2);
			assertTrue(changeLogFile2.isFile());

			// The nested directory is also named subdir2, so the tree has subdir2 inside subdir2.
			File subdir2_2 = TestObjectFactory.createFile("subdir2", TestObjectFactory.getRandomString(), subdir2);
			subdir2_2.delete();
			subdir2_2.mkdir();
			assertTrue(subdir2_2.isDirectory());

			File changeLogFile2_2 = TestObjectFactory.createFile("changelog2_2.txt", TestObjectFactory.getRandomString(), subdir2_2);
			assertTrue(changeLogFile2_2.isFile());

			// Everything is committed in one import with the message "import test": readme.txt at
			// the root, and two directories that each hold one file plus a nested directory with
			// one more file.
			provider.importFile(repository, new ScmFileSet(importDir), true, "import test", false);
		}
		finally {
			// Only the local import tree is removed, whether or not the import succeeded; the
			// repository keeps what was imported.
			Common.rmdir(importDir);
		}

		// make sure that SCM connection is working
		provider.ping(repository);
	}

	public ScmProvider getProvider() {
		return provider;
	}

	public ScmRepository getRepository() {
		return repository;
	}

	public File getRepositoryLocation() {
		return repositoryLocation;
	}

	public void setScmManager(ScmManager scmManager) {
		this.scmManager = scmManager;
	}
}
