/*
 * Asserts which request paths IncludeExcludeURLPattern.shouldFilter accepts, given a filter name,
 * an include list and an exclude list of path patterns where null means none. Each test builds a
 * fresh pattern and checks one matching and one non-matching path.
 */
package com.oblavel.codebeamer.servlet.perffilters.test;

import com.oblavel.codebeamer.servlet.perffilters.IncludeExcludeURLPattern;

import junit.framework.TestCase;

/**
 * test cases for IncludeExcludeURLPattern
 */
public class URLPatternTests extends TestCase {
	
	
	private IncludeExcludeURLPattern pattern;

	public void testEmptyURLPattern() {
		// With neither list set, every path is expected to be filtered.
		pattern = new IncludeExcludeURLPattern("empty", null, null);
		
		assertTrue(pattern.shouldFilter("/issue/123"));
		assertTrue(pattern.shouldFilter("/proj/tracker/updateTrackerItem.do"));
	}

	public void testIncludeOnlyPattern() {
		pattern = new IncludeExcludeURLPattern("includeOnly", "/issue/*", null);
		
		assertTrue(pattern.shouldFilter("/issue/123"));
		assertFalse(pattern.shouldFilter("/proj/tracker/updateTrackerItem.do"));
	}


	public void testExcludeOnlyPattern() {
		// An exclude list alone filters every path except those it matches.
		pattern = new IncludeExcludeURLPattern("excludeOnly", null, "/issue/*");
		
		assertFalse(pattern.shouldFilter("/issue/123"));
		assertTrue(pattern.shouldFilter("/proj/tracker/updateTrackerItem.do"));
	}

	public void testBothPatterns() {
		pattern = new IncludeExcludeURLPattern("IncludeAndExclude", "/*", "/issue/*");
		
		assertFalse(pattern.shouldFilter("/issue/123"));
		assertTrue(pattern.shouldFilter("/proj/tracker/updateTrackerItem.do"));		

		// Lists are comma-separated. "/issue/123" matches no include entry, so it is not filtered.
		// "updateTrackerItem.do" matches "*.do" but the exclusion wins.
		pattern = new IncludeExcludeURLPattern("IncludeAndExclude", "*.spr,*.do", "*/updateTrackerItem.do");
		
		assertFalse(pattern.shouldFilter("/issue/123"));
		assertTrue(pattern.shouldFilter("/proj/tracker/submitNew.do"));		
		assertFalse(pattern.shouldFilter("/proj/tracker/updateTrackerItem.do"));


	}
	
}
