/*
 * Runs the provider against a live repository whose URL, password and project name come from the
 * base class methods getUrl, getPassword and getProject. Most tests follow the same steps: build a
 * repository from the URL, set the password, resolve the provider, check the project out into a
 * fresh temporary directory, run one operation, then call cleanUp and delete the directory. The
 * operations covered are ping, listing, checkout and update, diff, cat, change logs and task
 * queries. Assertions check only coarse properties such as non-empty results, and the details are
 * logged for reading by hand.
 */
package com.oblavel.codebeamer.scm.provider.synergy.test;

import com.oblavel.codebeamer.scm.ScmChangeSet;
import com.oblavel.codebeamer.scm.ScmDirEntry;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.ScmFileSet;
import com.oblavel.codebeamer.scm.ScmTaskEntry;
import com.oblavel.codebeamer.scm.manager.ScmManager;
import com.oblavel.codebeamer.scm.provider.ScmProvider;
import com.oblavel.codebeamer.scm.provider.ScmRepository;
import com.oblavel.codebeamer.utils.Common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Tests ScmSynergyProvider.
 *
 */
public class ScmSynergyProviderTests extends AbstractScmSynergyProviderTests {
	/**
	 * Logs results that the assertions check only loosely, such as diff text and change set
	 * fields.
	 */
	private static final Logger logger = Logger.getLogger(ScmSynergyProviderTests.class);

	/**
	 * One manager singleton shared by every test in the class.
	 */
	private static final ScmManager scmManager = ScmManager.getInstance();

	/**
	 * Used as both user and password so that the first ping in testPing is expected to fail.
	 */
	private static final String NEVER_EVER = "NEVER EVER";

	/**
	 * A ping with bad credentials must throw ScmException, and a ping on a freshly parsed
	 * repository with the real password must then succeed.
	 */
	public void testPing() throws Exception {
		ScmRepository testRepository = scmManager.makeScmRepository(getUrl());

		ScmProvider scmProvider = scmManager.getProviderByRepository(testRepository);

		// These values replace any user or password taken from the URL.
		testRepository.getProviderRepository().setUser(NEVER_EVER);
		testRepository.getProviderRepository().setPassword(NEVER_EVER);

		try {
			logger.warn("Calling ping with wrong data to test!!!");
			scmProvider.ping(testRepository);
			fail();
		}
		catch (ScmException ex) {
			// ok
		}

		// A new repository is built instead of resetting the old one, so the user comes from the
		// URL again and only the password is added.
		testRepository = scmManager.makeScmRepository(getUrl());
		testRepository.getProviderRepository().setPassword(getPassword());
		scmProvider = scmManager.getProviderByRepository(testRepository);

		scmProvider.ping(testRepository);
	}

	public void testProjectList() throws Exception {
		ScmRepository testRepository = scmManager.makeScmRepository(getUrl());

		testRepository.getProviderRepository().setPassword(getPassword());

		ScmProvider scmProvider = scmManager.getProviderByRepository(testRepository);

		// A null file set lists at the top level; the test only requires a non-null result.
		List projects = scmProvider.list(testRepository, null, false, null);

		assertNotNull(projects);
		
		// Collections.sort throws if the elements are not mutually comparable, so this also checks
		// the type of the returned entries.
		Collections.sort(projects);
	}

	/**
	 * "ccm" and "synergy" must resolve to providers reporting the same type, and the "ccm"
	 * provider must report "synergy".
	 */
	public void testProviderByType() throws Exception {
		ScmProvider scmProvider1 = scmManager.getProviderByType("ccm");
		assertEquals("synergy", scmProvider1.getScmType());

		ScmProvider scmProvider2 = scmManager.getProviderByType("synergy");

		assertEquals(scmProvider1.getScmType(), scmProvider2.getScmType());
	}

	public void testCheckoutAndUpdate() throws Exception {
		ScmRepository testRepository = scmManager.makeScmRepository(getUrl());

		testRepository.getProviderRepository().setPassword(getPassword());

		// createTempFile then delete gives a unique path with nothing at it; the checkout creates
		// the directory, which is then listed.
		File topDirectory = File.createTempFile("cbsynchk", "");
		topDirectory.delete();

		String projectName =getProject();
		
		ScmFileSet fileSet = new ScmFileSet(topDirectory, projectName);

		ScmProvider scmProvider = scmManager.getProviderByRepository(testRepository);

		// first checkout
		scmProvider.checkOut(testRepository, fileSet, true, null, null);

		// The first entry under the top directory is taken as the checked-out project directory.
		File firstDir = topDirectory.listFiles()[0];
		assertTrue(firstDir.isDirectory());

		final String delimiter = "~";
		// Only the text before the first '~' is compared; for example a project "a~1" and a
		// directory "a~2" both reduce to "a".
		assertEquals(StringUtils.substringBefore(projectName, delimiter), StringUtils.substringBefore(firstDir.getName(), delimiter));

		// do update now
		scmProvider.update(testRepository, fileSet, true, null, null);

		scmProvider.cleanUp(testRepository, topDirectory);
		Common.rmdir(topDirectory);
	}

