/*
 * Builds one JUnit suite for the SCM tests: utility tests, Subversion tests, nested suites for
 * CVS, Synergy, Mercurial, Git and SSH, commit servlet and type tests, then key encoder and
 * Mercurial configuration tests. The static suite() method is what a JUnit runner calls to get the
 * tree of tests.
 */
package com.oblavel.codebeamer.scm.test;

import com.oblavel.codebeamer.scm.chain.GitAdapterTests;
import com.oblavel.codebeamer.scm.chain.test.CommitServletTests;
import com.oblavel.codebeamer.scm.provider.cvs.test.AllCvsTests;
import com.oblavel.codebeamer.scm.provider.git.test.AllGitTests;
import com.oblavel.codebeamer.scm.provider.hg.test.AllHgTests;
import com.oblavel.codebeamer.scm.provider.svn.test.ScmSvnLoadDumpWithUTF8FilenamesTests;
import com.oblavel.codebeamer.scm.provider.svn.test.ScmSvnLoadImportAndRelocateTests;
import com.oblavel.codebeamer.scm.provider.svn.test.ScmSvnProjectChangeSetImportTests;
import com.oblavel.codebeamer.scm.provider.svn.test.ScmSvnProviderRepositoryTests;
import com.oblavel.codebeamer.scm.provider.synergy.test.AllSynergyTests;
import com.oblavel.codebeamer.scm.ssh.AllSshScmTests;
import com.oblavel.codebeamer.scm.ssh.test.SSHPublicKeyEncoderTests;

import junit.framework.Test;
import junit.framework.TestSuite;

public class AllScmTests {
	public static Test suite() throws Exception {
		// The property is set as a side effect of building the suite, so it is in place for these
		// tests only when they are run through suite(); running one test class on its own does not
		// set it.
		System.setProperty("CVS_PASSFILE", Boolean.TRUE.toString());

		TestSuite suite = new TestSuite(AllScmTests.class.getName());
		suite.addTestSuite(ScmUtilsTests.class);
		// $JUnit-BEGIN$
		suite.addTestSuite(SvnBaseTests.class);
		suite.addTestSuite(ScmSvnLoadImportAndRelocateTests.class);
		suite.addTestSuite(ScmSvnLoadDumpWithUTF8FilenamesTests.class);
		suite.addTestSuite(ScmSvnProviderRepositoryTests.class);
		suite.addTestSuite(ScmSvnProjectChangeSetImportTests.class);
		suite.addTestSuite(ManagedSvnAclTests.class);
		suite.addTestSuite(ManagedSvnConfigurationTests.class);
		// addTest takes an already built Test from each nested suite() factory, while addTestSuite
		// builds one from a test class; tests run in the order they are added here.
		suite.addTest(AllCvsTests.suite());
		suite.addTest(AllSynergyTests.suite());
		suite.addTest(AllHgTests.suite());
		suite.addTest(AllGitTests.suite());
		suite.addTest(AllSshScmTests.suite());
		suite.addTestSuite(CommitServletTests.class);

		suite.addTestSuite(SupportedScmTypeTests.class);
		suite.addTestSuite(GitAdapterTests.class);
		// $JUnit-END$

		suite.addTestSuite(SSHPublicKeyEncoderTests.class);
		suite.addTestSuite(HgConfigurationWriterTests.class);
		return suite;
	}
}
