/*
 * Builds one JUnit 3 suite, named after this class, that gathers the utility test classes so they
 * can run from one entry point. Each addTestSuite call adds every test method of the given class,
 * and the classes run in the order they are added. Dropping a line drops that class from this run.
 */
package com.oblavel.codebeamer.utils.test;

import com.oblavel.codebeamer.utils.CookieUtilsTests;
import com.oblavel.codebeamer.utils.ListSplitterTests;
import com.oblavel.codebeamer.utils.MultiColumnSplitterTests;
import com.oblavel.codebeamer.utils.TeeWriterTests;

import junit.framework.Test;
import junit.framework.TestSuite;

/**
 * All utils unit tests.
 */
public class AllUtilsTests {

	public AllUtilsTests() {
		super();
	}
	
	/**
	 * JUnit 3 runners look for this static suite() method.
	 */
	public static Test suite() {
		final TestSuite suite = new TestSuite(AllUtilsTests.class.getName());
		
		suite.addTestSuite(AutoClosingInputStreamTests.class);
		
		suite.addTestSuite(CanonicalFileNameTests.class);
		
        suite.addTestSuite(CaseInsensitiveLinkedMapTests.class);
		
		suite.addTestSuite(FancyDateTests.class);
		
		suite.addTestSuite(FancyDateFormatTests.class);
		
		suite.addTestSuite(DurationFormatTests.class);
		
		suite.addTestSuite(HtmlToXslFoConverterTests.class);
		
		suite.addTestSuite(ScriptExecutorTests.class);

		suite.addTestSuite(TemplateRendererTests.class);

		suite.addTestSuite(TextFormatterTests.class);
		
		suite.addTestSuite(CommonTests.class);

		suite.addTestSuite(StreamDigesterTests.class);

		suite.addTestSuite(TeeWriterTests.class);
		
		suite.addTestSuite(ListSplitterTests.class);

		suite.addTestSuite(MultiColumnSplitterTests.class);
		
		suite.addTestSuite(CookieUtilsTests.class);
		
		suite.addTestSuite(AccessAnalyzerTests.class);
		
		return suite;
	}	
}
