package com.oblavel.codebeamer.config;

import com.google.common.base.MoreObjects;
import com.oblavel.codebeamer.config.utils.ConfigUtils;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.search.MimeTypeDocumentHandler;
import com.oblavel.codebeamer.search.analysis.CodebeamerTextQueryAnalyzer;
import com.oblavel.codebeamer.search.analysis.CustomizedStandardAnalyzer;
import com.oblavel.codebeamer.search.handler.DocumentHandler;

import java.util.List;
import java.util.Map;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.queryparser.classic.QueryParserBase;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.store.FSLockFactory;
import org.apache.lucene.store.LockFactory;
import org.apache.lucene.store.NoLockFactory;

/**
 * Configuration about the search functionality: indexer, matches, delay times, default operator, analyzer, document handlers
 */
public class SearchConfiguration implements ISaveableToConfig {
	private static final Logger log = Logger.getLogger(SearchConfiguration.class);

	/** Default search analyzer */
	public static final Class DEFAULT_SEARCH_ANALYZER = CustomizedStandardAnalyzer.class;

	/**
	 * Default search analyzer
	 */
	private String searchAnalyzer = DEFAULT_SEARCH_ANALYZER.getName();

	/** Default maximum document length to index is 10 MB */
	private long maxDocumentLengthToIndex = 10 * 1024 * 1024;
	
	/** Default search operator for query parser is AND */
	private QueryParser.Operator searchDefaultOperator = QueryParserBase.AND_OPERATOR;
	
	/** Default maximum number of matching search results */
	private int maxSearchMatching = 1000;
	
	/** max clause count */
	private int maxSearchClauseCount = 16000;

	/** Default search background processing delay in seconds */
	private static final Long searchBackgroundProcessingDelayDefault = new Long(4 * 60);
	private Long searchBackgroundProcessingDelay = searchBackgroundProcessingDelayDefault;

	/** Default search background processing period in seconds */
	private static final Long searchBackgroundProcessingPeriodDefault = new Long(60 * 60);
	private Long searchBackgroundProcessingPeriod = searchBackgroundProcessingPeriodDefault;

	/** Default value of similarity factor for fuzzy search */
	private float fuzzySimilarityFactor = 0.7f;

	/** Default value of maximum fuzzy terms used in the query for fuzzy search */
	private int maxFuzzyTerms = 10;

	/** Default value for shortWordLength - the short words (characters count less than this limit) won't use fuzzy search */
	private int shortWordLength = 3;
	
	/** Default value for COMPOUND FILE SYSTEM RATIO - The ratio of additional stored up Lucene index files while it is being written*/
	private double luceneCfsRatio = 0.1D;

	private LockFactory lockFactory = null;

	/**
	 * Read search configuration
	 * 
	 * @param config
	 * @param mimeTypeDocumentHandler
	 */
	public void read(Configuration config, MimeTypeDocumentHandler mimeTypeDocumentHandler) {
		String sa = StringUtils.trimToNull(config.getString("search.analyzer", null));
		if (sa != null) {
			searchAnalyzer = sa;
			log.info("Search Analyzer: <" + searchAnalyzer + ">");
		}

		String idx_size = StringUtils.trimToNull(config.getString("search[@max-indexing-size]"));
		if(idx_size != null && !idx_size.equals("standard"))
		{
			maxDocumentLengthToIndex = ConfigUtils.parseBytesNumber(idx_size, "Search max-indexing-size: ");
		}

		// get default operator
		if (StringUtils.equalsIgnoreCase("or", config.getString("search[@operator]", "and"))) {
			searchDefaultOperator = QueryParserBase.OR_OPERATOR;
		} else {
			searchDefaultOperator = QueryParserBase.AND_OPERATOR;
		}

		// maximum matches and max clause count
		maxSearchMatching = config.getInt("search[@matches]", maxSearchMatching);
		maxSearchClauseCount = config.getInt("search[@max-clause-count]", maxSearchClauseCount);
		if (maxSearchClauseCount > 0) {
			log.info("MaxClauseCount: " + maxSearchClauseCount);
			BooleanQuery.setMaxClauseCount(maxSearchClauseCount);
		}

		// get indexer parameters
		searchBackgroundProcessingPeriod = config.getLong("search[@period]", searchBackgroundProcessingPeriodDefault);
		log.info("Search background processing period: " + searchBackgroundProcessingPeriod);
		if (searchBackgroundProcessingPeriod > 0) {
			searchBackgroundProcessingDelay = config.getLong("search[@delay]", searchBackgroundProcessingDelayDefault);
		}

		// add custom document handler
		List list = config.getList("search.mime-mapping.mime-type");
		Map<String, DocumentHandler> handlers = mimeTypeDocumentHandler.getHandlers();
		for (int i = 0; i < list.size(); i++) {
			String className = StringUtils.trimToNull(config.getString("search.mime-mapping(" + i + ").class"));
			String mimeType = StringUtils.trimToNull(config.getString("search.mime-mapping(" + i + ").mime-type"));
			if (className == null) {
				//remove current handler
				handlers.remove(mimeType);
				continue;
			} else if (className == null || mimeType == null) {
				continue;
			}
			String encoding = StringUtils.trimToNull(config.getString("search.mime-mapping(" + i + ").character-encoding", null));
			log.info("mimeType <" + mimeType + "> class <" + className + "> encoding <" + StringUtils.defaultIfEmpty(encoding, "native") + ">");
			try {
				Class handlerClass = Class.forName(className);
				DocumentHandler handler = (DocumentHandler) handlerClass.newInstance();
				handler.setEncoding(encoding);
				handlers.put(mimeType, handler);
			} catch (Throwable ex) {
				log.error(ex.toString(), ex);
			}
		}

		//read maximum fuzzy terms
		maxFuzzyTerms = config.getInt("search[@max-fuzzy-terms]", maxFuzzyTerms);

		//read fuzzy similarity factor
		fuzzySimilarityFactor = config.getFloat("search[@fuzzy-similarity-factor]", fuzzySimilarityFactor);

		//read short word length
		shortWordLength = config.getInt("search[@short-word-length]", shortWordLength);

		luceneCfsRatio = config.getDouble("search[@lucene-cfs-ratio]", luceneCfsRatio);

		boolean isNolockFactory = config.getBoolean("search[@nolock-factory]", false);
		lockFactory = isNolockFactory ? NoLockFactory.INSTANCE : FSLockFactory.getDefault();

		log.debug("Search configuration is read: " + this);
	}

