/*
 * Provider-neutral SCM tests run against the local repository that the superclass creates and
 * fills. They check out and list it, read its change log both as a list and through a callback
 * handler, load a dump file into it, and relocate a working copy to a second, empty repository.
 * Each test works in temporary paths that a finally block removes. Subclasses supply the provider
 * and may override the dump file name or stream and the checks run after a dump is checked out.
 * The dump test returns early when the provider cannot import dumps, and the relocate test returns
 * early for any type other than svn.
 */
package com.oblavel.codebeamer.scm.test;

import com.oblavel.codebeamer.scm.ScmChangeFile;
import com.oblavel.codebeamer.scm.ScmChangeSet;
import com.oblavel.codebeamer.scm.ScmDirEntry;
import com.oblavel.codebeamer.scm.ScmFileSet;
import com.oblavel.codebeamer.scm.ScmUtils;
import com.oblavel.codebeamer.scm.handler.ScmChangeLogHandler;
import com.oblavel.codebeamer.scm.manager.ScmManager;
import com.oblavel.codebeamer.scm.provider.ScmProvider;
import com.oblavel.codebeamer.scm.provider.ScmRepository;
import com.oblavel.codebeamer.scm.provider.svn.SvnJavaScmProvider;
import com.oblavel.codebeamer.test.TestObjectFactory;
import com.oblavel.codebeamer.utils.Common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public abstract class AbstractScmLoadImportRelocateTests extends AbstractScmLocalRepositoryTests {

	/**
	 * Messages are logged under the provider class's category, not under this test class's.
	 */
	private static final Logger logger = Logger.getLogger(SvnJavaScmProvider.class);

	/**
	 * Check out a newly created repository (See AbstractScmLocalRepositoryTests.onSetUp()) and
	 * check if we have any files.
	 *
	 * @throws Exception
	 */
	public void testImport() throws Exception {
		ScmProvider provider = getProvider();
		File checkoutDir = null;
		try {
			// check out that new dir and see if it really checked out something
			checkoutDir = TestObjectFactory.createTestFile("cbcheckout", "");
			// Deleting the created file frees its path, so the checkout can create a directory
			// there, as the next assertion requires.
			checkoutDir.delete();

			ScmFileSet fileSet = new ScmFileSet(checkoutDir);
			provider.checkOut(getRepository(), fileSet, true, null, null);
			assertTrue(checkoutDir.isDirectory());
			assertTrue(isProviderControlFileIsAvailable(checkoutDir.listFiles()));

			// list recursively, then non-recursively in the first directory found
			List<ScmDirEntry> list = getProvider().list(getRepository(), new ScmFileSet(checkoutDir), true, null);
			assertFalse(list.isEmpty());
			// Keeps the first directory in list order; the non-recursive listing and the
			// change-log check below both use that path.
			String dirName = null;
			for (Iterator<ScmDirEntry> it = list.iterator(); it.hasNext(); ) {
				ScmDirEntry dirEntry = (ScmDirEntry) it.next();
				logger.info("Recursive list file <" + dirEntry.getRelativePath() + "> directory: " + dirEntry.isDirectory());
				if (dirEntry.isDirectory() && dirName == null)
					dirName = dirEntry.getRelativePath();
			}

			// This lists the repository itself, not the working copy, so a checkout that copied
			// files but listed nothing would still fail here.
			checkListResults(checkoutDir);

			ScmFileSet fileSet2 = new ScmFileSet(checkoutDir, dirName);
			list = getProvider().list(getRepository(), fileSet2, false, null);
			assertFalse(list.isEmpty());
			for (Iterator<ScmDirEntry> it = list.iterator(); it.hasNext(); ) {
				ScmDirEntry dirEntry = (ScmDirEntry)it.next();
				logger.info("Simple list file <" + dirEntry.getRelativePath() + "> directory: " + dirEntry.isDirectory());
				// A non-recursive listing of dirName may only return entries inside it; for
				// example, with dirName subdir1, an entry subdir1/changelog1.txt passes.
				assertTrue(dirEntry.getRelativePath().startsWith(dirName));
			}

			// Updating a fresh checkout must succeed even when there is nothing new to fetch.
			provider.update(getRepository(), new ScmFileSet(checkoutDir), true, null, null);

			changeLogTest(checkoutDir, dirName);
		}
		finally {
			Common.rmdir(checkoutDir);
		}
	}

	/**
	 * Reads the change log of one directory twice, first as a returned list and then through a
	 * handler, and requires both forms to yield the same number of entries.
	 */
	private void changeLogTest(File checkoutDir, String dirName) throws Exception {
		ScmProvider provider = getProvider();
		ScmFileSet fileSet = new ScmFileSet(checkoutDir, dirName);
		List<ScmChangeSet> list = provider.getChangeLog(getRepository(), fileSet, true, null, null, null);
		assertFalse(list.isEmpty());
		logger.info(list.size() + " change-log entries");
		for (Iterator<ScmChangeSet> it = list.iterator(); it.hasNext(); ) {
			ScmChangeSet s = it.next();
			logger.info("change - " + s.getAuthor() + "; " + s.getDate() + ";" + s.getRevision() + ";" + s.getMessage());
			if (s != null && s.getChangedFiles() != null) {
				for (Iterator<ScmChangeFile> fit = s.getChangedFiles().iterator(); fit.hasNext(); ) {
					ScmChangeFile cf = (ScmChangeFile)fit.next();
					logger.info("change - file: " + cf.getPath());
					// Each changed file's old revision must compare lower than its new one,
					// meaning compareRevisionStrings must return a negative value.
					assertTrue(ScmUtils.compareRevisionStrings(cf.getOldRevision(), cf.getNewRevision()) < 0);
				}
			}
		}

		final List changeLogResults = new ArrayList();
		// This handler only collects entries; finished() needs no work because the count is
		// checked after the call.
		ScmChangeLogHandler handler = new ScmChangeLogHandler() {
			public void finished() {
			}

			public void handleLogEntry(ScmChangeSet s) {
				changeLogResults.add(s);
			}
		};
		provider.getChangeLog(getRepository(), fileSet, true, null, null, null, handler);
		assertEquals(list.size(), changeLogResults.size());
	}

	protected String getDumpFileName() {
		return "svn.dmp";
	}

	/**
	 * Class.getResource is called on the runtime subclass, so a relative name such as svn.dmp
	 * resolves against that subclass's package.
	 */
	protected InputStream getDumpFileStream() throws IOException {
		String dumpFileName = getDumpFileName();
		assertTrue(StringUtils.isNotBlank(dumpFileName));

		URL url = getClass().getResource(dumpFileName);
		assertNotNull("Didn't find dumpfile: " + dumpFileName, url);
		logger.info("Opening dump file from URL: " + url);
		InputStream is = url.openStream();
		assertNotNull("Couldn't open dumpfile: " + dumpFileName + " URL: " + url, is);
		return is;
	}

	/**
	 * Load a dump file into a proper repository and scan the change log
	 */
	public void testLoadDump() throws Exception {
		ScmProvider provider = getProvider();
		if (!provider.canImportDump()) {
			// not supported
			return;
		}

		File file = null;
		// A temp file is created only to reserve a unique name; it is deleted so the checkout can
		// create a directory at that path.
		File checkoutDir = File.createTempFile("checkoutdir", "");
		checkoutDir.delete();

		try {
			file = File.createTempFile("dump", ".dmp");
			// This is a backup for the explicit delete in the finally block, in case the JVM exits
			// first.
			file.deleteOnExit();
			InputStream is = getDumpFileStream();
			// The resource is copied to a real file because importDump takes a File, not a stream.
			Common.copyStream(is, new FileOutputStream(file));

			// The dump is loaded into the repository that set-up already created and filled, not
			// into a new one.
			provider.importDump(getRepositoryLocation(), file);
			ScmFileSet fileSet = new ScmFileSet(checkoutDir);

			provider.checkOut(getRepository(), fileSet, true, null, null);
			assertTrue(checkoutDir.isDirectory());
			assertTrue(isProviderControlFileIsAvailable(checkoutDir.listFiles()));

			checkListResults(checkoutDir);
			checkFilesCheckedOutFromDump(checkoutDir);
		}
		finally {
			if (file != null)
				file.delete();
			Common.rmdir(checkoutDir);
		}
	}

	/**
	 * Hook that does nothing by default; subclasses override it to check the files a specific dump
	 * should produce.
	 */
	protected void checkFilesCheckedOutFromDump(File checkoutDir) throws Exception {
	}

	/**
	 * Lists the whole repository recursively with no file set, requires each entry to have a
	 * non-blank name and each file to have a date, then lists one directory non-recursively and
	 * requires that listing to be non-empty.
	 */
	private void checkListResults(File checkoutDir) throws Exception {
		ScmProvider provider = getProvider();
		List<ScmDirEntry> list = provider.list(getRepository(), null, true, null);
		assertFalse(list.isEmpty());
		logger.info("Found " + list.size() + " list entries");

		String dirName = null;
		for (Iterator<ScmDirEntry> it = list.iterator(); it.hasNext(); ) {
			ScmDirEntry entry = (ScmDirEntry)it.next();
			// The first file with a slash in its path gives the directory to list; for example,
			// subdir1/changelog1.txt gives subdir1. If no file has a slash, the second listing is
			// skipped.
			if (dirName == null && !entry.isDirectory() && entry.getRelativePath().indexOf('/') != -1) {
				dirName = StringUtils.substringBeforeLast(entry.getRelativePath(), "/");
			}
			assertTrue(StringUtils.isNotBlank(entry.getName()));
			assertTrue(entry.getDate() != null || entry.isDirectory());
		}

		if (dirName != null) {
			list = provider.list(getRepository(), new ScmFileSet(checkoutDir, dirName), false, null);
			assertFalse(list.isEmpty());
			logger.info("Found " + list.size() + " list entries");
		}

	}

	/**
	 * Create new empty repos, check out from original repos and then relocate
	 * the checked out version to the created repos
	 *
	 * @throws Exception
	 */
	public void testRelocate() throws Exception {
		ScmProvider provider = getProvider();
		if (!provider.getScmType().equals("svn"))
			return;

		File checkoutDir = null;
		File repositoryLocation2 = null;
		try {
			// check out that new dir and see if it really checked out something
			checkoutDir = File.createTempFile("cbcheckout", "");
			checkoutDir.delete();
			ScmFileSet fileSet = new ScmFileSet(checkoutDir);
			provider.checkOut(getRepository(), fileSet, true, null, null);
			assertTrue(checkoutDir.isDirectory());
			assertTrue(isProviderControlFileIsAvailable(checkoutDir.listFiles()));

			// create empty repository
			ScmProvider provider2 = ScmManager.getInstance().getProviderByType(provider.getScmType());
			repositoryLocation2 = File.createTempFile("cbrepos", "");
			repositoryLocation2.delete();

			ScmRepository repos2 = provider2.createLocalRepository(repositoryLocation2);
			assertNotNull(repos2);
			assertTrue(repositoryLocation2.isDirectory());

			String newURL = "file://" + (File.separatorChar == '\\' ? "/" : "") +
				 repositoryLocation2.getAbsolutePath().replace('\\', '/');
			// No state is asserted after relocating; the test fails only if relocate throws.
			provider.relocate(repos2, fileSet, true, newURL);
		}
		finally {
			Common.rmdir(checkoutDir);
			Common.rmdir(repositoryLocation2);
		}
	}
}
