/*
 * Integration tests that send a mocked POST search for a populated user through SearchController.
 * Each test takes the query from the returned SearchResults and builds a Highlighter from
 * QueryTermBasedFormatter and a QueryScorer on the "text" field. It then checks the HTML fragments
 * that AbstractSearchResultItemTag.getHighlights produces for a source string. Before the tests
 * run, setup removes the user's working sets and rebuilds the whole search index.
 */
package com.oblavel.codebeamer.search.highlight;

import com.oblavel.codebeamer.controller.SearchController;
import com.oblavel.codebeamer.manager.search.SearchResults;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkingSetDto;
import com.oblavel.codebeamer.search.test.EntityIndexerTester;
import com.oblavel.codebeamer.taglib.search.AbstractSearchResultItemTag;
import com.oblavel.codebeamer.test.AbstractControllerTests;
import com.oblavel.codebeamer.test.MockObjectFactory;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.lucene.search.highlight.Formatter;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.QueryScorer;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.ModelAndView;

public class QueryTermBasedFormatterTests extends AbstractControllerTests {
	private static final boolean populateData = true;

	/**
	 * Must be supplied through setController before any test runs, or the handleRequest calls
	 * throw NullPointerException.
	 */
	private SearchController controller = null;

	/**
	 * Used only to build the expected strings. It must match the class written literally in the
	 * tags passed to each formatter.
	 */
	private String cssClass = "highlight";

	@Override
	protected void populateData() throws Exception {
		super.populateData();
	}

	@Override
	protected void setUpBeforeClass() throws Exception {
		super.setUpBeforeClass();

		List<WorkingSetDto> workingSets = workingSetDao.findAll(findPopulatedUser());

		// The null check and the empty check both skip deletion. Each remaining working set of the
		// populated user is removed one by one.
		if (workingSets != null && !workingSets.isEmpty()) {
			for (WorkingSetDto item:workingSets) {
				workingSetDao.delete(item.getId());
			}
		}

		EntityIndexerTester indexer = new EntityIndexerTester();
		// Clears the index and reindexes every entity. The assertion aborts setup if nothing was
		// indexed.
		indexer.deleteAllDocuments();
		indexer.indexAll();

		assertTrue(indexer.numDocs() > 0);
	}


	/**
	 * Prepare test case data.
	 */
	private String[][] expected = {
			// search, source, expected
			{ "bond", "bond", "<span class=\"" + cssClass + "\">bond</span>" },
			{ "bond sample example", "support@sample.example", "support@<span class=\"" + cssClass + "\">sample</span>.<span class=\"" + cssClass + "\">example</span>"},
			{ "bond sample example","created by support@sample.example with commity of sample.example",
					"created by support@<span class=\"" + cssClass + "\">sample</span>.<span class=\"" + cssClass + "\">example</span> with commity of " +
					"<span class=\"" + cssClass + "\">sample</span>.<span class=\"" + cssClass + "\">example</span>" }
			};

	public void testExceptionalCase() throws Exception {
		// Checks that a null source text and an empty source text each give an empty, non-null
		// highlight list.
		UserDto user = findPopulatedUser();

		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
		HttpServletResponse response = MockObjectFactory.createHttpServletResponse();

		request.setMethod("POST");
		request.addParameter("filter", "bond");
		// Every test sends this same searchOn value together with advanced=true.
		request.addParameter("searchOn", Integer.toString(63743));
        request.addParameter("advanced", "true");

		ModelAndView mav = controller.handleRequest(request, response);

		// The controller puts the results under this model key; a missing entry fails the
		// following assertNotNull.
		SearchResults results = (SearchResults) mav.getModel().get("searchResults");
		assertNotNull(results);

		Formatter formatter = new QueryTermBasedFormatter("<span class=\"highlight\">", "</span>", results.getSearchQuery());
		Highlighter highlighter = new Highlighter(formatter, new QueryScorer(results.getSearchQuery(), "text"));

		// A null source should produce no fragments, not an error.
		List<String> highlights = AbstractSearchResultItemTag.getHighlights(null, highlighter);
		
		assertNotNull(highlights);
		assertEquals(0, highlights.size());

		highlights = AbstractSearchResultItemTag.getHighlights("", highlighter);
		
		assertNotNull(highlights);
		assertEquals(0, highlights.size());
	}
	
