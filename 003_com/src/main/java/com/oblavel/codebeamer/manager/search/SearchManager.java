/*
 * Runs full-text searches against the Lucene index and turns the matching documents into database
 * objects the current user may see. The main entry point takes a user, a search form and a Spring
 * Errors object. It validates the form, resolves owner and date-range criteria, and works out the
 * project scope. It then runs two index queries, one for users and one for the other selected
 * types, into a shared list of documents. Each selected type then reads its ids from that list and
 * loads and permission-filters them through its DAO or manager, and file and symbol matches come
 * straight from the database. The manager is a singleton whose dependencies are injected through
 * setters; each method that obtains an index searcher closes it before returning.
 */
package com.oblavel.codebeamer.manager.search;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.form.SearchForm;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.EntityLabelManager;
import com.oblavel.codebeamer.manager.ForumPostManager;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.WorkingSetManager;
import com.oblavel.codebeamer.persistence.dao.BuildDao;
import com.oblavel.codebeamer.persistence.dao.EntityLabelDao;
import com.oblavel.codebeamer.persistence.dao.ScmChangeSetDao;
import com.oblavel.codebeamer.persistence.dao.SourceFileDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BuildDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.LabelDto;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.SourceFileDto;
import com.oblavel.codebeamer.persistence.dto.SourceFileSymbolDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.search.ArtifactIndexer;
import com.oblavel.codebeamer.search.BuildIndexer;
import com.oblavel.codebeamer.search.EntityIndexer;
import com.oblavel.codebeamer.search.EntityLabelIndexer;
import com.oblavel.codebeamer.search.ForumPostIndexer;
import com.oblavel.codebeamer.search.IdentifiableDtoIndexer;
import com.oblavel.codebeamer.search.Indexer;
import com.oblavel.codebeamer.search.ProjectIndexer;
import com.oblavel.codebeamer.search.PropertiesToFieldsCollector;
import com.oblavel.codebeamer.search.PropertyFieldAssignment;
import com.oblavel.codebeamer.search.ScmChangeSetIndexer;
import com.oblavel.codebeamer.search.TrackerItemAttachmentIndexer;
import com.oblavel.codebeamer.search.TrackerItemCommentIndexer;
import com.oblavel.codebeamer.search.TrackerItemIndexer;
import com.oblavel.codebeamer.search.UserIndexer;
import com.oblavel.codebeamer.search.query.TextQueryBaseParser;
import com.oblavel.codebeamer.search.query.TextQueryProcessor;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.struts.DateRange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanFilter;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.CachingWrapperFilter;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.FilterClause;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.search.RangeQuery;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.springframework.validation.Errors;

/**
 * Eagerly created singleton. Every DAO, manager and the indexer field start as null and must be
 * injected through the setters before any search method is called.
 */
public class SearchManager {
	private static final Logger logger = Logger.getLogger(SearchManager.class);

	/**
	 * Bit flags for the search form's searchOn value, each double the previous one: user 1,
	 * project 2, tracker 4, tracker attachment 8, forum 16, forum attachment 32, document 64,
	 * build 128, symbol 256, file 512, source commit 1024, label 2048. They are tested with a
	 * bitwise AND, so a searchOn of 5 selects users and tracker items.
	 */
	public static final int SEARCH_ON_USER = 1;
	public static final int SEARCH_ON_PROJECT = SEARCH_ON_USER * 2;
	public static final int SEARCH_ON_TRACKER = SEARCH_ON_PROJECT * 2;
	public static final int SEARCH_ON_TRACKER_ATTACHMENT = SEARCH_ON_TRACKER * 2;
	public static final int SEARCH_ON_FORUM = SEARCH_ON_TRACKER_ATTACHMENT * 2;
	public static final int SEARCH_ON_FORUM_ATTACHMENT = SEARCH_ON_FORUM * 2;
	public static final int SEARCH_ON_DOCUMENT = SEARCH_ON_FORUM_ATTACHMENT * 2;
	public static final int SEARCH_ON_BUILD = SEARCH_ON_DOCUMENT * 2;
	public static final int SEARCH_ON_SYMBOL = SEARCH_ON_BUILD * 2;
	public static final int SEARCH_ON_FILE = SEARCH_ON_SYMBOL * 2;
	public static final int SEARCH_ON_SRC_COMMIT = SEARCH_ON_FILE * 2;
	public static final int SEARCH_ON_LABEL = SEARCH_ON_SRC_COMMIT * 2;
	public static final int SEARCH_ON_ALL = 63743;
	
	/**
	 * Read from configuration once, at class load. It caps the hits of every index query and is
	 * also passed to SearchResults as its hit limit.
	 */
	private static final int maxSearchHits = Config.getMaxSearchHits();
	/**
	 * Symbol type list from configuration, passed unchanged to the source-file DAO when searching
	 * symbols.
	 */
	private static final String searchForSymbolTypes = Config.getSearchForSymbolTypes();
	
	/**
	 * The query-parser operator words AND, OR and NOT, kept as a set for string lookups.
	 */
	protected static final Set<String> reservedWords = new HashSet<String>(Arrays.asList(
				QueryParser.Operator.AND.toString(), QueryParser.Operator.OR.toString(), "NOT"));

	private UserDao userDao;
	private WorkingSetManager workingSetManager;
	private ProjectManager projectManager;
	private ArtifactManager artifactManager;
	private EntityLabelDao entityLabelDao;
	private BuildDao buildDao;
	private SourceFileDao sourceFileDao;
	private ForumPostManager forumPostManager;
	private ScmChangeSetDao scmChangeSetDao;
	private TrackerItemManager trackerItemManager;
	private EntityLabelManager entityLabelManager;
	
	/**
	 * Supplies a fresh IndexSearcher per search. Callers must close it through
	 * EntityIndexer.closeIndexSearcher.
	 */
	private Indexer indexer;

	/**
	 * Created when the class loads; the protected constructor allows subclasses but keeps outside
	 * code on getInstance.
	 */
	private static SearchManager instance = new SearchManager();

	protected SearchManager() {
	}

	public static SearchManager getInstance() {
		return instance;
	}
	
	public static int getMaxSearchHits() {
		return maxSearchHits;
	}
	
	/**
	 * Form-driven entry point. Returns null both when no index searcher is available and when
	 * validation or the search fails. In the failure case the reasons are recorded in errors, and
	 * the private overload closes the searcher on every path.
	 */
	@SuppressWarnings("unchecked")
	public SearchResults search(final UserDto user, final SearchForm searchForm, final Errors errors) {
		final IndexSearcher searcher = indexer.getIndexSearcher();
		
		if (searcher == null) {
			logger.error("No search index is available");
			return null;
		}
		
		return search(user, searcher, searchForm, errors);
	}

