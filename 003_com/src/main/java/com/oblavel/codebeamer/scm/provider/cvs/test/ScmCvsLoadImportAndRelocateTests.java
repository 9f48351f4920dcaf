/*
 * Runs the shared load, import and relocate tests against the CVS provider by supplying the
 * provider type string.
 */
package com.oblavel.codebeamer.scm.provider.cvs.test;

import com.oblavel.codebeamer.scm.test.AbstractScmLoadImportRelocateTests;

public class ScmCvsLoadImportAndRelocateTests extends AbstractScmLoadImportRelocateTests {

    @Override
    public String getProviderType() {
        return "cvs";
    }

    @Override
    public void testImport() throws Exception {
        super.testImport();
    }
}
