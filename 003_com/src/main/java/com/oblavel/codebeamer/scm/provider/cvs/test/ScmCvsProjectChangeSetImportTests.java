/*
 * Runs the shared project change-set import tests against CVS. It reports M as the action code for
 * unknown changes and runs the project-manager import variant only on Windows.
 */
package com.oblavel.codebeamer.scm.provider.cvs.test;

import com.oblavel.codebeamer.scm.test.AbstractScmProjectChangeSetImportTests;
import com.oblavel.codebeamer.utils.Common;

import org.apache.log4j.Logger;

public class ScmCvsProjectChangeSetImportTests extends AbstractScmProjectChangeSetImportTests {

    private static final Logger logger = Logger.getLogger(ScmCvsProjectChangeSetImportTests.class);

    @Override
    protected String getUnknownAction() {
        return "M";
    }

    @Override
    public String getProviderType() {
        return "cvs";
    }

    @Override
    public void testImport() throws Exception {
        super.testImport();
    }

    @Override
    public void testImportViaProjectManager() throws Exception {
        // On other platforms the override logs a warning and returns, so the test passes without
        // running the inherited body.
        if ( !Common.isWinPlatform()) {
            // only run on Windows
            logger.warn("testImportViaProjectManager disabled");
        }
        else {
            super.testImportViaProjectManager();
        }
    }

}