	/**
	 * Finds the ids of one entity class whose documents match the pattern in any of the given
	 * fields, optionally narrowed by one extra required term. Returns null for a blank pattern, an
	 * empty list when no searcher is available, and otherwise the ids in hit order. Query-size and
	 * I/O failures are logged and leave the list holding whatever was collected.
	 */
	@SuppressWarnings("unchecked")
	public List<Integer> search(final String pattern, final Class clazz, final String[] fields, final Term filterTerm) {
		// Checked before a searcher is obtained, so a blank pattern never opens the index.
		if (StringUtils.isBlank(pattern)) {
			return null;
		}
		
		List<Integer> result = new ArrayList<Integer>();
		final BooleanQuery query = new BooleanQuery();
		final TextQueryProcessor processor = getTextQueryProcessor();

		// Each field gets its own processed query joined as SHOULD, so a document matching the
		// pattern in any one field is a hit. Fields for which the processor returns null add
		// nothing.
		for (int i = 0; i < fields.length; i++) {
			final Query fieldQuery = processor.process(pattern, fields[i]);
			if (fieldQuery != null) {
				query.add(fieldQuery, BooleanClause.Occur.SHOULD);
			}
		}

		// Filter
		final BooleanQuery fltQuery = new BooleanQuery();
		// The class's type term both restricts the filter to that entity type and, through its
		// text, names the document field that holds the entity id, which is read at the id lookup
		// below.
		Term term = IdentifiableDtoIndexer.getTermByClass(clazz);
		TermQuery typeQuery = new TermQuery(term);
		fltQuery.add(typeQuery, BooleanClause.Occur.MUST);
		
		// Add filter condition to the filter Query
		if (filterTerm != null) {
			TermQuery filterTermQuery = new TermQuery(filterTerm);
			fltQuery.add(filterTermQuery, BooleanClause.Occur.MUST);
		}

		// The type term and the optional filter term are both MUST clauses, so a hit has to carry
		// both; the filter is cached for the lifetime of this wrapper.
		final Filter filter = new CachingWrapperFilter(new QueryWrapperFilter(fltQuery));

		// Process the query
		IndexSearcher searcher = indexer.getIndexSearcher();
		
		// Nothing to close here, since no searcher was opened.
		if (searcher == null) {
			return Collections.EMPTY_LIST;
		}
		
		try {
			final TopDocs docs = searcher.search(query, filter, getMaxSearchHits());
			// totalHits can exceed the returned score documents when more than getMaxSearchHits()
			// documents match; only the returned ones are read.
			final int matchingDocs = (docs.scoreDocs == null) ? 0 : docs.scoreDocs.length;
			logger.info("Found " + docs.totalHits + "/" + matchingDocs + " hits for query <" + query + "> filter <" + fltQuery + ">");
	
			for (int i = 0; i < matchingDocs; i++) {
				Document doc = searcher.doc(docs.scoreDocs[i].doc);
				// Documents without the id field are skipped, and a non-numeric value is logged
				// and skipped without ending the loop.
				String f = doc.get(term.text());
				if (f != null) {
					try {
						result.add(Integer.valueOf(f));
					} catch (Throwable ex) {
						logger.warn(ex.getMessage(), ex);
					}
				}
			}
		} catch (BooleanQuery.TooManyClauses ex) {
			logger.warn(ex.getMessage() + " MaxClauseCount: " + BooleanQuery.getMaxClauseCount() + ", query <" + query + "> filter <" + fltQuery + ">", ex);
		} catch (IOException ex) {
			logger.error("IOException", ex);
		} finally {
			// Runs after success and after the caught exceptions alike; a failure to close is
			// ignored.
			try {
				EntityIndexer.closeIndexSearcher(searcher);
			} catch (IOException ignored) {}
		}

		return result;
	}


