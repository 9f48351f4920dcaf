/*
 * Imports a CVS repository containing branch commits into a test project and checks the revision
 * numbers of every stored changed file. setUpBeforeClass unpacks a zipped repository resource into
 * a temporary directory, stores a file URL for it in the project preferences with source as the
 * package, and sets the project's sync options. tearDownAfterClass deletes that directory again.
 * testChangeLog checks out and scans the log through the project manager, validates every change
 * set, then points the repository at a non-existing tag and rescans.
 */
package com.oblavel.codebeamer.scm.provider.cvs.test;

import com.oblavel.codebeamer.persistence.dto.ProjectPreferencesDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeFileDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.test.AbstractScmProviderProjectTests;
import com.oblavel.codebeamer.utils.Common;

import java.io.File;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This class tests the import of Change Sets with multiple branch
 * commits.
 */
public class ScmCvsProjectChangeSetWithBranchesImportTests extends AbstractScmProviderProjectTests {

    private static final Logger logger = Logger.getLogger(ScmCvsProjectChangeSetWithBranchesImportTests.class);

    /**
     * Static so that the path set in setUpBeforeClass is still held when tearDownAfterClass
     * deletes it.
     */
    private static File repositoryLocation = null;

    @Override
    public String getProviderType() {
        return "cvs";
    }

    @Override
    protected void tearDownAfterClass() throws Exception {
        super.tearDownAfterClass();

        Common.rmdir(repositoryLocation);
    }

    @Override
    protected void setUpBeforeClass() throws Exception {
        super.setUpBeforeClass();

        // The zip is looked up relative to this class's package.
        InputStream inputStream = getClass().getResourceAsStream("cvsrepository.zip");

        // As with the other temporary paths, a unique name is reserved, the file is removed, and a
        // directory is created in its place for the archive to expand into.
        repositoryLocation = File.createTempFile("cvsrp", "");
        repositoryLocation.delete();
        repositoryLocation.mkdir();

        Common.expandStream(repositoryLocation, inputStream, null, false);

        // The archive must hold a top-level cvsrepository directory, which becomes the repository
        // root.
        File repositoryRoot = new File(repositoryLocation, "cvsrepository");

        ProjectPreferencesDto preferences = new ProjectPreferencesDto();
        preferences.setProject(getProject());

        ScmRepositoryDto repositoryDto = new ScmRepositoryDto();
        preferences.setRepository(repositoryDto);
        String repositoryURL = "file://";
        if (File.separatorChar == '\\')
            repositoryURL += "/"; // Windows: "file://" + "/" + absolute path

        repositoryURL += repositoryRoot.getAbsolutePath().replace('\\','/');
        logger.info("repositoryURL <" + repositoryURL + ">");
        repositoryDto.setRepositoryURL(repositoryURL);
        repositoryDto.setSourcePackage("source");

        projectPreferencesDao.create(preferences);

        // The project's sync options are set to the provider type string before the project is
        // saved, ahead of the scans in testChangeLog.
        getProject().setSyncOptions(getProviderType());
        projectDao.update(getProject());

    }

