/*
 * Builds one JUnit 3 suite for the search layer by adding each test class, plus the nested suite
 * returned by the document handler suite method, to a single TestSuite that a runner finds through
 * the static suite method. Tests run in the order they are added.
 */
package com.oblavel.codebeamer.search.test;

import com.oblavel.codebeamer.search.MimeTypeDocumentHandlerTests;
import com.oblavel.codebeamer.search.PropertiesToFieldsCollectorTests;
import com.oblavel.codebeamer.search.analysis.CodebeamerTextQueryAnalyzerTests;
import com.oblavel.codebeamer.search.analysis.TokenAdviceMapTests;
import com.oblavel.codebeamer.search.analysis.spell.TokenSpellAdvisorAdapterTests;
import com.oblavel.codebeamer.search.analysis.spell.TokenSpellAdvisorAnalyzerTests;
import com.oblavel.codebeamer.search.analysis.test.CustomizedStandardAnalyzerTests;
import com.oblavel.codebeamer.search.handler.types.msdoc.AllMsDosHandlerTests;
import com.oblavel.codebeamer.search.highlight.QueryTermBasedFormatterTests;
import com.oblavel.codebeamer.search.query.TextQueryBaseParserTests;

import junit.framework.Test;
import junit.framework.TestSuite;

/**
 * Run all Search layer Unit Tests.
 */
public class AllSearchTests {
	public static Test suite() throws Exception {
		// Naming the suite after this class labels it in runner output.
		TestSuite suite = new TestSuite(AllSearchTests.class.getName());

		// test for indexing
		suite.addTestSuite(IndexerTests.class);
		suite.addTestSuite(CustomizedStandardAnalyzerTests.class);

		// test for handlers
		suite.addTest(AllMsDosHandlerTests.suite());
		// addTestSuite builds a suite from the class's test methods, whereas the call above adds a
		// suite that is already built.
		suite.addTestSuite(MimeTypeDocumentHandlerTests.class);
		suite.addTestSuite(WikiTextHandlerTests.class);

		// tests for IP-to-Geo location
		suite.addTestSuite(WhoisTests.class);
		suite.addTestSuite(GeoLocationTests.class);
		
		suite.addTestSuite(TokenAdviceMapTests.class);
		suite.addTestSuite(TokenSpellAdvisorAnalyzerTests.class);
		suite.addTestSuite(TokenSpellAdvisorAdapterTests.class);
		suite.addTestSuite(QueryTermBasedFormatterTests.class);
		suite.addTestSuite(TextQueryBaseParserTests.class);
		suite.addTestSuite(CodebeamerTextQueryAnalyzerTests.class);
		suite.addTestSuite(PropertiesToFieldsCollectorTests.class);
		
		// Returning a Test lets another suite nest this one through addTest, the same way the
		// handler suite is nested above.
		return suite;
	}
}
