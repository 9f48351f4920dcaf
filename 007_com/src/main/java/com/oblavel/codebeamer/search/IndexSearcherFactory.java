package com.oblavel.codebeamer.search;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerException;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexFormatTooNewException;
import org.apache.lucene.index.IndexFormatTooOldException;
import org.apache.lucene.misc.SweetSpotSimilarity;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.similarities.ClassicSimilarity;
import org.apache.lucene.search.similarities.PerFieldSimilarityWrapper;
import org.apache.lucene.search.similarities.Similarity;
import org.apache.lucene.store.FSDirectory;

/**
 * Factory service Lucene index searchers. An index searched can be acquired and must be released after the search is complete.
 *
 */
public class IndexSearcherFactory {

	static private final Logger logger = Logger.getLogger(IndexSearcherFactory.class);

	static private boolean useSweetSpot = true;

	static private float steepness = 0.9f;

	static private int spotMin = 100;

	static private int spotMax = 40000;

	static private SearcherManager searcherManager;

	static private Similarity similarity;
	
	public static class SearchNotAvailableException extends CodebeamerException {

		public SearchNotAvailableException(String message, Throwable cause) {
			super(message, cause);
		}		
		
	}

	/**
	 * Return with the configured Similarity.
	 *
	 * @return Similarity
	 */
	static public Similarity getSimilarity() {
		// Created lazily on first call and then reused, so every searcher gets the same instance;
		// the check is not synchronized.
		if (similarity == null) {
			similarity = createSimilarity();
		}
		return similarity;
	}

	private static Similarity createSimilarity() {
		if (useSweetSpot) {
			logger.info("Using sweetspot similarity with parameters <" + spotMin + ">, <" + spotMax + ">, <" + steepness + ">");
			// Length normalization is tuned per field: "comment" and "title" (matched ignoring
			// case) get their own settings, every other field uses a default SweetSpotSimilarity.
			PerFieldSimilarityWrapper perFieldSimilarity = new PerFieldSimilarityWrapper() {
				private SweetSpotSimilarity defaultSimilarity = new SweetSpotSimilarity();
				private SweetSpotSimilarity commentSimilarity = new SweetSpotSimilarity();
				private SweetSpotSimilarity nameSimilarity;

				{
					// With the defaults, comment lengths from 100 to 40000 terms share the same
					// norm, and steepness 0.9 shapes the falloff outside that range.
					commentSimilarity.setLengthNormFactors(spotMin, spotMax, steepness, true);

					nameSimilarity = new SweetSpotSimilarity();
					// Titles of 0 to 20 terms get a flat norm, and with steepness 0.0 the norm
					// does not decay outside that range either.
					nameSimilarity.setLengthNormFactors(0, 20, 0.0f, true);
				}

				@Override
				public Similarity get(String field) {
					if ("comment".equalsIgnoreCase(field)) {
						return commentSimilarity;
					}
					if ("title".equalsIgnoreCase(field)) {
						return nameSimilarity;
					}

					return defaultSimilarity;
				}
			};

			return perFieldSimilarity;
		}

		logger.info("Using default similarity");
		return new ClassicSimilarity();
	}

	/**
	 * The {@link SearcherManager} factory. NOTE: The factory is not responsible for releasing - closing - index searcher. Searchers must be
	 * released after use by calling {@link #release(IndexSearcher)} and not closing explicitly (to work within multi-thread environment).
	 *
	 * @return {@link SearcherManager}
	 * @throws IOException Error
	 */
	private static SearcherManager getSearcherManager() throws IOException {
		boolean runningTest = Config.isRunningTests();
		// While tests run, the manager is closed and rebuilt on every call so each test sees the
		// current index directory; otherwise one manager is created lazily and kept.
		if (searcherManager == null || runningTest) {
			if (runningTest && searcherManager != null) {
				searcherManager.close();
			}
			searcherManager = createSearcherManager();
		}
		return searcherManager;
	}

	public static SearcherManager getCurrentSearcherManager() {
		return searcherManager;
	}

	public static void setCurrentSearcherManager(SearcherManager sm) {
		searcherManager = sm;
	}

	private static synchronized SearcherManager createSearcherManager() throws IOException {
		File indexDir = EntityIndexer.getIndexDir();
		FSDirectory dir = FSDirectory.open(indexDir.toPath());
		// A null factory makes SearcherManager build plain IndexSearchers, so the similarity is
		// set on each acquired searcher instead.
		return new SearcherManager(dir, null);
	}

	/**
	 * Acquire an {@link IndexSearcher}. The index searcher reference counter will be incremented, you can release (close) it later by calling
	 * {@link #release(IndexSearcher)} method.
	 *
	 * @return {@link IndexSearcher}
	 * @throws IOException Error
	 */
	static public IndexSearcher acquireIndexSearcher()
		throws IOException {
		try {
			SearcherManager sm = getSearcherManager();
			IndexSearcher is = sm.acquire();
			// The similarity is set after every acquire, because a refreshed manager can hand out
			// a new searcher without it.
			is.setSimilarity(getSimilarity());

			int refCount = is.getIndexReader().getRefCount();
			// A count above 7 is only logged as a warning, which can point to searchers that were
			// acquired but never released.
			if (refCount > 7) {
				logger.warn("High index-reader ref-count: " + refCount);
			}
			else if (logger.isDebugEnabled()) {
				logger.debug("Acquired index-reader ref-count: " + refCount);
			}
			return is;
		}
		catch (IndexFormatTooOldException | IndexFormatTooNewException e) {
			logger.warn("Old Lucene index format, forcing reindex", e);
			// A reindex is started and the exception is still rethrown, so the caller's search
			// fails and later searches use the rebuilt index.
			Indexer.getInstance().reindex();
			throw e;
		}
	}

