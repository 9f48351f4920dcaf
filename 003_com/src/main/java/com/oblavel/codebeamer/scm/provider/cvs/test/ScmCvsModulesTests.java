/*
 * Tests CVS module handling against the local repository prepared by the base class. A URL naming
 * two modules, separated by a semicolon, is built from the base repository's CVS root with the
 * local access method. testLocalChangeLog reads a change log through that multi-module URL.
 * testLocalCheckout checks out the base repository, lists it through both URLs, and cats each
 * listed file.
 */
package com.oblavel.codebeamer.scm.provider.cvs.test;

import com.oblavel.codebeamer.scm.ScmDirEntry;
import com.oblavel.codebeamer.scm.ScmFileSet;
import com.oblavel.codebeamer.scm.manager.ScmManager;
import com.oblavel.codebeamer.scm.provider.ScmProvider;
import com.oblavel.codebeamer.scm.provider.ScmRepository;
import com.oblavel.codebeamer.scm.provider.cvs.CvsScmProviderRepository;
import com.oblavel.codebeamer.scm.test.AbstractScmLocalRepositoryTests;
import com.oblavel.codebeamer.test.TestObjectFactory;
import com.oblavel.codebeamer.utils.Common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Iterator;
import java.util.List;

public class ScmCvsModulesTests extends AbstractScmLocalRepositoryTests {

    @Override
    public String getProviderType() {
        return "cvs";
    }

    public void testLocalChangeLog() throws Exception {
        // The cast requires the base repository to be CVS-backed. getCvsRoot supplies its root, so
        // the new URL points at the same repository.
        CvsScmProviderRepository cvsRepository = (CvsScmProviderRepository)getRepository().getProviderRepository();
        ScmProvider provider = getProvider();

        // The module argument import/subdir1;import/subdir2 packs two modules into one URL. The
        // test only asserts that the combined log is non-empty.
        String url2 = provider.makeScmUrl(cvsRepository.getCvsRoot(), "local", null, null, null, -1, "import/subdir1;import/subdir2");

        ScmRepository repos = ScmManager.getInstance().makeScmRepository(url2);

        List changeLog = getProvider().getChangeLog(repos, null, true, null, null, null);
        assertFalse(changeLog.isEmpty());
    }

    public void testLocalCheckout() throws Exception {
        CvsScmProviderRepository cvsRepository = (CvsScmProviderRepository)getRepository().getProviderRepository();
        ScmProvider provider = getProvider();

        String url2 = provider.makeScmUrl(cvsRepository.getCvsRoot(), "local", null, null, null, -1, "import/subdir1;import/subdir2");
        ScmRepository repos = ScmManager.getInstance().makeScmRepository(url2);

        // The test file is deleted at once so that checkOut can create a directory at that path.
        // The finally block removes that directory even when an assertion fails.
        File checkoutDir = TestObjectFactory.createTestFile("checkoutdir", "");
        try {
            checkoutDir.delete();
            provider.checkOut(getRepository(), new ScmFileSet(checkoutDir), true, null, null);
            assertTrue(checkoutDir.isDirectory());
            assertTrue(isProviderControlFileIsAvailable(checkoutDir.listFiles()));

            List fileList = getProvider().list(repos, new ScmFileSet(checkoutDir), true, null);
            assertFalse(fileList.isEmpty());

            // This second listing goes through the original repository, is narrowed to the import
            // subdirectory and passes false as the third argument. Its entries drive the cat loop
            // below.
            fileList = getProvider().list(getRepository(), new ScmFileSet(checkoutDir, "import"), false, null);
            assertFalse("list did not find expected files", fileList.isEmpty());

            Iterator it = fileList.iterator();
            while (it.hasNext()) {
                ScmDirEntry file = (ScmDirEntry) it.next();
                // Directories are skipped, since only files are read with cat. Each file is read
                // at its listed revision, and its content must begin with the file's own name,
                // which holds only if every fixture file's text starts with its name.
                if ( !file.isDirectory() ) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    getProvider().cat(getRepository(),
                        new ScmFileSet(checkoutDir, file.getRelativePath()), file.getRevision(), out);

                    assertTrue("cat returned no content", out.size() > 0);
                    String content = out.toString();
                    assertTrue("cat returned wrong content", content.startsWith(file.getName()));
                }
            }
        } finally {
            Common.rmdir(checkoutDir);
        }
    }

}