	/**
	 * Diffs revision "1" against itself for one file, first as plain text and then as HTML.
	 */
	public void testDiff() throws Exception {
		ScmRepository testRepository = scmManager.makeScmRepository(getUrl());

		testRepository.getProviderRepository().setPassword(getPassword());

		File topDirectory = File.createTempFile("cbsynchk", "");
		topDirectory.delete();

		String projectName = getProject();

		ScmFileSet fileSet = new ScmFileSet(topDirectory, projectName);

		ScmProvider scmProvider = scmManager.getProviderByRepository(testRepository);

		// first checkout
		scmProvider.checkOut(testRepository, fileSet, true, null, null);

		try {
			// After the checkout, the provider repository reports the working area that the files
			// are searched in.
			File workingArea = testRepository.getProviderRepository().getWorkingArea();
	
			// Goes down two levels through the first entry at each level, then takes the first
			// regular file in that directory.
			File dir = workingArea.listFiles()[0];
	
			dir = dir.listFiles()[0];
	
			File file = null;
	
			File[] files = dir.listFiles();
	
			for (int i=0; i<files.length; ++i) {
				file = files[i];
	
				if (file.isFile()) {
					break;
				}
			}
	
			// The path is relative to the top directory: the parent directory's name plus the file
			// name, for example "src/A.java".
			ScmFileSet catfileSet = new ScmFileSet(topDirectory, file.getParentFile().getName() + '/' + file.getName());
	
			// non html
			ByteArrayOutputStream output = new ByteArrayOutputStream();
	
			// The same revision on both sides must report "No differences"; the last argument
			// false selects plain output.
			scmProvider.diff(testRepository, catfileSet, "1", "1", output, false);
	
			String diffResult = output.toString();
	
			assertTrue(diffResult.length() > 0);
	
			logger.info("Diff (no html) <" + diffResult + ">");
	
			assertTrue(diffResult.indexOf("No differences") != -1);
			// A leading '<' is what tells the two formats apart: plain output must not start with
			// it and HTML output must.
			assertFalse(diffResult.startsWith("<"));
	
			// html
			output = new ByteArrayOutputStream();
	
			scmProvider.diff(testRepository, catfileSet, "1", "1", output, true);
	
			diffResult = output.toString();
	
			logger.info("Diff (html) <" + diffResult + ">");
	
			assertTrue(diffResult.startsWith("<"));
		}
		finally {
			scmProvider.cleanUp(testRepository, topDirectory);
			Common.rmdir(topDirectory);
		}
	}

	/**
	 * The same file selection as testDiff; cat of revision "1" must write at least one byte.
	 */
	public void testCat() throws Exception {
		ScmRepository testRepository = scmManager.makeScmRepository(getUrl());

		testRepository.getProviderRepository().setPassword(getPassword());

		File topDirectory = File.createTempFile("cbsynchk", "");
		topDirectory.delete();

		String projectName = getProject();

		ScmFileSet fileSet = new ScmFileSet(topDirectory, projectName);

		ScmProvider scmProvider = scmManager.getProviderByRepository(testRepository);

		// first checkout
		scmProvider.checkOut(testRepository, fileSet, true, null, null);

		try {
			File workingArea = testRepository.getProviderRepository().getWorkingArea();
	
			File dir = workingArea.listFiles()[0];
	
			dir = dir.listFiles()[0];
	
			File file = null;
	
			File[] files = dir.listFiles();
	
			for (int i=0; i<files.length; ++i) {
				file = files[i];
	
				if (file.isFile()) {
					break;
				}
			}
	
			ScmFileSet catfileSet = new ScmFileSet(topDirectory, file.getParentFile().getName() + '/' + file.getName());
	
			ByteArrayOutputStream output = new ByteArrayOutputStream();
	
			scmProvider.cat(testRepository, catfileSet, "1", output);
	
			assertTrue(output.size() > 0);
	
			logger.info("Found <" + output + ">");
		}
		finally {
			scmProvider.cleanUp(testRepository, topDirectory);
			Common.rmdir(topDirectory);
		}
	}

	public void testProjectChangelog() throws Exception {
		ScmRepository testRepository = scmManager.makeScmRepository(getUrl());

		testRepository.getProviderRepository().setPassword(getPassword());

		File topDirectory = File.createTempFile("cbsynchk", "");
		topDirectory.delete();

		String projectName = getProject();

		ScmFileSet fileSet = new ScmFileSet(topDirectory, projectName);

		ScmProvider scmProvider = scmManager.getProviderByRepository(testRepository);

		// first checkout
		scmProvider.checkOut(testRepository, fileSet, true, null, null);

		try {
			// A null file set asks for the change log of the whole project; it must hold at least
			// one change set.
			List<ScmChangeSet> entries = scmProvider.getChangeLog(testRepository, null, true, null, null, null);
	
			assertFalse(entries.isEmpty());
	
			for (ScmChangeSet scmChangeSet : entries) {
				logger.info("Task id <" + scmChangeSet.getScmTask() + "> author <" + scmChangeSet.getAuthor() + "> message <" + scmChangeSet.getMessage() + "> date: " + scmChangeSet.getDate() + " files: " + scmChangeSet.getChangedFiles().size());
			}
		}
		finally {
			scmProvider.cleanUp(testRepository, topDirectory);
			Common.rmdir(topDirectory);
		}
	}

