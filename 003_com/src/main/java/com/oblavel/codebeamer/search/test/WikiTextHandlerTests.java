/*
 * Feeds a fixed wiki page to WikiTextHandler as bytes and compares the resulting document's text
 * field with an expected string. That string keeps every word and attribute but turns each markup
 * character into one space: "}]}][{" before Table becomes six spaces, and "|(" becomes two. '<'
 * and the double quote survive, while '!', '[', '{', '}', ']', '|', '(' and ')' do not, so the
 * text keeps its line breaks and length.
 */
package com.oblavel.codebeamer.search.test;

import com.oblavel.codebeamer.search.handler.DocumentHandler;
import com.oblavel.codebeamer.search.handler.types.text.WikiTextHandler;

import java.io.ByteArrayInputStream;

import junit.framework.TestCase;

import org.apache.lucene.document.Document;

/**
 * Test WikiTextHandler: the wiki markup is replaced by whitespace and the text is kept.
 */
public class WikiTextHandlerTests extends TestCase {
	private static String wikiTestInput = 
		"!Server RAM Resources\n" +
		"[{TimeSeriesChartPlugin title='Resources' width='800' height='400'\n" +
		"\n" +
		"[{DataSet since='1' startDate='2009-01-31' endDate='2009-02-01' data='codeBeamerResourceTrend' format='timeSeriesChart'}]}]" +
		"[{Table style='width:100%; background: none;'\n" +
		"\n" +
		"|(padding-bottom:20px;) [{MyOpenTrackerItemsPlugin onlyDirectUserItems='false'}]|<|[{MyApprovalsPlugin}]|[{MySubscriptionsPlugin}]|}]\"))";


	private static String wikiTestOutput = 
		" Server RAM Resources\n" +
		"  TimeSeriesChartPlugin title='Resources' width='800' height='400'\n" +
		"\n" +
		"  DataSet since='1' startDate='2009-01-31' endDate='2009-02-01' data='codeBeamerResourceTrend' format='timeSeriesChart'" +
		"      Table style='width:100%; background: none;'\n" +
		"\n" +
		"  padding-bottom:20px;    MyOpenTrackerItemsPlugin onlyDirectUserItems='false'   <   MyApprovalsPlugin    " +
		" MySubscriptionsPlugin     \"  ";

	/**
	 * Test the WikiTextHandler on the test input.
	 * 
	 * @throws Exception
	 */
	public void testWikiTextHandler() throws Exception {
		DocumentHandler handler = new WikiTextHandler();
		// getBytes uses the platform default charset; the input is plain ASCII, so the bytes are
		// the same under ASCII-compatible defaults.
		final Document doc = handler.getDocument(new ByteArrayInputStream(wikiTestInput.getBytes()));
		// The handler's extracted text is read back from the field named "text".
		assertEquals(wikiTestOutput, doc.get("text"));
	}
}