	/**
	 * Testing already indexed documents/test cases against the given user query.
	 *
	 * @throws Exception
	 */
	public void testOneTermCase() throws Exception {
		// Uses the source column of row 0 as the filter; in that row the search and source are
		// both "bond". A single-token group is wrapped whole by the superclass, which also gives
		// the expected span.
		UserDto user = findPopulatedUser();

		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
		HttpServletResponse response = MockObjectFactory.createHttpServletResponse();

		request.setMethod("POST");
		request.addParameter("filter", expected[0][1]);
		request.addParameter("searchOn", Integer.toString(63743));
        request.addParameter("advanced", "true");

		ModelAndView mav = controller.handleRequest(request, response);

		SearchResults results = (SearchResults) mav.getModel().get("searchResults");
		assertNotNull(results);

		Formatter formatter = new QueryTermBasedFormatter("<span class=\"highlight\">", "</span>", results.getSearchQuery());
		Highlighter highlighter = new Highlighter(formatter, new QueryScorer(results.getSearchQuery(), "text"));

		List<String> highlights = AbstractSearchResultItemTag.getHighlights(expected[0][1], highlighter);

		assertNotNull(highlights);
		assertEquals(1, highlights.size());

		for (String highlight:highlights) {
			assertEquals(expected[0][2], highlight);
		}
	}
	
	/**
	 * Row 1 traced: "sample" is found at index 8 and followed by '.', and "example" at index 15
	 * ends the text. Both are wrapped, while "support@" and the dot are copied unchanged.
	 */
	public void testMultipleTermCase() throws Exception {
		UserDto user = findPopulatedUser();

		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
		HttpServletResponse response = MockObjectFactory.createHttpServletResponse();

		request.setMethod("POST");
		request.addParameter("filter", expected[1][0]);
		request.addParameter("searchOn", Integer.toString(63743));
        request.addParameter("advanced", "true");

		ModelAndView mav = controller.handleRequest(request, response);

		SearchResults results = (SearchResults) mav.getModel().get("searchResults");
		assertNotNull(results);

		Formatter formatter = new QueryTermBasedFormatter("<span class=\"highlight\">", "</span>", results.getSearchQuery());
		Highlighter highlighter = new Highlighter(formatter, new QueryScorer(results.getSearchQuery(), "text"));

		List<String> highlights = AbstractSearchResultItemTag.getHighlights(expected[1][1], highlighter);

		assertNotNull(highlights);
		assertEquals(1, highlights.size());

		for (String highlight:highlights) {
			assertEquals(expected[1][2], highlight);
		}
	}
	
	/**
	 * Both occurrences of "sample.example" must fall into one fragment, because exactly one
	 * highlight is expected.
	 */
	public void testMultipleTermWithValidSubmatchesCase() throws Exception {
		UserDto user = findPopulatedUser();

		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
		HttpServletResponse response = MockObjectFactory.createHttpServletResponse();

		request.setMethod("POST");
		request.addParameter("filter", expected[2][0]);
		request.addParameter("searchOn", Integer.toString(63743));
        request.addParameter("advanced", "true");

		ModelAndView mav = controller.handleRequest(request, response);

		SearchResults results = (SearchResults) mav.getModel().get("searchResults");
		assertNotNull(results);

		Formatter formatter = new QueryTermBasedFormatter("<span class=\"highlight\">", "</span>", results.getSearchQuery());
		Highlighter highlighter = new Highlighter(formatter, new QueryScorer(results.getSearchQuery(), "text"));

		List<String> highlights = AbstractSearchResultItemTag.getHighlights(expected[2][1], highlighter);

		assertNotNull(highlights);
		assertEquals(1, highlights.size());

		for (String highlight:highlights) {
			// All whitespace is removed on both sides first, so only the non-space characters and
			// the tags must match.
			assertEquals(StringUtils.trimAllWhitespace(expected[2][2]), StringUtils.trimAllWhitespace(highlight));
		}
	}
	
	/**
	 * The injection point for the controller used by every test.
	 */
	public void setController(SearchController controller) {
		this.controller = controller;
	}
}
