package com.oblavel.codebeamer.scm.provider.git.test;

import com.oblavel.codebeamer.scm.ScmChangeFile;
import com.oblavel.codebeamer.scm.ScmChangeSet;
import com.oblavel.codebeamer.scm.ScmDirEntry;
import com.oblavel.codebeamer.scm.ScmFileSet;
import com.oblavel.codebeamer.scm.manager.ScmManager;
import com.oblavel.codebeamer.scm.provider.ScmProvider;
import com.oblavel.codebeamer.scm.provider.ScmRepository;
import com.oblavel.codebeamer.test.AbstractCodeBeamerTests;
import com.oblavel.codebeamer.utils.Common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;

public class GitScmProviderTests extends AbstractCodeBeamerTests {

    /** The Git provider instance */
    public ScmProvider provider;

    /** The Git repository to use for testing */
    public ScmRepository repository;

    /** Path where the Git repository is located */
    private String localRepositoryPath = "git_local";

    /** Path to the Git test repository */
    public String localPath = "gittest";

    /** Checkout the git repository to this directory. */
    public File checkOutDir = null;
    
    /**
     * Injected through setScmManager; onSetUp calls it first, so it must be set before setup runs.
     */
    private ScmManager scmManager;

    public void setScmManager(ScmManager scmManager) {
		this.scmManager = scmManager;
	}

	@Override
    protected void onSetUp() throws Exception {
        super.onSetUp();

        // Create and clean up the directories:
        checkOutDir = File.createTempFile("cbgittemp", null);
        // createTempFile reserves a unique name; deleting that file and making a directory of the
        // same name gives each test its own empty directory.
        checkOutDir.delete();
        checkOutDir.mkdir();

        // Create the provider and repository:
        File localGitPath = new File(checkOutDir, localRepositoryPath);
        if (!localGitPath.exists()) {
            localGitPath.mkdir();
        }

        provider = scmManager.getProviderByType("GIT");
        repository = scmManager.makeScmRepository("scm:git:file://" + localGitPath.getAbsolutePath().replace('\\', '/'));

        // Initialises the directory as a Git repository, so every test starts from an empty
        // repository with no changesets, as testChangeLog and testList assert.
        provider.createLocalRepository(localGitPath);
        // Points localPath at the repository directory, so paths built from checkOutDir and
        // localPath name the same working tree as the repository URL.
        localPath = localRepositoryPath;
    }

    @Override
    protected void onTearDown() throws Exception {
        // Removes the temporary directory together with the repository and all imported or added
        // files.
        Common.rmdir(checkOutDir);
    }

    /**
     * Copies a classpath resource, looked up relative to this class's package, into a temporary
     * file with the given extension that is removed on JVM exit; a missing resource fails the test
     * instead of returning null.
     */
    protected File getResourceFile(String fileName, String extension) throws IOException {
        assertTrue(StringUtils.isNotBlank(fileName));

        final URL url = getClass().getResource(fileName);
        assertNotNull("Didn't find dumpfile: " + fileName, url);
        InputStream stream = url.openStream();
        assertNotNull("Couldn't open dumpfile: " + fileName + " URL: " + url, stream);
        File resFile = File.createTempFile("dump", extension);
        resFile.deleteOnExit();
        Common.copyStream(stream, new FileOutputStream(resFile));

        return resFile;
    }

    /**
     * Walks the working tree breadth-first from the repository root, skipping .git, and collects
     * entries whose names fully match the regex matchName, as root-relative paths with '/'
     * separators.
     */
    protected ScmFileSet populateFileSet(String matchName, int numberOfFiles) {
        File localReposPath = new File(checkOutDir, localPath);
        List<String> list = new ArrayList<String>();
        String resultData;
        List<File[]> fileLists = new ArrayList<File[]>();

        // fileLists works as a queue of directory listings: the head is scanned, subdirectories
        // are appended, then the head is removed.
        fileLists.add(localReposPath.listFiles());
        while (fileLists.size() > 0) {
            for (File file : fileLists.get(0)) {
                if (file.getName().matches(matchName)) {
                    // E.g. for root /tmp/x/git_local and a file in /tmp/x/git_local/subdir, the
                    // remainder is "/subdir", the leading '/' is cut and "subdir/build.xml" is
                    // added; a file directly in the root leaves an empty string, so only its name
                    // is added.
                    resultData = StringUtils.substringAfter(file.getParent(), localReposPath.getAbsolutePath());
                    resultData = StringUtils.replace(resultData, File.separator, "/");
                    if (StringUtils.contains(resultData, "/")) {
                        resultData = resultData.substring(1);
                        list.add(resultData + "/" + file.getName());
                    } else {
                        list.add(file.getName());
                    }
                    numberOfFiles--;
                    // The break ends only the scan of the current listing; the loop over queued
                    // listings continues.
                    if (numberOfFiles == 0) {
                        break;
                    }
                }
                // The .git metadata directory is never descended into, so repository internals are
                // not matched.
                if (file.isDirectory() && !file.getName().equalsIgnoreCase(".git")) {
                    fileLists.add(file.listFiles());
                }
            }
            fileLists.remove(0);
        }
        return new ScmFileSet(localReposPath, list);
    }

