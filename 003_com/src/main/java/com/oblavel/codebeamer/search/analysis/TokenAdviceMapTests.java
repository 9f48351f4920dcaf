/*
 * Exercises TokenAdviceMap in its text, HTML and XML output formats. Each test builds a fresh map
 * whose single token is advised with itself, then checks only getStrongestAdviceQuery, so these
 * tests fix the exact rendering for each format.
 */
package com.oblavel.codebeamer.search.analysis;

import java.util.ArrayList;
import java.util.Collection;

import junit.framework.TestCase;

import org.apache.lucene.analysis.Token;

public class TokenAdviceMapTests extends TestCase {

	public TokenAdviceMapTests() {
	}
	
	public TokenAdviceMapTests(String name) {
		super(name);
	}
	
	@SuppressWarnings("deprecation")
	public void testAdviceMapText() {
		TokenAdviceMap tokenAdviceMap = new TokenAdviceMap();
		Collection<Token> adviceCol = new ArrayList<Token>();		
		Token testToken = new Token(0, 2, "word");
		// The term text becomes "foo", while the offsets 0 to 2 and the type "word" given to the
		// constructor stay as they are.
		testToken.setTermBuffer("foo");
		adviceCol.add(testToken);
		// The advice collection holds the key token itself, so the expected advice equals the
		// original term.
		tokenAdviceMap.put(testToken, adviceCol);
		// With no output format set, the rendering is the advice term followed by a single space.
		assertEquals("foo ", tokenAdviceMap.getStrongestAdviceQuery());
	}

	@SuppressWarnings("deprecation")
	public void testAdviceMapHTML() {
		TokenAdviceMap tokenAdviceMap = new TokenAdviceMap();
		tokenAdviceMap.setOutputFormat(TokenAdviceMap.OutputFormat.HTMLOutputFormat);
		
		Collection<Token> adviceCol = new ArrayList<Token>();		
		Token testToken = new Token(0, 2, "word");
		testToken.setTermBuffer("foo");
		adviceCol.add(testToken);
		tokenAdviceMap.put(testToken, adviceCol);
		// Lowercasing makes the check independent of the letter case of the tags.
		assertEquals("<b>foo</b> ", tokenAdviceMap.getStrongestAdviceQuery().toLowerCase());
	}
	
	@SuppressWarnings("deprecation")
	public void testAdviceMapXML() {
		TokenAdviceMap tokenAdviceMap = new TokenAdviceMap();
		tokenAdviceMap.setOutputFormat(TokenAdviceMap.OutputFormat.XMLOutputFormat);
		
		Collection<Token> adviceCol = new ArrayList<Token>();		
		Token testToken = new Token(0, 2, "word");
		testToken.setTermBuffer("foo");
		adviceCol.add(testToken);
		tokenAdviceMap.put(testToken, adviceCol);		

		String outputXML = tokenAdviceMap.getStrongestAdviceQuery();
		// The single token gets order 0, and its element wraps both the original and the advice
		// term.
		String expectedResult = "<advicemap><token order=\"0\">";
		expectedResult +=       "<original>foo</original><advice>foo</advice></token></advicemap>";
		
		assertEquals(expectedResult, outputXML.toLowerCase());
	}
}
