/*
 * Integration tests against a live Subversion repository described by the svnbase.properties
 * resource, loaded relative to this class's package. setUpBeforeClass reads the url, root url,
 * user name and password, validates the url and builds one static repository with those
 * credentials. The list, checkout and change-log tests all go through that repository. The
 * ScmManager comes in through setScmManager and is already used inside setUpBeforeClass, so it
 * must be injected before that method runs. The checkout test works in a temporary directory that
 * it always deletes afterwards.
 */
package com.oblavel.codebeamer.scm.test;

import com.oblavel.codebeamer.scm.ScmChangeSet;
import com.oblavel.codebeamer.scm.ScmDirEntry;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.ScmFileSet;
import com.oblavel.codebeamer.scm.ScmLockEntry;
import com.oblavel.codebeamer.scm.handler.ScmChangeLogHandler;
import com.oblavel.codebeamer.scm.manager.ScmManager;
import com.oblavel.codebeamer.scm.provider.ScmProvider;
import com.oblavel.codebeamer.scm.provider.ScmRepository;
import com.oblavel.codebeamer.utils.Common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SvnBaseTests extends AbstractScmProviderTests {

    private static final Logger logger = Logger.getLogger(SvnBaseTests.class);
    /**
     * Bogus credentials given to testPing, which the server must refuse.
     */
    private static final String NEVER_EVER = "NEVER EVER";


    /**
     * The connection settings are static so the values loaded once in setUpBeforeClass are seen by
     * every test.
     */
    private static String svnUrl;
    private static String svnRootUrl;
    private static String SVN_USER;
    private static String SVN_PASSWORD;

    private ScmManager scmManager;
    /**
     * Shared by all tests; built with credentials in setUpBeforeClass.
     */
    private static ScmRepository repository = null;

	@Override
	public String getProviderType() {
		return "svn";
	}
	
	@Override
	protected void setUpBeforeClass() throws Exception {
		super.setUpBeforeClass();
		
		final String fileName = "svnbase.properties";
		InputStream is = getClass().getResourceAsStream(fileName);
		// Fails early with the resource name if the properties file is not next to this class.
		assertNotNull("Resource stream (" + fileName+ ") not found", is);
		Properties properties = new Properties();
		try {
			properties.load(is);
		} finally {
			is.close();
		}
		
        svnUrl = properties.getProperty("url");
        svnRootUrl = properties.getProperty("rooturl");
        // A blank or missing user name becomes null, and the password is read only when a user is
        // set, so anonymous access leaves both null.
        SVN_USER = StringUtils.trimToNull(properties.getProperty("username"));
        if (SVN_USER != null) {
            SVN_PASSWORD = properties.getProperty("password");
        }
        // Logs only the password length, or -1 when no password was read.
        logger.info("URL <" + svnUrl + "> username <" + SVN_USER + "> password length: " + (SVN_PASSWORD == null ? -1 : SVN_PASSWORD.length()));

		scmManager.validateScmRepository(svnUrl);
		repository = scmManager.makeScmRepository(svnUrl);
		// need to add password information again
		repository.getProviderRepository().setUser(SVN_USER);
		repository.getProviderRepository().setPassword(SVN_PASSWORD);
	}

    /**
     * Perform a ping test
     */
    public void testPing() throws Exception {

		// A separate repository object, so overwriting its credentials below does not touch the
		// shared one.
		ScmRepository testRepository = scmManager.makeScmRepository(svnUrl);

		ScmProvider scmProvider = scmManager.getProviderByRepository(testRepository);

		// test an invalid repository
		if (SVN_USER != null) {
			testRepository.getProviderRepository().setUser(NEVER_EVER);
			testRepository.getProviderRepository().setPassword(NEVER_EVER);
			try {
				scmProvider.ping(testRepository);
				fail();
			} catch (ScmException ex) {
				// fine
			}
		}

		// The root url with the real credentials must ping without an exception.
		ScmRepository rootRepository = scmManager.makeScmRepository(svnRootUrl);
		rootRepository.getProviderRepository().setUser(SVN_USER);
		rootRepository.getProviderRepository().setPassword(SVN_PASSWORD);
		scmProvider = scmManager.getProviderByRepository(rootRepository);
		scmProvider.ping(rootRepository); // OK
    }

	
    /**
     * Execute test for the list() method
     */
    public void testList() throws Exception {

    	// A null file set lists the repository url itself; the second call lists relative to
    	// "trunk".
    	List list = execListTest(null);
    	assertFalse(list.isEmpty());
	
        File trunk = new File("trunk");
        ScmFileSet fileSet= new ScmFileSet(trunk);
        list = execListTest(fileSet);
        assertFalse(list.isEmpty());
    }

    /**
     * Lists one level (non-recursive) and asserts that each visited entry has a name, author and
     * date. The loop stops after three non-directory entries have been fetched with cat and shown
     * to be non-empty. For example, with entries dir, file, file, dir, file, file, the fifth entry
     * is the last one checked, and the sixth is never visited.
     */
    private List execListTest(ScmFileSet fileSet) throws Exception {
    	ScmProvider scmProvider = scmManager.getProviderByRepository(repository);
    	List<ScmDirEntry> list = scmProvider.list(repository, fileSet, false, null);
    	assertNotNull(list);
    	int catOnlyFiles = 3;
    	for (Iterator<ScmDirEntry> iterator = list.iterator(); iterator.hasNext() && catOnlyFiles > 0; ) {
            ScmDirEntry entry = iterator.next();
            ScmLockEntry lock = entry.getLock();
            logger.info("Found " + entry.getName() + "; comment: " + entry.getCommitMessage() + "; date: " + entry.getDate() + " lock: " + ((lock == null) ? "" : lock.getAuthor()));
    		assertNotNull(entry.getName());
    		assertNotNull(entry.getAuthor());
    		assertNotNull(entry.getDate());
    		if (! entry.isDirectory()) {
                --catOnlyFiles;
        		ByteArrayOutputStream dst = new ByteArrayOutputStream();
        		// The cat path is the entry's relative path on top of "." when no file set was
        		// given, otherwise on top of the file set's base path.
        		File baseDir = fileSet == null ? new File(".") : fileSet.getBasePath();
        		scmProvider.cat(repository, new ScmFileSet(baseDir, entry.getRelativePath()), null, dst);
                assertTrue(dst.size() > 0);
            }
    	}
    	return list;
    }
    
    public void testCheckout() throws Exception {
        // Creates and then deletes a temp file only to get a unique, unused path for the checkout
        // to create.
        File target = File.createTempFile("test", ".dir");
        target.delete();
        assertFalse(target.exists());

        try {
            execCheckOutTest(target);

            assertTrue(target.exists());
            File[] files = target.listFiles();
            assertTrue(files.length != 0);
            logger.info("Found " + files.length + " entries in target directory: " + target.getName());
            for (int ii = 0; ii < files.length; ii++) {
                File file = files[ii];
                logger.info("Checked out <" + file.getPath() + "> directory: " + file.isDirectory());
            }
        } finally {
            // Runs even when the checkout fails, so no working copy is left behind.
            Common.rmdir(target);
            assertFalse(target.exists());
        }
    }

    private void execCheckOutTest(File target) throws Exception {
        ScmProvider scmProvider = scmManager.getProviderByRepository(repository);
        ScmFileSet fileSet = new ScmFileSet(target);
        scmProvider.checkOut(repository, fileSet, false, null, null);
        assertTrue(target.isDirectory());
        // The new directory must hold the provider's control file, as judged by the inherited
        // helper.
        assertTrue(isProviderControlFileIsAvailable(target.listFiles()));

        // Also runs update on the freshly checked-out copy, so it exercises update as well.
        scmProvider.update(repository, fileSet, true, null, null);
    }

    
    /**
     * Test the getChangeLog method
     * @throws Exception
     */
    public void testChangeLog() throws Exception {
    	execChangeLogTest(null);

        File target = new File("trunk");
        ScmFileSet fileSet = new ScmFileSet(target);
        execChangeLogTest(fileSet);
    }

    private void execChangeLogTest(ScmFileSet fileSet) throws Exception {
        ScmProvider scmProvider = scmManager.getProviderByRepository(repository);
		// First form: the whole change log is returned at once as a list.
		List<ScmChangeSet> list = scmProvider.getChangeLog(repository, fileSet, true, null, null, null);
        logger.info(list.size() + " change-log entries");
        for (ScmChangeSet changeSet : list) {
            logger.info("change - " + changeSet.getAuthor() + "; " + changeSet.getDate() + ";" + changeSet.getRevision() + ";" + changeSet.getMessage());
        }
        
        // Now check the incremental ChangeLog handler
        final List<ScmChangeSet> changeLogResults = new ArrayList<ScmChangeSet>();
        ScmChangeLogHandler handler = new ScmChangeLogHandler() {

			public void finished() {
				// do nothing

			}

			public void handleLogEntry(ScmChangeSet logEntry) {
				changeLogResults.add(logEntry);
			}
			
		};
		// Same arguments, but entries are streamed to the handler; both forms must report the same
		// number of change sets.
		scmProvider.getChangeLog(repository, fileSet, true, null, null, null, handler);
		assertEquals(list.size(), changeLogResults.size());
    }
    
	/**
	 * Injection point for the manager; setUpBeforeClass and every test use it.
	 */
	public void setScmManager(ScmManager scmManager) {
		this.scmManager = scmManager;
	}
}
