/*
 * Runs the generic SCM provider operations (ping, checkout, list and change log) against a remote
 * CVS repository reached over the pserver method. onSetUp asks the provider to build a repository
 * URL from the fixed credentials, host, root directory and module. It then turns that URL into the
 * repository object that every test passes back to the same provider. The ScmManager has to be set
 * through setScmManager before onSetUp runs, because onSetUp calls it at once.
 */
package com.oblavel.codebeamer.scm.provider.cvs.test;

import com.oblavel.codebeamer.scm.ScmChangeSet;
import com.oblavel.codebeamer.scm.ScmDirEntry;
import com.oblavel.codebeamer.scm.ScmFileSet;
import com.oblavel.codebeamer.scm.manager.ScmManager;
import com.oblavel.codebeamer.scm.provider.ScmProvider;
import com.oblavel.codebeamer.scm.provider.ScmRepository;
import com.oblavel.codebeamer.scm.test.AbstractScmProviderTests;
import com.oblavel.codebeamer.test.TestObjectFactory;
import com.oblavel.codebeamer.utils.Common;

import java.io.File;
import java.util.List;

public class CvsScmProviderPserverTests extends AbstractScmProviderTests {

    private ScmManager scmManager;

    private static final String userName = "cvstest";
    private static final String userPassword = "<password>";
    private static final String CVS_DIR = "/home/cvstest/CVS";
    private static final String hostName = "cvs.host.example";
    private static final String module = "source";
    private ScmRepository repository;
    private ScmProvider provider;

    @Override
    public String getProviderType() {
        return "cvs";
    }

    @Override
    protected void onSetUp() throws Exception {
        super.onSetUp();
        provider = scmManager.getProviderByType(getProviderType());
        // makeScmUrl assembles the URL string from the root directory, access method, user,
        // password, host and module. That string is the only input makeScmRepository needs below.
        String repositoryURL = provider.makeScmUrl(CVS_DIR, "pserver", userName, userPassword, hostName, -1, module);

        provider = scmManager.getProviderByType("cvs");
        repository = scmManager.makeScmRepository(repositoryURL);
    }

    public void testPing() throws Exception {
        provider.ping(repository);
    }

    public void testCheckout() throws Exception {
        // createTempFile only reserves a unique path. Deleting the file frees that path, so the
        // checkout can create a directory there, which the isDirectory assertion then checks.
        File checkoutDir = File.createTempFile("cbcvs", "");
        checkoutDir.delete();
        ScmFileSet fileSet = new ScmFileSet(checkoutDir);
        try {
            provider.checkOut(repository, fileSet, true, null, null);
            assertTrue(checkoutDir.isDirectory());
            assertTrue(isProviderControlFileIsAvailable(checkoutDir.listFiles()));
        } finally {
            // Removing the directory in finally also clears the way for the second checkout, which
            // reuses checkoutDir as its base path.
            Common.rmdir(checkoutDir);
        }

        // The second checkout targets a randomly named subdirectory under the same base. Math.abs
        // drops the sign of the random int, so a name reads like src1234 rather than src-1234. The
        // checkout has to create that subdirectory together with its control files.
        String testDir = "src" + Math.abs(TestObjectFactory.nextRandomInt());
        fileSet = new ScmFileSet(checkoutDir, testDir);
        try {
            provider.checkOut(repository, fileSet, true, null, null);
            File targetDir = new File(checkoutDir, testDir);
            assertTrue(targetDir.isDirectory());
            assertTrue(isProviderControlFileIsAvailable(targetDir.listFiles()));
        } finally {
            Common.rmdir(checkoutDir);
        }
    }

    public void testList() throws Exception {
        List<ScmDirEntry> fileList = provider.list(repository, null, true, null);
        assertFalse(fileList.isEmpty());
    }

    public void testChangeLog() throws Exception {
        List<ScmChangeSet> changeLog = provider.getChangeLog(repository, null, true, null, null, null);
        assertFalse(changeLog.isEmpty());

        String germanText = "A commit with German characters: üöäÜÖÄß.";
        boolean foundGermanText = false;
        // Once a match is found, the flag stops further checks, but the loop still visits every
        // change set. The assertion requires at least one commit message containing the umlaut
        // text, so the log must come back with those characters intact.
        for (ScmChangeSet change : changeLog) {
            if (!foundGermanText) {
                foundGermanText = change.getMessage().indexOf("A commit with German characters: üöäÜÖÄß.") != -1;
            }
        }
        assertTrue(foundGermanText);
    }

    public void setScmManager(ScmManager scmManager) {
        this.scmManager = scmManager;
    }
}
