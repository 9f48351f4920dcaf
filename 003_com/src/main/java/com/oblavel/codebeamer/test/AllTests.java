/*
 * Builds the top-level JUnit suite that gathers the per-area test suites and a few single test
 * classes into one LoggingTestSuite, so every test beneath it is logged at start and end. A system
 * property is set first, then nested suites are added in a fixed sequence, which is also the order
 * in which JUnit runs them.
 */
package com.oblavel.codebeamer.test;

import com.oblavel.codebeamer.ajax.test.AllAjaxTests;
import com.oblavel.codebeamer.applet.document.client.AllDocumentClientTests;
import com.oblavel.codebeamer.config.AllConfigTests;
import com.oblavel.codebeamer.controller.test.AllControllerTests;
import com.oblavel.codebeamer.controller.validators.test.AllValidatorTests;
import com.oblavel.codebeamer.controller.wiki.rtfeditor.AllWikiToRtfConverterTests;
import com.oblavel.codebeamer.cti.managers.test.AllCTITests;
import com.oblavel.codebeamer.dbcopy.AllDBCopierTests;
import com.oblavel.codebeamer.event.test.AllEventTests;
import com.oblavel.codebeamer.flow.test.AllFlowTests;
import com.oblavel.codebeamer.inbox.tests.AllEmailIntegrationTests;
import com.oblavel.codebeamer.jasper.JasperReportManagerTests;
import com.oblavel.codebeamer.ldap.LdapDaoTests;
import com.oblavel.codebeamer.license.test.AllLicenseTests;
import com.oblavel.codebeamer.manager.lock.test.AllArtifactLockingTests;
import com.oblavel.codebeamer.manager.test.AllManagerTests;
import com.oblavel.codebeamer.navigation.NavigationListTests;
import com.oblavel.codebeamer.persistence.test.AllPersistenceTests;
import com.oblavel.codebeamer.remoting.test.AllRemotingTests;
import com.oblavel.codebeamer.rss.test.AllFeedTests;
import com.oblavel.codebeamer.scm.test.AllScmTests;
import com.oblavel.codebeamer.search.test.AllSearchTests;
import com.oblavel.codebeamer.security.realm.test.AllRealmTests;
import com.oblavel.codebeamer.security.test.AllSecurityTests;
import com.oblavel.codebeamer.servlet.AllServletTests;
import com.oblavel.codebeamer.servlet.bugs.AllTrackerActionsTests;
import com.oblavel.codebeamer.servlet.build.ant.taskdef.test.AllAntTests;
import com.oblavel.codebeamer.servlet.docs.test.AllDocsTests;
import com.oblavel.codebeamer.servlet.report.AllReportTests;
import com.oblavel.codebeamer.taglib.test.AllTaglibTests;
import com.oblavel.codebeamer.text.html.HtmlUtilsTests;
import com.oblavel.codebeamer.ui.view.actionmenubuilder.AllActionsMenuBuilderTests;
import com.oblavel.codebeamer.ui.view.table.AllUiTableTests;
import com.oblavel.codebeamer.ui.view.test.AllUiViewTests;
import com.oblavel.codebeamer.utils.test.AllUtilsTests;
import com.oblavel.codebeamer.wicket.AllWicketTests;
import com.oblavel.codebeamer.wiki.test.AllWikiTests;

import junit.framework.Test;
import junit.framework.TestSuite;

/**
 * Only the static suite() method is used; JUnit 3 runners find a public static suite() by
 * reflection and take the test tree it returns.
 */
@SuppressWarnings("unchecked")
public class AllTests {

	/**
	 * This is the main test suite containing all other tests. 
	 */
	public static Test suite() throws Exception {

		// This runs before any nested suite() call, so code run while the tests are built or run
		// sees CVS_PASSFILE set to the string "true".
		System.setProperty("CVS_PASSFILE", Boolean.TRUE.toString());

		// The root is a LoggingTestSuite rather than a plain TestSuite, so its listener logs a
		// START and END line around each test run through it, including tests inside the nested
		// suites, because they share the same TestResult.
		TestSuite suite = new LoggingTestSuite(AllTests.class.getName());
		// addTest takes a ready-built Test from each area's own suite() method; the order of these
		// calls sets the run order, starting with persistence.
		suite.addTest(AllPersistenceTests.suite());
		suite.addTest(AllAjaxTests.suite());
		suite.addTest(AllAntTests.suite());
		suite.addTest(AllControllerTests.suite());
		suite.addTest(AllDBCopierTests.suite());
		suite.addTest(AllDocsTests.suite());
		suite.addTest(AllEmailIntegrationTests.suite());
		suite.addTest(AllEventTests.suite());
		suite.addTest(AllManagerTests.suite());
		suite.addTest(AllRealmTests.suite());
		suite.addTest(AllScmTests.suite());
		suite.addTest(AllSecurityTests.suite());
		suite.addTest(AllTaglibTests.suite());
		suite.addTest(AllUtilsTests.suite());
		suite.addTest(AllWikiTests.suite());
		
		// addTestSuite instead builds a suite by reflection from the test methods of a single
		// TestCase class, for classes with no aggregate suite() of their own.
		suite.addTestSuite(NavigationListTests.class);
		suite.addTestSuite(HtmlUtilsTests.class);
		
		suite.addTest(AllTrackerActionsTests.suite());
		suite.addTest(AllServletTests.suite());
		suite.addTest(AllLicenseTests.suite());

		suite.addTest(AllSearchTests.suite());
		suite.addTest(AllFeedTests.suite());
		suite.addTest(AllCTITests.suite());
		suite.addTest(AllActionsMenuBuilderTests.suite());
		suite.addTest(AllFlowTests.suite());
		suite.addTest(AllValidatorTests.suite());
		suite.addTestSuite(LdapDaoTests.class);

		suite.addTestSuite(JasperReportManagerTests.class);
		suite.addTest(AllReportTests.suite());

		suite.addTest(AllArtifactLockingTests.suite());

		suite.addTest(AllRemotingTests.suite());
		
		suite.addTest(AllUiViewTests.suite());

		suite.addTest(AllUiTableTests.suite());
		
		suite.addTest(AllWikiToRtfConverterTests.suite());

		suite.addTest(AllDocumentClientTests.suite());
		suite.addTest(AllWicketTests.suite());
		suite.addTest(AllConfigTests.suite());
		
		// AbandonedTests is added last, so it runs after every other suite.
		suite.addTestSuite(AbandonedTests.class);

		return suite;
	}

}
