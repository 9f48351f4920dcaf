/*
 * Turns plain text into HTML-escaped snippets in which the terms of a search query are wrapped in
 * highlight spans. The query is either passed in or parsed from the SearchParams at construction;
 * if parsing fails it stays null and getHighlights returns the whole text escaped. Each
 * highlighting call acquires an index searcher for the query scorer and tokenizes the text with
 * the configured search analyzer. Lucene then picks the fragments, which are escaped and have
 * their marker words swapped for span tags, and the searcher is released on every path.
 */
package com.oblavel.codebeamer.taglib.search;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.manager.search.SearchManager;
import com.oblavel.codebeamer.manager.search.SearchParams;
import com.oblavel.codebeamer.search.IndexSearcherFactory;
import com.oblavel.codebeamer.search.analysis.CodebeamerTextQueryAnalyzer;
import com.oblavel.codebeamer.search.highlight.QueryTermBasedFormatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.highlight.Formatter;
import org.apache.lucene.search.highlight.Fragmenter;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.NullFragmenter;
import org.apache.lucene.search.highlight.QueryScorer;
import org.apache.lucene.search.highlight.SimpleFragmenter;
import org.apache.lucene.search.highlight.TextFragment;

/**
 * Utility class for highlighting text parts.
 */
public class LuceneHighlighter {
	/**
	 * Declared before NULL_HIGHLIGHTER so it is already set when that static instance's
	 * constructor may log a parse failure.
	 */
	private static final Logger logger = Logger.getLogger(LuceneHighlighter.class);
	private static final int MAX_HIGHLIGHT_FRAGMENT = 20;
	private static final int HIGHLIGHT_SAMPLE_SIZE = 100;
	/**
	 * Longer texts are cut to their first 4096 characters before highlighting, e.g. a
	 * 5000-character text loses its last 904.
	 */
	protected static final int MAX_HIGHLIGHT_TEXT_SIZE = 1024 * 4;
	/**
	 * Marker words made only of letters and underscores, so HTML escaping leaves them untouched
	 * and they can be replaced by real span tags afterwards.
	 */
	private static final String PRE_TAG = "codebeamer_lucene_highlighter_pre";
	private static final String POST_TAG = "codebeamer_lucene_highlighter_post";

	private final Fragmenter fragmenter = new SimpleFragmenter(HIGHLIGHT_SAMPLE_SIZE);

	private Query searchQuery;

	/**
	 * Shared instance built once at class load from empty search text; like any instance, it falls
	 * back to plain escaped output if that text does not parse.
	 */
	public final static LuceneHighlighter NULL_HIGHLIGHTER = new LuceneHighlighter(new SearchParams("", true, Collections.EMPTY_LIST));
	private SearchParams searchParams;
	
	public static String HIGHLIGHT_CSS_CLASS = "highlight";

	public LuceneHighlighter(SearchParams searchParams) {
		this(searchParams, null);
	}
	
	public LuceneHighlighter(SearchParams searchParams, Query searchQuery) {
		this.searchParams = searchParams;
		if (searchQuery == null) {
			initQuery();
		} else {
			this.searchQuery = searchQuery;
		}
	}

	/**
	 * Initialize Query with the given SearchParams.
	 */
	private void initQuery() {
		try {
			CodebeamerTextQueryAnalyzer analyzer = Config.getSearchConfig().getSearchAnalyzer();
			Query query = SearchManager.parseQuery(analyzer, searchParams);
			setSearchQuery(query);
		} catch (Exception ex) {
			logger.warn(String.format("Can not parse query-text <%s>, the highlighter is disabled!", searchParams), ex);
			searchQuery = null;
		}
	}

	/**
	 * Set the searchQuery to use for highlighting.
	 * If null then no highlighting is used.
	 * @param searchQuery
	 */
	private void setSearchQuery(Query searchQuery) {
		this.searchQuery = searchQuery;
		if (searchQuery == null) {
			return;
		}
	}

	/**
	 * Uses a Lucene highlighter to produce html-fragments from the given text content, wrapping the terms in the query into span tags with the highlight css class.
	 * @param content the text to highlight
	 * @param fragments whether to split the text into scored fragments
	 * @return the highlighted fragments, or an empty list on failure
	 */
	public List<String> getHighlights(String content, boolean fragments) {
		// Null input yields an empty list, while a query-less highlighter still returns the text
		// as a single escaped entry.
		if (content == null) {
			return Collections.EMPTY_LIST;
		}

		if (content.length() > MAX_HIGHLIGHT_TEXT_SIZE) {
			logger.warn("Truncating text to: " + MAX_HIGHLIGHT_TEXT_SIZE + " characters from: " + content.length());
			if (logger.isTraceEnabled()) {
				logger.trace("Original text: <" + content + ">");
			}
			content = content.substring(0, MAX_HIGHLIGHT_TEXT_SIZE);
		}

		if (searchQuery == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Highlighter is disabled, because not initialized with a query.");
			}
			return Arrays.asList(StringEscapeUtils.escapeHtml(content));
		}
		try {
			Formatter formatter = new QueryTermBasedFormatter(PRE_TAG, POST_TAG, searchQuery);
			IndexSearcher s = null;
			try {
				// The searcher is needed only for its index reader, which the QueryScorer uses;
				// the finally block gives it back once this try is entered.
				s = IndexSearcherFactory.acquireIndexSearcher();

				QueryScorer scorer = new QueryScorer(searchQuery, s.getIndexReader(), LUCENE_FIELD_NAME);
				Highlighter highlighter = new Highlighter(formatter, scorer);

				if (logger.isDebugEnabled()) {
					logger.debug(String.format("Highlighting of <%s> with query: <%s>, fragments:%s", content, searchParams, fragments));
				}

				CodebeamerTextQueryAnalyzer analyzer = Config.getSearchConfig().getSearchAnalyzer();
				analyzer.setReturnAllCombinations(false);
				TokenStream tokenStream = analyzer.tokenStream(LUCENE_FIELD_NAME, new StringReader(content));

				// With fragments the text is split into pieces of about 100 characters; otherwise
				// the NullFragmenter keeps the whole text as one fragment.
				if (fragments && (fragmenter != null)) {
					highlighter.setTextFragmenter(fragmenter);
				} else {
					highlighter.setTextFragmenter(new NullFragmenter());
				}

				TextFragment[] frags = highlighter.getBestTextFragments(tokenStream, content, false, MAX_HIGHLIGHT_FRAGMENT);
				List<String> highlights = new ArrayList<String>(frags.length);

				for (TextFragment frag : frags) {
					// When splitting, fragments with no query match (score 0) are dropped; without
					// splitting the single fragment is kept even if nothing matched.
					if ((!fragments) || (frag.getScore() > 0)) {
						String f = frag.toString();

						// escape HTML chars
						f = StringEscapeUtils.escapeHtml(f);

						// Escaping must come before this swap, since done the other way round the
						// span tags themselves would be escaped into visible text.
						f = f.replaceAll(PRE_TAG, "<span class=\"" + HIGHLIGHT_CSS_CLASS + "\">");

						f = f.replaceAll(POST_TAG, "</span>");

						highlights.add(f);
					}
				}
				if (logger.isDebugEnabled()) {
					logger.debug("Highlights:" + highlights);
				}

				return highlights;
			} finally {
				IndexSearcherFactory.release(s);
			}

		} catch (Throwable ex) {
			logger.debug("Can not highlight text <" + content + ">", ex);
			return Collections.EMPTY_LIST;
		}
	}

	private static final String LUCENE_FIELD_NAME = "text";

}