	public CodebeamerTextQueryAnalyzer getSearchAnalyzer() {
		try {
			Class analyzerClass = Class.forName(searchAnalyzer);
			return (CodebeamerTextQueryAnalyzer) analyzerClass.newInstance();
		} catch (Exception ex) {
			log.error(ex.toString(), ex);

			try {
				return (CodebeamerTextQueryAnalyzer) DEFAULT_SEARCH_ANALYZER.newInstance();
			} catch (Throwable t) {
				throw new CodebeamerRuntimeException("Can not create default search analyzer", t);
			}
		}
	}

	@Override
	public void save(Configuration config) {
		config.clearProperty("search[@delay]");
		config.clearProperty("search[@period]");

		Long delay = getSearchBackgroundProcessingDelay();
		if (delay >= 0 && !searchBackgroundProcessingDelayDefault.equals(delay)) {
			config.setProperty("search[@delay]", delay);
		}

		Long period = getSearchBackgroundProcessingPeriod();
		if (period >= 0 && !searchBackgroundProcessingPeriodDefault.equals(period)) {
			config.setProperty("search[@period]", period);
		}
	}

	/**
	 * @return the searchDefaultOperator
	 */
	public QueryParser.Operator getSearchDefaultOperator() {
		return searchDefaultOperator;
	}

	/**
	 * @return the searchBackgroundProcessingDelay
	 */
	public Long getSearchBackgroundProcessingDelay() {
		return searchBackgroundProcessingDelay;
	}

	/**
	 * @param searchBackgroundProcessingDelay
	 *        the searchBackgroundProcessingDelay to set
	 */
	public void setSearchBackgroundProcessingDelay(Long searchBackgroundProcessingDelay) {
		Long processingDelay = MoreObjects.firstNonNull(searchBackgroundProcessingDelay, 0L);

		this.searchBackgroundProcessingDelay = processingDelay < 0 ? Long.valueOf(0L) : processingDelay;
	}

	/**
	 * @return the searchBackgroundProcessingPeriod
	 */
	public Long getSearchBackgroundProcessingPeriod() {
		return searchBackgroundProcessingPeriod;
	}

	/**
	 * @param searchBackgroundProcessingPeriod
	 *        the searchBackgroundProcessingPeriod to set
	 */
	public void setSearchBackgroundProcessingPeriod(Long searchBackgroundProcessingPeriod) {
		Long processingPeriod = MoreObjects.firstNonNull(searchBackgroundProcessingPeriod, 0L);

		this.searchBackgroundProcessingPeriod = processingPeriod < 0 ? Long.valueOf(0L) : processingPeriod;
	}

	/**
	 * @return the maxMatching
	 */
	public int getMaxSearchMatching() {
		return maxSearchMatching;
	}

	/**
	 * Get configured max document length to index
	 * 
	 * @return
	 */
	public long getMaxDocumentLengthToIndex() {
		return maxDocumentLengthToIndex;
	}

	/**
	 * Set new value for max document length
	 * 
	 * @param maxDocumentLengthToIndex
	 */
	public void setMaxDocumentLengthToIndex(long maxDocumentLengthToIndex) {
		this.maxDocumentLengthToIndex = maxDocumentLengthToIndex;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}

	public void setFuzzySimilarityFactor(float fuzzySimilarityFactor) {
		this.fuzzySimilarityFactor = fuzzySimilarityFactor;
	}

	public float getFuzzySimilarityFactor() {
		return fuzzySimilarityFactor;
	}

	public void setMaxFuzzyTerms(int maxFuzzyTerms) {
		this.maxFuzzyTerms = maxFuzzyTerms;
	}

	public int getMaxFuzzyTerms() {
		return maxFuzzyTerms;
	}

	public void setShortWordLength(int shortWordLength) {
		this.shortWordLength = shortWordLength;
	}

	public int getShortWordLength() {
		return shortWordLength;
	}

	public void setLuceneCfsRatio(double luceneCfsRatio) {
		this.luceneCfsRatio = luceneCfsRatio;
	}

	public double getLuceneCfsRatio() {
		return luceneCfsRatio;
	}

	public LockFactory getLockFactory() {
		return lockFactory;
	}

}