	/**
	 * Calculate searching parameters and invoke the search in the Lucene index.
	 * 
	 * @return the search results.
	 */
	private SearchResults search(UserDto user, IndexSearcher searcher, SearchForm searchForm, Errors errors) {
		// filterPattern must be non-null because its length is read below, while ownerPattern may
		// be null.
		String filterPattern = searchForm.getFilter();
		String ownerPattern = searchForm.getOwnerPattern();

		DateRange created;

		// A non-blank duration text takes precedence over explicit from/to dates. Only the from/to
		// form is built with the user and given the user's date format.
		if (StringUtils.trimToNull(searchForm.getCreatedAtDuration()) != null) {
			created = new DateRange(searchForm.getCreatedAtDuration());
		} else {
			created = new DateRange(searchForm.getCreatedAtFrom(), searchForm.getCreatedAtTo(), user);
			created.setDateFormat(user.getDateFormat());
		}

		DateRange modified;

		if (StringUtils.trimToNull(searchForm.getLastModifiedAtDuration()) != null) {
			modified = new DateRange(searchForm.getLastModifiedAtDuration());
		} else {
			modified = new DateRange(searchForm.getLastModifiedAtFrom(), searchForm.getLastModifiedAtTo(), user);
			modified.setDateFormat(user.getDateFormat());
		}

		// With no text pattern, no owner pattern and no date bound of either kind there is nothing
		// to search on, so a required-field error is recorded and the searcher is closed. The
		// method then falls through to return null.
		if (filterPattern.length() == 0 && ownerPattern == null
				&& created.getBeginTime() == null && created.getEndTime() == null
				&& modified.getBeginTime() == null && modified.getEndTime() == null) {

			Object[] errorArgs = new Object[] { "Search pattern" };
			errors.rejectValue("filter", "errors.required", errorArgs, "Search pattern is required");
			try {
				EntityIndexer.closeIndexSearcher(searcher);
			} catch (IOException ex) {
				logger.error(ex.getMessage(), ex);
			}
		} else {
			SearchResults searchResults;
			Analyzer analyzer = Config.getSearchAnalyzer();

			try {
				List<Integer> owners = null;
				// An owner pattern that resolves to no user records an error, which ends the
				// search at the error check below.
				if (StringUtils.isNotBlank(ownerPattern)) {
					owners = searchForOwners(analyzer, searcher, ownerPattern);
                    if (owners == null || owners.isEmpty()) {
                        Object[] errorArgs = new Object[] { ownerPattern };
					    errors.rejectValue("ownerPattern", "error", errorArgs, null);
                    }
                    else {
                    	// With 100 or more matching owners the list is dropped, so the search runs
                    	// without any owner restriction rather than with that many owner clauses.
                    	if (owners.size() >= 100) {
                    		logger.warn("Found lot of owners ("+owners.size()+") ignoring them");
                    		owners = null;
                    	}
                    }
				}

				if (!created.isRangeValid()) {
					errors.rejectValue("createdAtDuration", "errors.start.close.date");
				}
				if (!modified.isRangeValid()) {
					errors.rejectValue("lastModifiedAtDuration", "errors.start.close.date");
				}

				// Every validation error from the steps above is collected before this check, so
				// the form shows all of them at once. The return still passes through the finally
				// block that closes the searcher.
				if (errors.getErrorCount() != 0) {
					return null;
				}

				searchResults = search(user, analyzer, searcher, searchForm, filterPattern, owners, created, modified);
		
				return searchResults;
		
			} catch (BooleanQuery.TooManyClauses ex) {
				logger.warn("Error during searching for pattern <" + filterPattern + ">;" + ex
								+ " MaxClauseCount: " + BooleanQuery.getMaxClauseCount(), ex);
				Object[] args = new Object[] { BooleanQuery.getMaxClauseCount(), filterPattern };
				errors.rejectValue("filter", "search.too.many.clauses.error", args, "Too many clauses generated by your search query");				
			} catch (ParseException ex) {
				logger.warn("Query parse Exception.", ex);
				errors.rejectValue("filter", "search.parse.error");
			} catch (Throwable ex) {
				logger.error(ex.toString(), ex);
				errors.reject("search.error");
			} finally {
				// Runs on every path out of the try, including the early return and the normal
				// result return.
				try {
					EntityIndexer.closeIndexSearcher(searcher);
				} catch (IOException ex) {
					logger.error(ex.getMessage(), ex);
				}
				searcher = null;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the ids of the groups Acl reports for this user and permission, in Acl's order with
	 * duplicates removed. When projectIdString holds at least one parseable id, only those ids are
	 * kept. For example, groups 3, 5, 7 with "5,7,9" give [5, 7], while with "" they give [3, 5,
	 * 7]. Returns an empty list when Acl returns no groups.
	 */
	protected List<Integer> getUserProjectIdList(UserDto user, PermissionDto permission, String projectIdString) {
		Collection<GroupDto> projects = Acl.getUserGroups(user, 2, -1, permission);
		if (projects.isEmpty()) {
			return Collections.emptyList();
		}

		// A null result means no usable ids were given, which disables the filter rather than
		// filtering everything out.
		Set<Integer> profileFilter = parseProjectIdString(projectIdString);
		Set<Integer> projectIds = new LinkedHashSet<Integer>();
		
		for (GroupDto project : projects) {
			Integer id = (project == null) ? null : project.getObjectId();
			// A null group yields a null id, which is kept only when there is no filter.
			if (profileFilter == null || profileFilter.contains(id)) {
				projectIds.add(id);
			}
		}

		return new ArrayList<Integer>(projectIds);
	}

	private Set<Integer> parseProjectIdString(String projectIdString) {
		// Project id lists are joined with commas, so split on commas as well as whitespace
		String[] projectIdArray = StringUtils.split(projectIdString, ", \t\r\n");
		Set<Integer> profileFilter = new HashSet<Integer>();

		// Each piece that is not an integer is dropped silently, so "4, x, 6" yields {4, 6}.
		if (projectIdArray != null && projectIdArray.length != 0) {
			for (int i = 0; i < projectIdArray.length; i++) {
				try {
					profileFilter.add(Integer.valueOf(projectIdArray[i]));
				} catch (Throwable ex) {}
			}
		}
		
		// Null rather than an empty set, which callers read as no filter.
		if (profileFilter.isEmpty()) {
			return null;
		} else {
			return profileFilter;
		}
	}
	
	/**
	 * Reads the named field of each returned score document in hit order and parses it as an
	 * integer. Documents lacking the field are skipped, and parse failures are logged and skipped.
	 * Always returns a list, which is empty when hits or its score documents are null.
	 */
	@SuppressWarnings("unchecked")
	private List<Integer> getIdsFromHits(IndexSearcher searcher, TopDocs hits, String field) throws CorruptIndexException, IOException {
		List<Integer> ids = new ArrayList<Integer>();
		
		if (hits != null && hits.scoreDocs != null) {
			int len = hits.scoreDocs.length;

			for (int i = 0; i < len; i++) {
				Document doc = searcher.doc(hits.scoreDocs[i].doc);

				try {
					String idTerm = doc.get(field);
					if (idTerm != null) {
						Integer id = Integer.valueOf(idTerm);
						ids.add(id);
					}
				} catch (Throwable ex) {
					logger.error("Couldn't get value for field <" + field + ">", ex);
				}
			}
		}
		
		return ids;
	}

	/**
	 * Convert the list of documents into a map of the fields that matches the specified key field(e.g "user_id"). The Key of the Map is
	 * the value of the specified field, value is the index of the document in the document list(specified as documents parameter).
	 * 
	 * @param docs list of documents
	 * @param field field, which value will be the key of the converted map
	 * @return a map representing index of values of the specified field in the document list.
	 */
	private Map<Integer,Integer> getIdMapFromHits(List<Document> docs, String field) {
		return getIdMapFromHits(docs, field, 0);
	}

	/**
	 * Convert the list of documents into a map of the fields that matches the specified key field(e.g "user_id"). The Key of the Map is
	 * the value of the specified field, value is the index of the document in the document list(specified as documents parameter).
	 * 
	 * @param docs list of documents
	 * @param field field, which value will be the key of the converted map
	 * @param posOffset position offset of the current result when grouping multiple results with same type
	 * @return a map representing index of values of the specified field in the document list.
	 */
	private Map<Integer,Integer> getIdMapFromHits(List<Document> docs, String field, int posOffset) {
		// Uses a TreeMap, so keys come back in ascending id order. A repeated id keeps the
		// position of its last document. For example, with offset 0 and documents carrying ids 5,
		// (none), 3, 5, the result is {3=2, 5=3}. The list may mix documents of every type, and
		// only those carrying the field are counted.
		if (docs != null) {
			Map<Integer,Integer> idMap = new TreeMap<Integer,Integer>();

			for (int i = 0; i < docs.size(); i++) {
				try {
					String idTerm = docs.get(i).get(field);
					if (idTerm != null) {
						Integer id = Integer.valueOf(idTerm);
						// The stored value is the document's index in the list shifted by
						// posOffset; it becomes the hit position passed to SearchResults.addHit.
						idMap.put(id, i + posOffset);
					}
				} catch (Throwable ex) {
					logger.error("Couldn't get value for field <" + field + ">", ex);
				}
			}
			
			return idMap;
		} else {
			return null;
		}
	}
	
	/**
	 * Treats the search pattern as a direct entity id when it is numeric, optionally prefixed with
	 * '#'. For example, "#42" and "# 42" both give 42, while "42a" and a null pattern give null.
	 */
	private Integer getIdTerm(String pattern) {
		try {
			if (pattern.startsWith("#")) {
				pattern = pattern.substring(1).trim();
			}
			return Integer.valueOf(pattern);
		} catch (Exception ex) {
			logger.debug("Cannot convert to Integer;" + ex.getMessage());
		}
		
		return null;
	}

	/**
	 * Builds the text query and the composite filter and runs one sorted index search. It returns
	 * null when an owner list was given but is empty. Otherwise it returns the top documents, at
	 * most maxSearchHits. When result is non-null, the rewritten query is also stored on it.
	 */
	@SuppressWarnings("unchecked")
	protected TopDocs getLuceneDocuments(final Analyzer analyzer, final IndexSearcher searcher, final SearchResults result,
			Set<Integer> projIds, String searchPattern, boolean isLuceneQuery, 
			List<Term> typeTermProjectAware, List<Term> typeTermGeneral,
			List<String> fields, List<Integer> owners, DateRange created, DateRange modified) throws IOException, ParseException {
		// An empty owner list means the owner pattern matched nobody, so no document could
		// qualify.
		if (owners != null && owners.isEmpty()) {
			logger.warn("No owner matches");
			return null;
		}

		final long startSearchTime = System.currentTimeMillis();
		final TextQueryProcessor processor = getTextQueryProcessor();
		// Decided once from the raw pattern and applied to every per-field QueryParser.
		final boolean hasLeadingWildcard = hasLeadingWildcard(searchPattern);

		final BooleanQuery query = new BooleanQuery();
		int i = 0;
		Set<String> flds = new HashSet<String>();
		// An empty pattern adds no text clauses at all, leaving owners as the only query content.
		// Repeated field names are skipped via flds, so each field is queried once even when
		// several indexers list it.
		while (searchPattern.length() != 0 && i < fields.size()) {
			String f = fields.get(i++);
			if (!flds.contains(f)) {
				flds.add(f);

				// TextQueryProcessor
				if (!isLuceneQuery) {
					// Plain-text mode. The processor turns the pattern into a query for this one
					// field, or null, in which case nothing is added.
					final Query fieldQuery = processor.process(searchPattern, f);
					if (fieldQuery != null) {
						query.add(fieldQuery, BooleanClause.Occur.SHOULD);
					}
				}
				// Standard Lucene Query
				else {
					// Lucene syntax mode. The pattern is parsed once per field with that field as
					// the default, and each parse can throw ParseException to the caller.
					QueryParser qp = new QueryParser(f, analyzer);
					qp.setAllowLeadingWildcard(hasLeadingWildcard);
					qp.setDefaultOperator(Config.getSearchDefaultOperator());
					query.add(qp.parse(searchPattern), BooleanClause.Occur.SHOULD);
				}
			}
		}

		final BooleanQuery fltProjectAwareQuery = new BooleanQuery();
		final BooleanQuery fltGeneralQuery = new BooleanQuery();

		final BooleanQuery fltQuery = new BooleanQuery();

		// Filter the search to the general and project aware types.
		filterForTypes(typeTermGeneral, fltGeneralQuery, true);

		if (typeTermProjectAware != null && !typeTermProjectAware.isEmpty()) {
			filterForTypes(typeTermProjectAware, fltProjectAwareQuery, false);
			filterForProjects(projIds, fltProjectAwareQuery);
		}

		// Add the owners query
		if (owners != null && !owners.isEmpty()) {
			final BooleanQuery ownerQuery = new BooleanQuery();

			for (Integer owner : owners) {
				final TermQuery termQuery = new TermQuery(new Term("owner_id", owner.toString()));
				ownerQuery.add(termQuery, BooleanClause.Occur.SHOULD);
			}

			// With a pattern the owners only filter the hits, otherwise they are the query itself.
			if (searchPattern.length() != 0) {
				fltQuery.add(ownerQuery, BooleanClause.Occur.MUST);
			} else {
				query.add(ownerQuery, BooleanClause.Occur.MUST);
			}
		}

		// Add date range filters
		addDateRangeFilter(fltQuery, modified, "modified_at");
		addDateRangeFilter(fltQuery, created, "created_at");

		// Add Filters
		BooleanFilter filter = new BooleanFilter();
		// The general and project-aware type filters join as SHOULD clauses and the owner/date
		// filter as a MUST clause. A filter query with no clauses is left out entirely.
		if (fltGeneralQuery.getClauses() != null && fltGeneralQuery.getClauses().length > 0) {
			filter.add(new FilterClause(new QueryWrapperFilter(fltGeneralQuery), BooleanClause.Occur.SHOULD));
		}
		if (fltProjectAwareQuery.getClauses() != null && fltProjectAwareQuery.getClauses().length > 0) {
			filter.add(new FilterClause(new QueryWrapperFilter(fltProjectAwareQuery), BooleanClause.Occur.SHOULD));
		}
		if (fltQuery.getClauses() != null && fltQuery.getClauses().length > 0) {
			filter.add(new FilterClause(new QueryWrapperFilter(fltQuery), BooleanClause.Occur.MUST));
		}

		final Filter compositeFilter = new CachingWrapperFilter(filter);

		// MAIN QUERY IS PROCESSED HERE
		Sort sort = new Sort(new SortField[] { SortField.FIELD_SCORE, new SortField("modified_at", 4),
							new SortField("created_at", 4) });
		// Sorted by relevance first, with the modification date and then the creation date as
		// tie-breakers.
		final TopDocs topDocs = search(searcher, query, compositeFilter, maxSearchHits, sort);

		final int matches = topDocs.totalHits;
		final long endSearchTime = System.currentTimeMillis();
		
		// Store the re-written query for advanced search purposes
		if (result != null) {
			// Rewriting against the index reader expands wildcard and similar terms, so the stored
			// query shows the concrete terms that were searched.
			result.setSearchQuery(query.rewrite(searcher.getIndexReader()));
		}
		
		logger.info(matches + " hits (" + (endSearchTime - startSearchTime) + " ms. for query: " + query
				+ " projectFilter: " + compositeFilter);

		return topDocs;
	}
	
	/**
	 * Convenience form without sorting.
	 */
	private TopDocs search(IndexSearcher searcher, Query query, Filter filter, int hitLimit) throws IOException {
		return search(searcher, query, filter, hitLimit, null);
	}
	
	/**
	 * Returns null when query is null. Without a filter the search also ignores sort; otherwise
	 * the sorted or unsorted filtered search is used.
	 */
	private TopDocs search(IndexSearcher searcher, Query query, Filter filter, int hitLimit, Sort sort) throws IOException {
		TopDocs docs = null;
		if (query != null) {
			if (filter != null) {
				if (sort != null) {
					docs = searcher.search(query, filter, hitLimit, sort);
				} else {
					docs = searcher.search(query, filter, hitLimit);
				}
			} else {
				docs = searcher.search(query, hitLimit);
			}
		}
	
		return docs;
	}
	
	/**
	 * A null set adds nothing. Otherwise a document must carry at least one of the given project
	 * ids; the set is iterated without a null check on its elements.
	 */
	private void filterForProjects(Set<Integer> projectIds, BooleanQuery filterQuery) {
		if (projectIds != null) {
			final BooleanQuery projectQuery = new BooleanQuery();

			for (Integer id : projectIds) {
				TermQuery projIdQuery = new TermQuery(new Term("project_id", id.toString()));
				projectQuery.add(projIdQuery, BooleanClause.Occur.SHOULD);
			}

			filterQuery.add(projectQuery, BooleanClause.Occur.MUST);
		}
	}

	/**
	 * Adds one SHOULD clause per type term, so a document of any listed type passes.
	 */
	private void filterForTypes(List<Term> types, BooleanQuery filterQuery, boolean isGeneral) {
		for (Term type : types) {
			filterForType(type, filterQuery, isGeneral);
		}
	}

	private void filterForType(Term type, BooleanQuery filterQuery) {
		filterForType(type, filterQuery, false);
	}

	/**
	 * In the general list the artifact type term is replaced by a nested query. There the
	 * artifact_type term is a MUST clause, so it is required, and the type term is an optional
	 * SHOULD beside it. Every other type becomes a plain SHOULD term clause.
	 */
	private void filterForType(Term type, BooleanQuery filterQuery, boolean isGeneral) {
		if (isGeneral && type.equals(IdentifiableDtoIndexer.getTermByClass(ArtifactDto.class))) {
			TermQuery typeQuery = new TermQuery(type);
			TermQuery subTypeQuery = new TermQuery(new Term("artifact_type", String.valueOf(8)));

			BooleanQuery artifactQuery = new BooleanQuery();
			artifactQuery.add(typeQuery, BooleanClause.Occur.SHOULD);
			artifactQuery.add(subTypeQuery, BooleanClause.Occur.MUST);

			filterQuery.add(artifactQuery, BooleanClause.Occur.SHOULD);
		} else {
			TermQuery typeQuery = new TermQuery(type);

			filterQuery.add(typeQuery, BooleanClause.Occur.SHOULD);
		}
	}

	/**
	 * True when a word after a space or the whole pattern begins with a wildcard. For example,
	 * "foo *bar" and "*bar" give true, while "foo*" gives false.
	 */
	private boolean hasLeadingWildcard(String pattern) {
		return (StringUtils.contains(pattern, " *") || StringUtils.contains(pattern, " ?") || StringUtils.startsWith(pattern, "*"));
	}

	/**
	 * Adds nothing for a null or invalid range or one without bounds. A missing begin or end
	 * leaves that side of the range open, and both bounds are inclusive.
	 */
	private void addDateRangeFilter(final BooleanQuery fltQuery, final DateRange dateRange, final String field) {
		if (dateRange != null && dateRange.isRangeValid()) {
			if (dateRange.getBeginTime() != null || dateRange.getEndTime() != null) {
				Term low = null;
				if (dateRange.getBeginTime() != null) {
					String date = IdentifiableDtoIndexer.dateToString(dateRange.getBeginTime());
					low = new Term(field, date);
				}

				Term high = null;
				if (dateRange.getEndTime() != null) {
					String date = IdentifiableDtoIndexer.dateToString(dateRange.getEndTime());
					high = new Term(field, date);
				}
				
				// Dates are converted with the indexer's own date formatting so that the range
				// terms compare with the indexed values.
				RangeQuery date_rng = new RangeQuery(low, high, true);
				
				if (logger.isDebugEnabled()) {
					logger.debug("Date-range: " + date_rng);
				}
				
				fltQuery.add(date_rng, BooleanClause.Occur.MUST);
			}
		}
	}


	/**
	 * Perform text-based search for the entity types selected in the search form, such as
	 * users, projects, artifacts, tracker items, files and symbols.
	 * 
	 * @return the search results.
	 * @throws IOException
	 * @throws ParseException
	 */
	private SearchResults search(UserDto user, Analyzer analyzer, IndexSearcher searcher,
				SearchForm searchForm, String searchPattern, List<Integer> owners, DateRange created, DateRange modified) 
					throws IOException, ParseException {
		
		// A comma-separated id string that drives the project filter and the permission checks
		// below.
		String projectIds = calculateProjectScope(user, searchForm);

		// Two index passes fill one hits list. The first searches users only and has no project
		// restriction, while the second covers labels, projects and the project-aware types.
		// Afterwards each selected type picks its own ids out of the combined list.
		int searchOn = searchForm.getSearchOn();
		
		List<Term> typesGeneral = new LinkedList<Term>();
		List<Term> typesProjectAware = new LinkedList<Term>();
		List<String> fields = new LinkedList<String>();
		List<PropertyFieldAssignment> searchPfaList = new ArrayList<PropertyFieldAssignment>();
		PropertiesToFieldsCollector collector = new PropertiesToFieldsCollector();
		List<Document> hits = new LinkedList<Document>();
		SearchResults result = new SearchResults(maxSearchHits);
		
		// When the user flag is off, this pass runs with no types and no fields, so only an owner
		// clause can make up its query.
		if ((searchOn & SEARCH_ON_USER) != 0) {
			typesGeneral.add(IdentifiableDtoIndexer.getTermByClass(UserDto.class));
			searchPfaList.addAll(collector.getPropertiesToFieldsForIndexer(UserIndexer.class));
		}
		
		for (PropertyFieldAssignment pfa : searchPfaList) {
			fields.add(pfa.getField());
		}
		
		// The null project set and empty project-aware list mean users are never narrowed by
		// project.
		TopDocs topDocs = getLuceneDocuments(analyzer, searcher, result, null, searchPattern, searchForm.isLuceneQuery(), 
								typesProjectAware, typesGeneral, fields, owners, created, modified);
		if (topDocs != null && topDocs.scoreDocs.length > 0) {
			int len = topDocs.scoreDocs.length;
			
			for (int i = 0; i < len; i++) {
				Document doc = searcher.doc(topDocs.scoreDocs[i].doc);
				hits.add(doc);
			}
		}
		
		// The lists are reused for the second pass, so the user type and fields must not carry
		// over into it.
		typesGeneral.clear();
		searchPfaList.clear();
		fields.clear();
		
		if ((searchOn & SEARCH_ON_LABEL) != 0) {
			typesGeneral.add(IdentifiableDtoIndexer.getTermByClass(LabelDto.class));
			searchPfaList.addAll(collector.getPropertiesToFieldsForIndexer(EntityLabelIndexer.class));
		}
		if ((searchOn & SEARCH_ON_PROJECT) != 0) {
			typesGeneral.add(IdentifiableDtoIndexer.getTermByClass(ProjectDto.class));
			searchPfaList.addAll(collector.getPropertiesToFieldsForIndexer(ProjectIndexer.class));
		}
		
		// These stay null unless their flags are set. The build and commit resolvers run only
		// under those same flags, so they always receive a computed list.
		List<Integer> allowedProjectIdsBuild = null;
		List<Integer> allowedProjectIdsScmCommit = null;
		
		// Builds are searched only when the user has build permission in at least one project of
		// the scope. Otherwise the type is left out of the query and the resolver later finds no
		// build ids.
		if ((searchOn & SEARCH_ON_BUILD) != 0) {
			allowedProjectIdsBuild = getUserProjectIdList(user, Acl.findPermission("build_view"), projectIds);
			if (!allowedProjectIdsBuild.isEmpty()) {
				typesProjectAware.add(IdentifiableDtoIndexer.getTermByClass(BuildDto.class));
				searchPfaList.addAll(collector.getPropertiesToFieldsForIndexer(BuildIndexer.class));
			} else {
				logger.info("User (" + user.getName() + ") has no build access to projects: (" + projectIds + ")");
			}
		}
		
		// Documents are project-aware, but when users are also searched they are added to the
		// general types too. There filterForType requires a specific artifact_type term for them.
		if ((searchOn & SEARCH_ON_DOCUMENT) != 0) {
			typesProjectAware.add(IdentifiableDtoIndexer.getTermByClass(ArtifactDto.class));
			searchPfaList.addAll(collector.getPropertiesToFieldsForIndexer(ArtifactIndexer.class));
			if ((searchOn & SEARCH_ON_USER) != 0) {
				typesGeneral.add(IdentifiableDtoIndexer.getTermByClass(ArtifactDto.class));
			}
		}
		// The forum post field named attachmentFileName is searched only when the forum attachment
		// flag is also set; all other forum fields are always searched.
		if ((searchOn & SEARCH_ON_FORUM) != 0) {
			typesProjectAware.add(IdentifiableDtoIndexer.getTermByClass(ForumPostDto.class));
			List<PropertyFieldAssignment> pfaList = collector.getPropertiesToFieldsForIndexer(ForumPostIndexer.class);
			for (PropertyFieldAssignment pfa : pfaList) {
				if (StringUtils.equals(pfa.getProperty(), "attachmentFileName")) {
					if ((searchOn & SEARCH_ON_FORUM_ATTACHMENT) != 0) {
						searchPfaList.add(pfa);
					}
				} else {
					searchPfaList.add(pfa);
				}
			}
		}
		
		// Same permission gate as builds, using the scm permission.
		if ((searchOn & SEARCH_ON_SRC_COMMIT) != 0) {
			allowedProjectIdsScmCommit = getUserProjectIdList(user, Acl.findPermission("scm_view"), projectIds);
			if (!allowedProjectIdsScmCommit.isEmpty()) {
				typesProjectAware.add(IdentifiableDtoIndexer.getTermByClass(ScmChangeSetDto.class));
				searchPfaList.addAll(collector.getPropertiesToFieldsForIndexer(ScmChangeSetIndexer.class));
			} else {
				logger.info("User (" + user.getName() + ") has no scm access to projects: (" + projectIds + ")");
			}
		}
		
		// Comment fields always join tracker item fields; attachment fields join only under their
		// own flag.
		if ((searchOn & SEARCH_ON_TRACKER) != 0) {
			typesProjectAware.add(IdentifiableDtoIndexer.getTermByClass(TrackerItemDto.class));
			searchPfaList.addAll(collector.getPropertiesToFieldsForIndexer(TrackerItemIndexer.class));
			searchPfaList.addAll(collector.getPropertiesToFieldsForIndexer(TrackerItemCommentIndexer.class));
			if ((searchOn & SEARCH_ON_TRACKER_ATTACHMENT) != 0) {
				searchPfaList.addAll(collector.getPropertiesToFieldsForIndexer(TrackerItemAttachmentIndexer.class));
			}
		}

		for (PropertyFieldAssignment pfa : searchPfaList) {
			fields.add(pfa.getField());
		}
		// Parses the scope string on commas only; an empty scope yields an empty set.
		Set<Integer> projectIdSet = createProjectFilter(projectIds);
		
		// Documents from both passes end up in the same hits list, users first.
		topDocs = getLuceneDocuments(analyzer, searcher, result, projectIdSet, 
						searchPattern, searchForm.isLuceneQuery(), typesProjectAware, typesGeneral, fields, owners, created, modified);
		if (topDocs != null && topDocs.scoreDocs.length > 0) {
			int len = topDocs.scoreDocs.length;
			
			for (int i = 0; i < len; i++) {
				Document doc = searcher.doc(topDocs.scoreDocs[i].doc);
				hits.add(doc);
			}
		}
		
		// Retrieve and filter the found results from the database.
		if ((searchOn & SEARCH_ON_USER) != 0) {
			// The offset equals the size of the whole combined list, so user positions start after
			// every collected document.
			resolveUsers(result, hits, searchPattern, hits.size());
		}
		if ((searchOn & SEARCH_ON_LABEL) != 0) {
			resolveLabels(result, hits, user, searchPattern);
		}
		if ((searchOn & SEARCH_ON_PROJECT) != 0) {
			resolveProjects(result, hits, user);
		}
		if ((searchOn & SEARCH_ON_BUILD) != 0) {
			resolveBuilds(result, hits, user, allowedProjectIdsBuild);
		}
		if ((searchOn & SEARCH_ON_DOCUMENT) != 0) {
		    resolveDocuments(result, hits, user, projectIdSet);
		}
		if ((searchOn & SEARCH_ON_FORUM) != 0) {
			resolveForums(result, hits, user);
		}
		if ((searchOn & SEARCH_ON_SRC_COMMIT) != 0) {
			resolveSrcCommits(result, hits, user, allowedProjectIdsScmCommit);
		}
		if ((searchOn & SEARCH_ON_TRACKER) != 0) {
			resolveTrackerItems(result, hits, user);
		}
		// Files and symbols are not read from the index. They come from the database, limited to
		// projects where the user may view source code.
		if ((searchOn & SEARCH_ON_FILE) != 0) {
			searchForFiles(result, user, searchPattern, projectIds);
		}
		if ((searchOn & SEARCH_ON_SYMBOL) != 0) {
			result.setSymbols(searchForSymbols(user, searchPattern, projectIds));
		}
		
		// Limit the return values to the pre-defined range
		result.limitHits();

		// Logged after limitHits, so the count reflects the capped result.
		logger.info("Return " + result.getMatches() + " hits for pattern: <" + searchPattern + ">");

		return result;
	}

	/**
	 * Splits on commas only, so each piece must be a bare number. For example, "3,x,7" gives {3,
	 * 7}, and pieces that fail to parse are logged at debug level and dropped. Always returns a
	 * set, empty for null or unparseable input.
	 */
	private Set<Integer> createProjectFilter(String projectIds) {
		Set<Integer> projectIdSet = new TreeSet<Integer>();
		if (projectIds != null) {
			List<String> projectIdList = Arrays.asList(StringUtils.split(projectIds, ","));
			for (String projectId : projectIdList) {
				try {
					Integer id = Integer.valueOf(projectId);
					projectIdSet.add(id);
				} catch (Throwable ex) {
					logger.debug("Invalid project id for query filter: <" + projectId + ">", ex);
				}
			}
		}
		return projectIdSet;
	}

	/**
	 * Calculate the scope of the search based on the specified search form.
	 * 
	 * @return the project identifiers of the projects where this user can search.
	 */
	private String calculateProjectScope(UserDto user, SearchForm searchForm) {
		// Get the list of the accessible  project identifiers
		String wsProjectList = StringUtils.join(PersistenceUtils.grabIds(projectManager.findByUserWorkingSet(user)).iterator(), ',');
		String allProjectList = StringUtils.join(PersistenceUtils.grabIds(projectManager.findAll(user)).iterator(), ',');
		// Falls back to every project the user can see, which is also what advanced searches end
		// with when neither scope flag is set.
		String projectIds = allProjectList;
		
		// Advanced scope: all projects, the form's own id list, or the projects of the chosen
		// working sets. With working sets, an empty selection falls back to all of the user's
		// working sets, and if those are empty too, to all projects.
		if (searchForm.isAdvanced()) {
			if (searchForm.isScopeProjects()) {
				if (searchForm.isScopeAllProjects()) {
					projectIds = allProjectList;
				} else {
					projectIds = searchForm.getProjIds();
				}
			} else if (searchForm.isScopeWorkingSets()) {
				List wsList = workingSetManager.findItemsByWorkingSet(user, searchForm.getWorkingSetIds());
				if (wsList == null || wsList.isEmpty()) {
					wsList = workingSetManager.findAll(user);
				}
				if (wsList != null && !wsList.isEmpty()) {
					projectIds = StringUtils.join(PersistenceUtils.grabIds(wsList).iterator(), ',');
				} else {
					projectIds = allProjectList;
				}
			}
		} else {// Regular searching 
			// Regular searches use the form's ids when given, otherwise the projects in the user's
			// working sets.
			if (StringUtils.isNotBlank(searchForm.getProjIds())) {
				projectIds = searchForm.getProjIds(); // specified project IDs
			} else {
				projectIds = wsProjectList; // projects of the user's working set
			}
		}
		return projectIds;
	}

	/**
	 * Retrieve the list of the matching user identifiers to the specified pattern.
	 * The resultset of this method is highly depends on the availability of the search indices.
	 * 
	 * @param ownerPattern the search pattern, a user id or name
	 * @return the list of the resolved user identifiers that matches with the specified pattern, or null
	 * @throws CorruptIndexException
	 * @throws IOException
	 */
	public List<Integer> searchForOwners(String ownerPattern) throws CorruptIndexException, IOException {
		// Public wrapper that opens its own searcher and closes it in finally, even when the
		// lookup throws.
		final Analyzer analyzer = Config.getSearchAnalyzer();
		final IndexSearcher searcher = indexer.getIndexSearcher();

		try {
			return searchForOwners(analyzer, searcher, ownerPattern);
		} finally {
			EntityIndexer.closeIndexSearcher(searcher);
		}
	}
	
	/**
	 * Resolves an owner pattern to user ids. A numeric pattern naming an existing user gives just
	 * that id. Otherwise a fuzzy match on the "text" field is run against user documents. Returns
	 * null when no user document matches.
	 */
	private List<Integer> searchForOwners(final Analyzer analyzer, final IndexSearcher searcher, String ownerPattern) throws CorruptIndexException, IOException {
		List<Integer> ids = null;
		
		// A numeric pattern with no such user falls through to the fuzzy name search.
		if (NumberUtils.isNumber(ownerPattern)) {
			UserDto user = userDao.findById(Integer.valueOf(NumberUtils.toInt(ownerPattern)));
			if (user != null) {
				ids = PersistenceUtils.createSingleItemList(user.getId());
				return ids;
			}
		}

		// FuzzyQuery with minimum similarity 0.5 and a prefix length of 1, so the first character
		// must match exactly.
		final Term userNameTerm = new Term("text", ownerPattern);
		final Query query = new FuzzyQuery(userNameTerm, 0.5f, 1);

		final Term typeTerm = IdentifiableDtoIndexer.getTermByClass(UserDto.class);
		final BooleanQuery filterQuery = new BooleanQuery();
		filterForType(typeTerm, filterQuery);
		TopDocs hits = search(searcher, query, new QueryWrapperFilter(filterQuery), getMaxSearchHits());

		// The user type term's text is the field name that holds each user's id.
		if (hits != null && hits.totalHits != 0) {
			ids = getIdsFromHits(searcher, hits, typeTerm.text());
		}

		return ids;
	}

	/**
	 * Each non-null DTO is added at the position its id maps to in idMap; ids absent from the map
	 * yield a null position.
	 */
	private <T extends IdentifiableDto> void addHitDtos(SearchResults result, Map<Integer, Integer> idMap, List<T> dtosToAdd) {
		for (T dto : dtosToAdd) {
			if (dto != null) {
				result.addHit(dto, idMap.get(dto.getId()));
			}
		}
	}

	/**
	 * Maps user ids from the hits starting at the given offset. A numeric pattern adds that id
	 * with position -1, so a user found by id is loaded even without an index hit.
	 */
	private void resolveUsers(SearchResults result, List<Document> hits, String searchPattern, int offset) {
		Integer idTerm = getIdTerm(searchPattern);
		Term term = IdentifiableDtoIndexer.getTermByClass(UserDto.class);
		Map<Integer,Integer> ids = getIdMapFromHits(hits, term.text(), offset);
		if (ids != null && idTerm != null) {
			ids.put(idTerm, -1);
		}
		List<UserDto> dtos = userDao.findById(ids.keySet());

		addHitDtos(result, ids, dtos);
	}
	
	/**
	 * Loads matching labels plus any label whose id equals a numeric pattern at position -1.
	 * Public labels and the user's own private labels are kept; other private labels are removed
	 * before adding hits.
	 */
	private void resolveLabels(SearchResults result, List<Document> hits, UserDto user, String searchPattern) {
		Integer idTerm = getIdTerm(searchPattern);
		Term term = IdentifiableDtoIndexer.getTermByClass(LabelDto.class);
		Map<Integer,Integer> ids = getIdMapFromHits(hits, term.text());
		if (ids != null && idTerm != null) {
			ids.put(idTerm, -1);
		}
		
		if (ids != null && !ids.isEmpty()) {
			// Retrieve the hits from the database
			List<LabelDto> labels = entityLabelDao.findLabelById(new ArrayList<Integer>(ids.keySet()));
			// Get all the private labels of the current user
			final List<LabelDto> privateLabels = entityLabelManager.findAllPrivateLabels(user);
			// Filter out not-allowed private labels
			CollectionUtils.filter(labels, new Predicate() {
				public boolean evaluate(Object arg0) {
					LabelDto label = (LabelDto) arg0;
					if (label.getPrivateLabel() == false) {
						return true;	// returns all non-private labels
					} else if (privateLabels.contains(label)) {
						return true;	// returns private labels of the current user
					} else {
						return false;	// not allowed
					}
				}
			});

			addHitDtos(result, ids, labels);
		}
	}

	/**
	 * allowedProjectIds was computed under the same build flag before this call. Builds with no
	 * project or a project outside that list are removed.
	 */
	private void resolveBuilds(SearchResults result, List<Document> hits, UserDto user, final List<Integer> allowedProjectIds) {
		Term term = IdentifiableDtoIndexer.getTermByClass(BuildDto.class);
		Map<Integer,Integer> ids = getIdMapFromHits(hits, term.text());
		if (ids != null && !ids.isEmpty()) {
			List<BuildDto> builds = buildDao.findById(user, ids.keySet());
			
			CollectionUtils.filter(builds, new Predicate() {
				public boolean evaluate(Object arg0) {
					BuildDto build = (BuildDto) arg0;
					if (build.getProject() != null && allowedProjectIds.contains(build.getProject().getId())) {
						return true;
					} else {
						return false;
					}
				}
			});

			addHitDtos(result, ids, builds);
		}
	}
	
    /**
     * Reads ids from the artifact_id field and loads them through the artifact manager for this
     * user; deleted artifacts are dropped before adding hits.
     */
    private void resolveDocuments(final SearchResults result, final List<Document> hits, final UserDto user, final Set<Integer> projectIdSet) {
		Map<Integer, Integer> ids = getIdMapFromHits(hits, "artifact_id");
		if (ids != null && !ids.isEmpty()) {
			List<ArtifactDto> documents = artifactManager.findById(user, ids.keySet());
			List<ArtifactDto> artifactResults = new ArrayList<ArtifactDto>(documents.size());
			for (ArtifactDto doc : documents) {
				if (!doc.isDeleted()) {
					artifactResults.add(doc);
				}
			}
			addHitDtos(result, ids, artifactResults);
		}
	}

	/**
	 * Loads forum posts for the ids in the hits through the manager, with the user passed along,
	 * and adds them unchanged.
	 */
	private void resolveForums(SearchResults result, List<Document> hits, UserDto user) {
		Term term = IdentifiableDtoIndexer.getTermByClass(ForumPostDto.class);
		Map<Integer,Integer> ids = getIdMapFromHits(hits, term.text());
		if (ids != null && !ids.isEmpty()) {
			List<ForumPostDto> data = forumPostManager.findById(user, new ArrayList<Integer>(ids.keySet()));
			addHitDtos(result, ids, data);
		}
	}

	/**
	 * Loads projects for the ids in the hits through the manager, with the user passed along, and
	 * adds them unchanged.
	 */
	private void resolveProjects(SearchResults result, List<Document> hits, UserDto user) {
		Term term = IdentifiableDtoIndexer.getTermByClass(ProjectDto.class);
		Map<Integer,Integer> ids = getIdMapFromHits(hits, term.text());
		if (ids != null && !ids.isEmpty()) {
			List<ProjectDto> data = projectManager.findById(user, ids.keySet());
			addHitDtos(result, ids, data);
		}
	}

    /**
     * Commits are loaded without the user, so access comes only from the filter below. A commit is
     * kept only if its project is in the list the scm permission allowed.
     */
    private void resolveSrcCommits(SearchResults result, List<Document> hits, UserDto user, final List<Integer> allowedProjectIds) {
		Term term = IdentifiableDtoIndexer.getTermByClass(ScmChangeSetDto.class);
        Map<Integer, Integer> ids = getIdMapFromHits(hits, term.text());
        if (ids != null && !ids.isEmpty()) {
            List<ScmChangeSetDto> commits = scmChangeSetDao.findById(ids.keySet());

            CollectionUtils.filter(commits, new Predicate() {
                public boolean evaluate(Object arg0) {
                    ScmChangeSetDto commit = (ScmChangeSetDto) arg0;
                    if (commit.getProject() != null && allowedProjectIds.contains(commit.getProject().getId())) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });

            addHitDtos(result, ids, commits);
        }
    }

    /**
     * Tracker item ids come from the issue_id field, which comment and attachment documents can
     * also carry.
     */
    private void resolveTrackerItems(SearchResults result, List<Document> hits, UserDto user) {
        Map<Integer, Integer> ids = getIdMapFromHits(hits, "issue_id");
        if (ids != null && !ids.isEmpty()) {
            List<TrackerItemDto> trackerItemResults = trackerItemManager.findById(user, ids.keySet(), false);
            addHitDtos(result, ids, trackerItemResults);
        }
    }

	/**
	 * Find all Source-files that matches the specified search-pattern.
	 */
	private void searchForFiles(SearchResults result, UserDto user, String searchPattern, String projectIdsString) {
		// Source access is checked with its own permission within the same scope string,
		// independently of the index passes.
		List<Integer> projectIds = getUserProjectIdList(user, Acl.findPermission("source_view"), projectIdsString);
		
		if (!projectIds.isEmpty()) {
			List<SourceFileDto> sources = sourceFileDao.findByProjectIdsAndFileNameLike(projectIds, searchPattern);
			Map<Integer,Integer> idMap = new TreeMap<Integer,Integer>();
			for (SourceFileDto source : sources) {
				// Every file gets position -1, since it did not come from an index hit.
				idMap.put(source.getId(), -1);
			}
			
			addHitDtos(result, idMap, sources);
		} else {
			logger.info("User (" + user.getName() + ") has no source code access to any projects");
		}
	}

	/**
	 * Returns an empty list when the user may view source in no scoped project; otherwise returns
	 * whatever the DAO finds for the pattern and the configured symbol types.
	 */
	private List<SourceFileSymbolDto> searchForSymbols(UserDto user, String searchPattern, String projectIdsString) {
		List<Integer> projectIds = getUserProjectIdList(user, Acl.findPermission("source_view"), projectIdsString);
		if (projectIds.isEmpty()) {
			return Collections.emptyList();
		}
        return sourceFileDao.findByProjectIdsAndSymbolNameLike(projectIds, searchPattern, searchForSymbolTypes);
    }

	/**
	 * A new processor per call; being protected, a subclass can return a different processor.
	 */
	protected TextQueryProcessor getTextQueryProcessor() {
		TextQueryProcessor processor = new TextQueryProcessor(new TextQueryBaseParser());
		return processor;
	}

	/**
	 * Dependency setters, all of which must be called before searching; the fields are otherwise
	 * null.
	 */
	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}

	public void setWorkingSetManager(WorkingSetManager workingSetManager) {
		this.workingSetManager = workingSetManager;
	}

	public void setProjectManager(ProjectManager projectManager) {
		this.projectManager = projectManager;
	}

	public void setArtifactManager(ArtifactManager artifactManager) {
		this.artifactManager = artifactManager;
	}
	
	public void setEntityLabelDao(EntityLabelDao entityLabelDao) {
		this.entityLabelDao = entityLabelDao;
	}
	
	public void setBuildDao(BuildDao buildDao) {
		this.buildDao = buildDao;
	}

	public void setSourceFileDao(SourceFileDao sourceFileDao) {
		this.sourceFileDao = sourceFileDao;
	}

	public void setForumPostManager(ForumPostManager forumPostManager) {
		this.forumPostManager = forumPostManager;
	}

    public void setScmChangeSetDao(ScmChangeSetDao scmChangeSetDao) {
        this.scmChangeSetDao = scmChangeSetDao;
    }

	public void setTrackerItemManager(TrackerItemManager trackerItemManager) {
		this.trackerItemManager = trackerItemManager;
	}
	
	public void setEntityLabelManager(EntityLabelManager entityLabelManager) {
		this.entityLabelManager = entityLabelManager;
	}

	/**
	 * Must be set before any search; every search method dereferences it.
	 */
	public void setIndexer(Indexer indexer) {
		this.indexer = indexer;
	}

}