    public void testChangeLog() throws Exception {
        // The checkout runs before scanChangeLog. The query afterwards fetches the change sets
        // stored for this project, with the other filters left null.
        scmProjectManager.checkout(getProject().getId(), null, null);
        scmProjectManager.scanChangeLog(getProject().getId());
        List<ScmChangeSetDto> changeSets = scmChangeSetDao.findByQuery(null, getProject().getId(),
                null, null, null, null, -1, -1);
        assertFalse(changeSets.isEmpty());

        int branches = 0;
        for (ScmChangeSetDto changeSet : changeSets) {
            assertTrue(StringUtils.isNotBlank(changeSet.getSubmitterName()));
            assertTrue(StringUtils.isNotBlank(changeSet.getDescription()));
            assertFalse("Changed-files: " + changeSet.getChangeFiles().size(), changeSet.getChangeFiles().isEmpty());

            for (Iterator cf = changeSet.getChangeFiles().iterator(); cf.hasNext(); ) {
                ScmChangeFileDto changeFile = (ScmChangeFileDto) cf.next();

                String newRevision = changeFile.getNewRevision();
                // A missing old revision becomes an empty string with zero dots, so a newly added
                // file shows up as oldRevisionDots equal to 0.
                String oldRevision = StringUtils.defaultString(changeFile.getOldRevision());

                String fileRevisions = changeFile.getFileName() + " " + oldRevision + "->" + newRevision;

                assertTrue(newRevision, StringUtils.isNotBlank(newRevision));
                assertTrue(changeFile.getFileName(), StringUtils.isNotBlank(changeFile.getFileName()));

                int newRevisionDots = StringUtils.countMatches(newRevision, ".");
                int oldRevisionDots = StringUtils.countMatches(oldRevision, ".");

                // The revisions are valid ONLY if:
                //  1. oldrevision is "" and newrevision has one dot
                //  2. newrevisions and oldrevision have the same dots
                //  3. difference is 2 between the dots newrevision has more
                // !!! The case for a new branch !!!
                //  4. newrevision starts with oldrevision + '.'

                boolean revisionCheck = "".equals(oldRevision) && newRevisionDots == 1
                        || newRevisionDots == oldRevisionDots
                        || newRevisionDots - oldRevisionDots == 2;
                assertTrue(fileRevisions, revisionCheck);

                if (newRevisionDots - oldRevisionDots == 2) {
                    if (oldRevisionDots > 0)
                        branches++;

                    // oldRevisionDots == 0 means a new file on a branch
                    assertTrue(fileRevisions, oldRevisionDots == 0 ||
                            newRevision.startsWith(oldRevision + "."));
                }
                else if (newRevisionDots == oldRevisionDots) {
                    // !!! this means a revision or branch commit !!!
                    //     check the last number in the revision
                    String newRevisionPrefix = StringUtils.substringBeforeLast(newRevision, ".");
                    int newRevisionLastNumber = Integer.parseInt(StringUtils.substringAfterLast(newRevision, "."));

                    String oldRevisionPrefix = StringUtils.substringBeforeLast(oldRevision, ".");
                    int oldRevisionLastNumber = Integer.parseInt(StringUtils.substringAfterLast(oldRevision, "."));

                    assertEquals(fileRevisions, oldRevisionPrefix, newRevisionPrefix);
                    assertEquals(oldRevisionLastNumber + 1, newRevisionLastNumber);
                }
                else {
                    // Any dot difference other than 0 or 2 has already failed revisionCheck, so
                    // this branch only sees an empty old revision with a single-dot new one, such
                    // as "" -> 1.1.
                    assertTrue(fileRevisions, oldRevision.equals("") && newRevisionDots == 1);
                }
            }
        }
        // At least one commit must have extended an existing revision onto a branch, which shows
        // that the fixture's branch commits were imported.
        assertTrue(branches > 0);

        ProjectPreferencesDto preferences = projectPreferencesDao.findByProjectId(getProject().getId());

        // The current tag is saved so that it can be put back after the scan with the unknown tag.
        String tag = preferences.getRepository().getTag();

        preferences.getRepository().setTag("B_NEVER_EVER_99999999");
        projectPreferencesDao.update(preferences);

        // a non-existing tag should cause an exception in scanning
        try {
            // The catch accepts the ScmException that the unknown tag is expected to raise.
            scmProjectManager.scanChangeLog(getProject().getId());
        }
        catch (ScmException ex) {
            // intended
        }

        preferences.getRepository().setTag(tag);
        projectPreferencesDao.update(preferences);
        // After the tag is restored, the project's stored change sets are read again and must now
        // be empty, so the scan with the unknown tag has to leave none behind.
        changeSets = scmChangeSetDao.findByQuery(null, getProject().getId(),
                null, null, null, null, -1, -1);

        assertTrue(changeSets.isEmpty());
    }
}
