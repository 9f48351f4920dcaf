/*
 * Collects the mail receiving, parsing, sender resolving and polling test classes into one JUnit 3
 * suite named after this class. A JUnit 3 runner calls suite() as the entry point, and each added
 * class contributes all of its test methods.
 */
package com.oblavel.codebeamer.inbox.tests;

import com.oblavel.codebeamer.inbox.allowedemails.test.DelimiterSeparatedEmailListAllowedTests;
import com.oblavel.codebeamer.mail.test.CodebeamerMimeMessageTests;
import com.oblavel.codebeamer.mail.test.MailMessageTests;
import com.oblavel.codebeamer.utils.JavascriptUtilsTests;

import junit.framework.Test;
import junit.framework.TestSuite;

public class AllEmailIntegrationTests {

	/**
	 * @return a {@link TestSuite} for all Email Integration Tests
	 */
	public static Test suite() {
		TestSuite suite = new TestSuite(AllEmailIntegrationTests.class.getName());
		// A TestSuite runs its tests in the order they are added, so the receiver tests run first.
		suite.addTestSuite(MailReceiverTests.class);
		suite.addTestSuite(MailReceiverTests2.class);
		suite.addTestSuite(MailReceiverRobustnessTests.class);
		suite.addTestSuite(MailReceiverTests3.class);

		// A new email test class runs as part of this suite only if it is added here.
		suite.addTestSuite(JavascriptUtilsTests.class);
		suite.addTestSuite(CodebeamerMimeMessageTests.class);
		suite.addTestSuite(PlainTextQuoteCleanerTests.class);
		suite.addTestSuite(MimeMessageParsingTests.class);
		suite.addTestSuite(SimpleHtmlScannerTests.class);
		suite.addTestSuite(ConvertNewLinesTests.class);
		suite.addTestSuite(LufthansaMailTests.class);
		suite.addTestSuite(DefaultUserEmailResolvingStrategyTests.class);
		suite.addTestSuite(DelimiterSeparatedEmailListAllowedTests.class);
		suite.addTestSuite(DefaultEmailProcessorTests.class);
		suite.addTestSuite(EmailPollerTests.class);
		suite.addTestSuite(MailMessageTests.class);

		return suite;
	}

}