	public void testFileChangelog() throws Exception {
		ScmRepository testRepository = scmManager.makeScmRepository(getUrl());

		testRepository.getProviderRepository().setPassword(getPassword());

		File topDirectory = File.createTempFile("cbsynchk", "");
		topDirectory.delete();

		String projectName = getProject();

		ScmFileSet fileSet = new ScmFileSet(topDirectory, projectName);

		ScmProvider scmProvider = scmManager.getProviderByRepository(testRepository);

		// first checkout
		scmProvider.checkOut(testRepository, fileSet, true, null, null);

		try {
			// A file set with only the top directory and no path; every change set returned must
			// list at least one changed file.
			ScmFileSet fileChangeLogfileSet = new ScmFileSet(topDirectory);
	
			List<ScmChangeSet> entries = scmProvider.getChangeLog(testRepository, fileChangeLogfileSet, true, null, null, null);
	
			assertFalse(entries.isEmpty());
	
			for (ScmChangeSet scmChangeSet : entries) {
				logger.info("Task id <" + scmChangeSet.getScmTask() + "> author <" + scmChangeSet.getAuthor() + "> message <" + scmChangeSet.getMessage() + "> date: " + scmChangeSet.getDate() + " files: " + scmChangeSet.getChangedFiles().size());
				assertFalse(scmChangeSet.getChangedFiles().isEmpty());
			}
		}
		finally {
			scmProvider.cleanUp(testRepository, topDirectory);
			Common.rmdir(topDirectory);
		}
	}

	/**
	 * Lists the top directory, then lists the first directory entry found, which must also be
	 * non-empty.
	 */
	public void testList() throws Exception {
		ScmRepository testRepository = scmManager.makeScmRepository(getUrl());

		testRepository.getProviderRepository().setPassword(getPassword());

		File topDirectory = File.createTempFile("cbsynchk", "");
		topDirectory.delete();

		String projectName = getProject();

		ScmFileSet fileSet = new ScmFileSet(topDirectory, projectName);

		ScmProvider scmProvider = scmManager.getProviderByRepository(testRepository);

		// first checkout
		scmProvider.checkOut(testRepository, fileSet, true, null, null);

		try {
			ScmFileSet listFileSet = new ScmFileSet(topDirectory);
	
			List<ScmDirEntry> entries = scmProvider.list(testRepository, listFileSet, false, null);
	
			assertFalse(entries.isEmpty());
	
			for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
				ScmDirEntry entry = (ScmDirEntry)iterator.next();
				
				if (entry.isDirectory()) {
					// Test listing of a sub directory too!!!
					ScmFileSet dirListFileSet = new ScmFileSet(topDirectory, entry.getName());
	
					// Reassigning entries does not change the iterator, which still walks the
					// first list; the break stops after the first subdirectory.
					entries = scmProvider.list(testRepository, dirListFileSet, false, null);
					
					assertFalse(entries.isEmpty());
					
					break;
				}
			}
		}
		finally {
			scmProvider.cleanUp(testRepository, topDirectory);
			Common.rmdir(topDirectory);
		}
	}

	public void testTasks() throws Exception {
		ScmRepository testRepository = scmManager.makeScmRepository(getUrl());

		testRepository.getProviderRepository().setPassword(getPassword());

		ScmProvider scmProvider = scmManager.getProviderByRepository(testRepository);

		// Tasks are queried by the names "all_tasks", "all_completed" and "user_defined", with no
		// ids, and each query must return at least one task.
		List<ScmTaskEntry> allTasks = scmProvider.tasks(testRepository, "all_tasks", null);

		for (ScmTaskEntry scmTaskEntry : allTasks) {
			logger.info("id: <" + scmTaskEntry.getId() + "> synopsis: <" + scmTaskEntry.getSynopsis() + ">");
		}

		assertFalse(allTasks.isEmpty());

		List<ScmTaskEntry> allCompletedTasks = scmProvider.tasks(testRepository, "all_completed", null);

		assertFalse(allCompletedTasks.isEmpty());

		List<ScmTaskEntry> userDefined = scmProvider.tasks(testRepository, "user_defined", null);

		assertFalse(userDefined.isEmpty());
	}

	public void taskTasksDetails() throws Exception {
		ScmRepository testRepository = scmManager.makeScmRepository(getUrl());

		testRepository.getProviderRepository().setPassword(getPassword());

		ScmProvider scmProvider = scmManager.getProviderByRepository(testRepository);

		// One array element holding the ids as a single comma-separated string.
		String[] ids = { "1,24,25,26" };

		// Queries by id with a null query name.
		List<ScmTaskEntry> tasks = scmProvider.tasks(testRepository, null, ids);

		assertFalse(tasks.isEmpty());

		for (ScmTaskEntry scmTaskEntry : tasks) {
			logger.info("id: <" + scmTaskEntry.getId() + "> synopsis: <" + scmTaskEntry.getSynopsis() + ">");
		}
	}
}