	/**
	 * Release (close) an acquired search.
	 *
	 * @param searcher {@link IndexSearcher}
	 * @throws IOException Error
	 */
	static public void release(IndexSearcher searcher)
		throws IOException {
		// This must be the manager the searcher came from; in tests getSearcherManager builds a
		// new manager on each call, so releasing to it may not hit the right one.
		SearcherManager sm = getSearcherManager();
		if (logger.isDebugEnabled()) {
			logger.debug("Releasing index-reader ref-count: " + searcher.getIndexReader().getRefCount());
		}
		sm.release(searcher);
	}

	/**
	 * Get a document by its ID. It acquires a new index searcher, finds the document, and releases the index searcher before the return.
	 *
	 * @param docId Document ID {@link IndexSearcher#doc(int)}
	 * @return {@link Document} by the specified ID
	 * @throws IOException Error
	 * @see IndexSearcher#doc(int)
	 */
	static public Document doc(int docId)
		throws IOException {
		IndexSearcher searcher = acquireIndexSearcher();
		try {
			return searcher.doc(docId);
		} finally {
			release(searcher);
		}
	}

	/**
	 * Fallback sort used when a requested sort field cannot be resolved.
	 */
	public static Sort sortByScoreOnly;

	static {
		sortByScoreOnly = new Sort(SortField.FIELD_SCORE);
	}

	/**
	 * Search.
	 *
	 * @param q {@link Query}
	 * @param hitLimit the max hits
	 * @param sort sort
	 * @return {@link TopDocs}
	 * @throws IOException Error
	 * @see IndexSearcher#search(Query, int)
	 * @see IndexSearcher#search(Query, int, Sort)
	 */
	static public TopDocs search(Query q, int hitLimit, Sort sort)
		throws IOException {
		TopDocs docs = null;

		IndexSearcher searcher = acquireIndexSearcher();
		try {
			if (sort == null) {
				docs = searcher.search(q, hitLimit);
			}
			else {
				// Lucene throws IllegalStateException for a missing sort field only in some index
				// states, so the search is retried with score-only ordering.
				try {
					docs = searcher.search(q, hitLimit, sort);
				}
				catch (IllegalStateException e) {
					// If Lucene can not find the sort field it behaves differently on
					// empty and non-empty index, so if we can not find it we fall back to
					// SCORE only sort
					logger.warn("Can not complete search with sort <" + sort + ">, returning with only SCORE sort!", e);
					docs = searcher.search(q, hitLimit, sortByScoreOnly);
				}
			}

			if (docs == null) {
				// Callers never get null back; an empty result has zero hits and no score docs.
				docs = new TopDocs(0, new ScoreDoc[0], 0);
			}

			return docs;
		} finally {
			release(searcher);
		}
	}

	/**
	 * Returns with the actual Lucene index-reader reference count. This is can be used to find leak in the reference counting.
	 * 
	 * +1, because we acquire a searcher to get the reference count value.
	 *
	 * @return The actual Lucene index-reader reference count
	 * @throws IOException Error
	 * @see IndexReader#getRefCount()
	 */
	static public int getRefCount()
		throws IOException {
		SearcherManager sm = getSearcherManager();
		IndexSearcher is = sm.acquire();
		try {
			// One is subtracted to discount the reference taken by this acquire.
			return is.getIndexReader().getRefCount() - 1;
		}
		finally {
			IndexSearcherFactory.release(is);
		}

	}

	/**
	 * Refresh
	 * 
	 * @throws IOException Error
	 */
	static public void refresh()
		throws IOException {
		SearcherManager sm = getSearcherManager();
		// maybeRefresh may return without refreshing if another thread is already refreshing.
		sm.maybeRefresh();

		int count = -1;
		IndexSearcher s = sm.acquire();
		try {
			count = s.getIndexReader().getRefCount() - 1;
		}
		finally {
			sm.release(s);
			if (Config.isRunningTests()) {
				// In tests the manager is closed here, and getSearcherManager builds a new one on
				// its next call.
				sm.close();
			}
		}

		// Report
		logger.info("Index-reader ref-count: " + count + " after refresh");

	}

	/**
	 * Force to close/forget the current searcher manager
	 * 
	 * @throws IOException
	 */
	static public void close()
		throws IOException {
		if (searcherManager != null) {
			// The field is cleared before closing so that later calls create a fresh manager
			// rather than reuse the closed one.
			SearcherManager sm = searcherManager;
			searcherManager = null;
			sm.close();
		}
	}

	@Override
	protected void finalize()
		throws Throwable {
		super.finalize();
		close();
	}

}