    /** Test adding a file to the repository. */
    public void testAdd() throws Exception {
        // Create a new ScmFileSet from the local provider:
        File localRepositoryDir = new File(checkOutDir, localPath);
        provider.createLocalRepository(localRepositoryDir);
        ScmFileSet fileSet = new ScmFileSet(localRepositoryDir);

        // Add the file to the repository:
        File addFile = new File(localRepositoryDir, "testfile.tst");
        addFile.createNewFile();
        // The content ends with CRLF.
        FileUtils.writeStringToFile(addFile, "Test file content\r\n");
        List<String> files = fileSet.getFileList();
        // The name is relative to the fileset's base directory.
        files.add(addFile.getName());
        provider.add( repository, fileSet, /*recursive*/true, "Test message", /*force*/false);

        // See if the file was added successfully:
        List<ScmDirEntry> dirEntries = provider.list( repository, fileSet, /*fetchNonModifiedFiles*/true, /*listener*/null );
        boolean found = false;
        String name = addFile.getName();
        // Entry names are matched by suffix, so an entry whose name carries a path prefix still
        // counts.
        for (final ScmDirEntry entry : dirEntries) {
            if (StringUtils.endsWith(entry.getName(), name)) {
                found = true;
                break;
            }
        }
        assertTrue("No file added!", found);
    }

    public void testCat() throws Exception {
        // Uses testImportDump as a fixture so the repository holds the dump's history; its
        // assertions also run here.
        testImportDump();
        // In the regex '.' matches any character; exactly one file is expected, and its content at
        // HEAD must contain the $Id header line.
        ScmFileSet tempFileSet = populateFileSet("build.xml", 1);

        assertEquals(1, tempFileSet.getFileList().size());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        provider.cat( repository, tempFileSet, "HEAD", out );
        out.flush();
        String result = out.toString("UTF-8");
        assertTrue(result, StringUtils.contains(result, "* @version $Id: build.xml"));
        out.close();
    }

    public void testDiff() throws Exception {
        testImportDump();
        ScmFileSet tempFileSet = populateFileSet("bugzillaimporter build.xml", 1);
        assertEquals(1, tempFileSet.getFileList().size());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        provider.diff( repository, tempFileSet, "33d574cafe5de0eb088af1d0243d1cb9ed244635", "b0324a4863362af1e21ee1a6a4e6b72875032b12", out, /*mergeBeforeDiff*/false );
        out.flush();
        final String result = out.toString("UTF-8");
        assertTrue(result, result.startsWith("@@ -9,7 +9,7 @@"));
        out.close();
    }

