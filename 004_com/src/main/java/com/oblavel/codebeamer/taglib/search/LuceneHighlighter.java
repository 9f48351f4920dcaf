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
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.highlight.Formatter;
import org.apache.lucene.search.highlight.Fragmenter;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.NullFragmenter;
import org.apache.lucene.search.highlight.QueryScorer;
import org.apache.lucene.search.highlight.SimpleFragmenter;
import org.apache.lucene.search.highlight.TextFragment;

/**
 * Highlights query terms in text as HTML spans; all returned text is HTML escaped.
 */
public class LuceneHighlighter {

	private static final Logger logger = Logger.getLogger(LuceneHighlighter.class);

	// the number of shown highlight fragments of a longer text
	private static final int MAX_HIGHLIGHT_FRAGMENT = 20;
	// the chunk size of the splitted long highlight text
	private static final int HIGHLIGHT_SAMPLE_SIZE = 100;
	// maximum size of highlight text
	protected static final int MAX_HIGHLIGHT_TEXT_SIZE = 4096;

	// fragmenter, useful for splitting long text
	private final Fragmenter fragmenter = new SimpleFragmenter(HIGHLIGHT_SAMPLE_SIZE);

	// the query to be searched
	private Query searchQuery;

	// the NULL Highlighter where the search text is not known
	public static final LuceneHighlighter NULL_HIGHLIGHTER =
			new LuceneHighlighter(new SearchParams("", true, Collections.EMPTY_LIST));

	private SearchParams searchParams;

	// CSS class to span the text
	public static String HIGHLIGHT_CSS_CLASS = "highlight";

	// default field for the highlighted text
	private static final String LUCENE_FIELD_NAME = "text";

	public LuceneHighlighter(SearchParams searchParams) {
		this(searchParams, null);
	}

	public LuceneHighlighter(SearchParams searchParams, Query searchQuery) {
		this.searchParams = searchParams;

		// Without an explicit query one is parsed from the search params.
		if (searchQuery == null) {
			initQuery();
		} else {
			this.searchQuery =  searchQuery;
		}
	}

	/**
	 * Parses the search parameters into the query to be highlighted.
	 * If the parsing fails, the highlighter is disabled.
	 */
	private void initQuery() {
		try {
			CodebeamerTextQueryAnalyzer analyzer = Config.getSearchConfig().getSearchAnalyzer();
			Query query = SearchManager.parseQuery(analyzer, searchParams);
			setSearchQuery(query);
		} catch (ParseException ex) {
			logger.warn(String.format("Can not parse query-text <%s>, the highlighter is disabled!", searchParams), ex);
			// A null query disables highlighting: getHighlights then returns the escaped text
			// unchanged.
			searchQuery = null;
		}
	}

	private void setSearchQuery(Query searchQuery) {
		this.searchQuery = searchQuery;
	}

	/**
	 * Returns a text with the highlighted search terms. The returned list contains the
	 * HTML-escaped versions of the text fragments with "span" tags around the search
	 * terms. If text fragments are not requested, only one text is returned.
	 *
	 * @param content the text in which the search query should be highlighted
	 * @param fragments flag showing if the text should be returned in fragments
	 *
	 * @return the list of highlighted text fragments, HTML escaped
	 */
	public List<String> getHighlights(String content, boolean fragments) {
		if (content == null) {
			return Collections.emptyList();
		} else if (content.length() > MAX_HIGHLIGHT_TEXT_SIZE) {
			logger.warn("Truncating text to: " + MAX_HIGHLIGHT_TEXT_SIZE + " characters from: " + content.length());
			if (logger.isTraceEnabled()) {
				logger.trace("Original text: <" + content + ">");
			}
			content = content.substring(0, MAX_HIGHLIGHT_TEXT_SIZE);
		}

		// escape html before highlighting
		String escapedContent = StringEscapeUtils.escapeHtml(content);

		// Disabled highlighter returns the whole escaped text as a single item, even when
		// fragments were asked for.
		if (searchQuery == null) { // Highlighter could not be initialized because the query parsing was unsuccessful
			if (logger.isDebugEnabled()) {
				logger.debug("Highlighter is disabled, because not initialized with a query.");
			}
			return Arrays.asList(escapedContent);
		}

		try {
			final Formatter formatter = new QueryTermBasedFormatter("<span class=\""+HIGHLIGHT_CSS_CLASS+"\">", "</span>", searchQuery);

			// Scoring needs the current index reader, so this fails if no index searcher is
			// available.
			QueryScorer scorer = new QueryScorer(searchQuery, IndexSearcherFactory.getIndexSearcher().getIndexReader(), LUCENE_FIELD_NAME);

			// this highlighter supports only one field (LUCENE_FIELD_NAME)
			final Highlighter highlighter = new Highlighter(formatter, scorer);

			if (logger.isDebugEnabled()) {
				logger.debug(String.format("Highlighting of <%s> with query: <%s>, fragments:%s", content, searchParams, fragments));
			}

			CodebeamerTextQueryAnalyzer analyzer = Config.getSearchConfig().getSearchAnalyzer();
			TokenStream tokenStream = analyzer.tokenStream(LUCENE_FIELD_NAME, new StringReader(escapedContent));

			// Need to set the fragmenter if we are asked to give fragments
			if (fragments && (fragmenter != null)) {
				highlighter.setTextFragmenter(fragmenter);
			} else {
				highlighter.setTextFragmenter(new NullFragmenter());
			}

			// use Highlighter's getBestTextFragments method to be able to get
			// only the highlighted fragments of the text
			TextFragment[] frags = highlighter.getBestTextFragments(tokenStream, escapedContent, false, MAX_HIGHLIGHT_FRAGMENT);

			List<String> highlights = new ArrayList<String>(frags.length);
			for (TextFragment frag : frags) {
	            // In fragment mode, fragments without any matched term are dropped; in whole-text
	            // mode the single fragment is kept even with no match.
	            if (!fragments || (frag.getScore() > 0)) {
	                highlights.add(frag.toString());
	            }
	        }

			if (logger.isDebugEnabled()) {
				logger.debug("Highlights:" + highlights);
			}

			return highlights;
		} catch (Throwable ex) {
			logger.debug("Can not highlight text <" + content + ">", ex);
			return Collections.emptyList();
		}
	}
}