    public void testCleanUp() throws Exception {
        testImportDump();
        File localRepositoryDir = new File(checkOutDir, localPath);
        // After cleanUp only the .git directory may remain; every working file from the import
        // must be gone.
        provider.cleanUp(repository, localRepositoryDir);

        File[] files = localRepositoryDir.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].isDirectory());
        assertEquals(".git", files[0].getName());
    }

    public void testCreateLocalRepository() throws Exception {
        File localRepositoryDir = new File(checkOutDir, "localgittest");
        provider.createLocalRepository(localRepositoryDir);
        // getScmSpecificFilename names the metadata directory that createLocalRepository must have
        // created inside the new directory.
        localRepositoryDir = new File(localRepositoryDir, provider.getScmSpecificFilename());
        assertTrue(localRepositoryDir.exists() && localRepositoryDir.isDirectory());
    }

    public void testPingLocal() throws Exception {
        // Passes as long as ping throws no exception for the local repository.
        provider.ping(repository);
        assertTrue(true);
    }

    public void testIsAvailable() {
        assertTrue(provider.isAvailable());
    }

    public void testImportDump() throws Exception {
        File rootDir = new File(checkOutDir, localPath);
        // With null filters the full change log is returned; a freshly set up repository has none.
        List<ScmChangeSet> changeSet = provider.getChangeLog(repository, new ScmFileSet(rootDir), true, null, null, null);
        int current = changeSet.size();
        assertTrue(current == 0);
        String[] dumpFileNames = {
                "GitBundleMaster.dmp"
        };

        assertTrue(dumpFileNames.length > 0);

        // Copies the bundled dump resource to a temporary file that importDump reads into the
        // repository root.
        File localDumpFile = getResourceFile(dumpFileNames[0], ".dmp");
        try {
            provider.importDump(rootDir, localDumpFile);

            changeSet = provider.getChangeLog(repository, new ScmFileSet(new File(checkOutDir, localPath)), true, null, null, null);
            // The dump must add exactly three changesets.
            assertEquals(current + 3, changeSet.size());
        } finally {
            // The temporary file is deleted right after use, on top of its deleteOnExit.
            if (localDumpFile != null) {
                localDumpFile.delete();
            }
        }
    }

    public void testChangeLog() throws Exception {
        File rootDir = new File(checkOutDir, localPath);
        List<ScmChangeSet> changeSet = provider.getChangeLog(repository, new ScmFileSet(rootDir), true, null, null, null);
        assertEquals(0, changeSet.size());

        testImportDump();

        ScmFileSet fileSet = new ScmFileSet(rootDir);
        changeSet = provider.getChangeLog(repository, fileSet, true, null, null, null);
        assertEquals(3, changeSet.size());

        // Index 0 holds the newest changeset, as the date filters below confirm: it changes only
        // subdir/info.txt and its author is "unknown".
        assertEquals("7ca76a1dd3407260e47d5d1c8fd10b3d9eb3e845", changeSet.get(0).getRevision());
        assertEquals("unknown", changeSet.get(0).getAuthor());
        assertEquals(1, changeSet.get(0).getChangedFiles().size());
        ScmChangeFile file = changeSet.get(0).getChangedFiles().iterator().next();
        assertEquals("subdir/info.txt", file.getPath());

        // The changeset at index 2 has four files and adds each of them, so every action is "A".
        assertEquals(4, changeSet.get(2).getChangedFiles().size());
        Iterator<ScmChangeFile> fileIter = changeSet.get(2).getChangedFiles().iterator();
        while (fileIter != null && fileIter.hasNext()) {
            file = fileIter.next();
            assertEquals("A", file.getAction());
        }

        // endDate is one hour before the newest changeset and startDate one minute before the
        // middle one; both serve as bounds below.
        Date endDate = DateUtils.addHours(changeSet.get(0).getDate(), -1);
        Date startDate = DateUtils.addMinutes(changeSet.get(1).getDate(), -1);

        // With endDate as the fourth argument only the newest changeset remains, so that argument
        // acts as a lower time bound.
        changeSet = provider.getChangeLog(repository, fileSet, true, endDate, null, null);
        assertEquals(1, changeSet.size());
        assertEquals("7ca76a1dd3407260e47d5d1c8fd10b3d9eb3e845", changeSet.get(0).getRevision());

        // With endDate as the fifth argument the two older changesets remain, so that argument
        // acts as an upper time bound.
        changeSet = provider.getChangeLog(repository, fileSet, true, null, endDate, null);
        assertEquals(2, changeSet.size());
        assertEquals("b0324a4863362af1e21ee1a6a4e6b72875032b12", changeSet.get(1).getRevision());

        // Between startDate and endDate only the middle changeset remains.
        changeSet = provider.getChangeLog(repository, fileSet, true, startDate, endDate, null);
        assertEquals(1, changeSet.size());
        assertEquals("33d574cafe5de0eb088af1d0243d1cb9ed244635", changeSet.get(0).getRevision());

    }

    public void testList() throws Exception {
        File rootDir = new File(checkOutDir, localPath);
        List<ScmDirEntry> dirEntries = provider.list( repository, new ScmFileSet(rootDir), true, null );
        assertEquals(0, dirEntries.size());

        testImportDump();

        dirEntries = provider.list( repository, new ScmFileSet(rootDir), true, null );
        // A recursive listing of the imported tree gives six entries.
        assertEquals(6, dirEntries.size());

        // The regex matches the directory named subdir.
        ScmFileSet testDir = populateFileSet("subdir", 1);

        // A non-recursive listing of subdir returns only its direct child, with its name and its
        // path relative to the root.
        dirEntries = provider.list( repository, testDir, false, null );
        assertEquals(1, dirEntries.size());
        assertEquals("info.txt", dirEntries.get(0).getName());
        assertEquals("subdir/info.txt", dirEntries.get(0).getRelativePath());
    }

    public void testIsDistributed() {
        assertTrue(provider.isDistributed());
    }
}
