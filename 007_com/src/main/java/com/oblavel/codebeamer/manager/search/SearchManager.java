/*
 * Runs full-text searches against a Lucene index and turns the matching index documents into
 * permission-checked search hits. The low-level path (searchWithExceptions and its wrappers)
 * parses a pattern over given fields, restricts it to one document type and returns raw ids read
 * from the hits. The form-driven path validates a SearchForm, resolves owners and date ranges, and
 * runs two index queries: users first, then every other selected type within the user's project
 * scope. Both passes append their documents to one hit list, which the resolve methods scan by id
 * field, check against the DAOs, and add to a SearchResults. All query text comes from
 * parseQueryToQueryBuilder, which builds per-field clauses from AND-prefix, OR-prefix and boosted
 * exact-match expressions.
 */
package com.oblavel.codebeamer.manager.search;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.form.SearchForm;
import com.oblavel.codebeamer.manager.EntityLabelManager;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.WorkingSetManager;
import com.oblavel.codebeamer.persistence.dao.EntityLabelDao;
import com.oblavel.codebeamer.persistence.dao.Membership;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.EntityResolver;
import com.oblavel.codebeamer.persistence.dao.impl.ScmChangeSetDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.CbQLDto;
import com.oblavel.codebeamer.persistence.dto.LabelDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.search.ArtifactIndexer;
import com.oblavel.codebeamer.search.EntityLabelIndexer;
import com.oblavel.codebeamer.search.IdentifiableDtoIndexer;
import com.oblavel.codebeamer.search.IndexSearcherFactory;
import com.oblavel.codebeamer.search.ProjectIndexer;
import com.oblavel.codebeamer.search.PropertiesToFieldsCollector;
import com.oblavel.codebeamer.search.PropertyFieldAssignment;
import com.oblavel.codebeamer.search.TrackerItemIndexer;
import com.oblavel.codebeamer.search.UserIndexer;
import com.oblavel.codebeamer.search.WikiPageIndexer;
import com.oblavel.codebeamer.search.analysis.CodebeamerTextQueryAnalyzer;
import com.oblavel.codebeamer.search.query.TextQueryBaseParser;
import com.oblavel.codebeamer.search.query.TextQueryProcessor;
import com.oblavel.codebeamer.search.shared.BranchMarkerTrackerItemDto;
import com.oblavel.codebeamer.struts.DateRange;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.FancyDate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.queryparser.classic.QueryParserBase;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.ConstantScoreQuery;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MultiTermQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.TopDocs;
import org.springframework.validation.Errors;

/**
 * Used as a singleton; every collaborator field starts null and is filled only by the setters at
 * the end, so any search that reaches a DAO or manager depends on that wiring having run first.
 */
public class SearchManager {
	/**
	 * Weight for the clause that needs every word literally; BoostQuery multiplies that clause's
	 * score by 10, so documents with all words rank above ones matched only through prefixes.
	 */
	private static final float EXACT_MACTH_BOOST = 10F;

	private static final Logger logger = Logger.getLogger(SearchManager.class);

	/**
	 * Type id given to ReferenceDto for commit hits, and the key under which resolveSrcCommits
	 * registers a DAO on the entity resolver.
	 */
	public static final Integer SRC_COMMIT_TYPE = 14;

	// Types that could be excluded
	public static final int SEARCH_ON_USER = 1 << 0;
	/**
	 * Each flag is one bit of the form's searchOn mask and is tested with a bitwise AND, so a mask
	 * of 5 (1 | 4) selects users and tracker items only; several flags can be combined freely.
	 */
	public static final int SEARCH_ON_PROJECT = 1 << 1;
	public static final int SEARCH_ON_TRACKER = 1 << 2;
	public static final int SEARCH_ON_COMMENT_AND_ATTACHMENT = 1 << 5;
	public static final int SEARCH_ON_DOCUMENT = 1 << 6;
	public static final int SEARCH_ON_SRC_COMMIT = 1 << 10;
	public static final int SEARCH_ON_LABEL = 1 << 11;
	public static final int SEARCH_ON_QUERY = 1 << 8;
	public static final int SEARCH_ON_TRACKERS = 1 << 14; // Searching for Tracker (won't find trackerItems)
	public static final int SEARCH_ON_BASELINES = 1 << 15; // Searching for Baselines
	public static final int SEARCH_ON_BRANCH_ITEMS = 1 << 16; // Searching for Branch items
	public static final int SEARCH_ON_ALL = 64479;

	/**
	 * Read once at class load from the search configuration; caps the number of documents returned
	 * by each index search in this class.
	 */
	private static final int maxSearchHits = Config.getSearchConfig().getMaxSearchMatching();
	/**
	 * Applied by createLuceneQueryParser to words the user separates only by spaces, without an
	 * explicit AND or OR.
	 */
	private static final QueryParser.Operator searchDefaultOperator = Config.getSearchConfig().getSearchDefaultOperator();

	/**
	 * Holds the parser operator keywords as upper-case strings: AND and OR from the enum names,
	 * plus NOT.
	 */
	protected static final Set<String> reservedWords = new HashSet<String>(Arrays.asList(new String[] { QueryParser.Operator.AND.toString(), QueryParser.Operator.OR.toString(), "NOT" }));

	/**
	 * Collaborators below are assigned only through the setters; nothing in this class creates
	 * them.
	 */
	private UserDao userDao;
	private WorkingSetManager workingSetManager;
	private ProjectDao projectDao;
	private ArtifactDaoImpl artifactDao;
	private EntityResolver entityResolver;
	private EntityLabelDao entityLabelDao;

	private ProjectManager projectManager;
	private ScmChangeSetDaoImpl scmChangeSetDao;
	private TrackerItemDaoImpl trackerItemDao;
	private EntityLabelManager entityLabelManager;

	/**
	 * Created eagerly when the class loads; the constructor is protected, so only this class and
	 * subclasses can make other instances.
	 */
	private static SearchManager instance = new SearchManager();
	/**
	 * Orders by relevance first, then by modified_at and created_at descending as tie breakers;
	 * both are string sorts, so ties follow the lexical order of the indexed date strings.
	 */
	private static Sort defaultSort = new Sort(new SortField[] { SortField.FIELD_SCORE, new SortField("modified_at", SortField.Type.STRING, true), new SortField("created_at", SortField.Type.STRING, true) });

	protected SearchManager() {
	}

	public static SearchManager getInstance() {
		return instance;
	}

	public static int getMaxSearchHits() {
		return maxSearchHits;
	}

	/**
	 *
	 * Search from index using default field search
	 *
	 * Dont use this method, unless you are sure what you are doing
	 *
	 */
	public List<Integer> search(final String pattern, final Class clazz, final String[] fields, Term filterTerm) throws IndexSearcherFactory.SearchNotAvailableException {
		// A null idField makes searchWithExceptions read each hit's id from the default id field
		// of clazz.
		return this.search(pattern, clazz, fields, filterTerm, null);
	}

	/**
	 * Search from index using default field search
	 *
	 * Dont use this method, unless you are sure what you are doing
	 *
	 */
	public List<Integer> search(final String pattern, final Class clazz, final String[] fields, Term filterTerm, final String idField) throws IndexSearcherFactory.SearchNotAvailableException {

		// This list is returned only when an exception is caught, so too many clauses (including
		// patterns over 2000 characters) and IOException give an empty list, while
		// SearchNotAvailableException still reaches the caller.
		final List<Integer> result = new ArrayList<Integer>();
		try {
			// A blank pattern or null fields makes searchWithExceptions return null, which passes
			// through here unchanged.
			return searchWithExceptions(pattern, clazz, fields, filterTerm, idField);
		} catch (final BooleanQuery.TooManyClauses ex) {
			SearchManager.logger.warn(ex.getMessage() + " MaxClauseCount: " + BooleanQuery.getMaxClauseCount() + ", query <" + pattern + ">", ex);
		} catch (final IOException ex) {
			SearchManager.logger.error("IOException", ex);
		}

		return result;
	}

	public List<Integer> searchWithExceptions(final String pattern, final Class clazz, final String[] fields, Term filterTerm, final String idField)
			throws IndexSearcherFactory.SearchNotAvailableException, IOException {

		// Returns null rather than an empty list for these inputs, so callers must test for null.
		if (StringUtils.isBlank(pattern) || fields == null) {
			return null;
		}

		// Reject overly long patterns up front
		if (pattern != null && pattern.length() > 2000) {
			throw new BooleanQuery.TooManyClauses();
		}

		// Each field becomes an assignment with only its field name set; SearchParams is built
		// with luceneQuery false, so the pattern goes through the normal analyzed prefix
		// rewriting.
		final List<PropertyFieldAssignment> pfas = this.collectPropertyFieldAssignments(fields);
		final SearchParams searchParams = new SearchParams(pattern, false, pfas);

		BooleanQuery query = null;
		try {
			// Any failure while parsing is logged and mapped to an empty list, unlike the index
			// failures below which are thrown.
			query = parseQuery(Config.getSearchConfig().getSearchAnalyzer(), searchParams);
		} catch (final Exception ex) {
			SearchManager.logger.warn(ex.toString(), ex);
			return Collections.emptyList();
		}

		// The filter needs the type term of clazz and, when given, filterTerm; both are MUST
		// clauses, so a hit has to carry both terms.
		final BooleanQuery.Builder _fltQuery = new BooleanQuery.Builder();
		final Term term = IdentifiableDtoIndexer.getTermByClass(clazz);
		final TermQuery typeQuery = new TermQuery(term);

		_fltQuery.add(typeQuery, BooleanClause.Occur.MUST);

		if (filterTerm != null) {
			final TermQuery filterTermQuery = new TermQuery(filterTerm);
			_fltQuery.add(filterTermQuery, BooleanClause.Occur.MUST);
		}

		final BooleanQuery fltQuery = _fltQuery.build();

		// Text query and filter are both MUST; the filter is not wrapped in ConstantScoreQuery
		// here, so its terms also add to each hit's score.
		final BooleanQuery filteredQuery = new BooleanQuery.Builder().add(query, BooleanClause.Occur.MUST).add(fltQuery, BooleanClause.Occur.MUST)
				.build();

		final List<Integer> result = new ArrayList<Integer>();

		IndexSearcher s = null;
		TopDocs docs = null;
		try {
			// Release runs in finally even if acquiring failed, when s is still null; no Sort is
			// passed, so hits come back in score order, capped at maxSearchHits.
			s = IndexSearcherFactory.acquireIndexSearcher();
			docs = s.search(filteredQuery, SearchManager.getMaxSearchHits());
		} finally {
			IndexSearcherFactory.release(s);
		}

		// scoreDocs holds at most maxSearchHits entries while totalHits counts every match, so the
		// logged pair reads like 500/100 when the cap is 100.
		final int matchingDocs = docs.scoreDocs == null ? 0 : docs.scoreDocs.length;
		SearchManager.logger.info("Search found " + docs.totalHits + "/" + matchingDocs + " hits for query <" + filteredQuery + ">");

		for (int i = 0; i < matchingDocs; i++) {
			// Stored fields are loaded through IndexSearcherFactory.doc after the searcher above
			// has been released.
			final Document doc = IndexSearcherFactory.doc(docs.scoreDocs[i].doc);

			String f = null;
			// idField wins when present on the document; if it is null or missing there, the
			// class's own id field is read. getTasksWithPatterns uses this to return parent_id
			// values.
			if (idField != null) {
				f = doc.get(idField);
			}

			if (f == null) {
				f = doc.get(IdentifiableDtoIndexer.getIdFieldByClass(clazz));
			}

			// Non-numeric values are logged and skipped and duplicates are kept, so the list can
			// be shorter than matchingDocs and can repeat ids.
			if (f != null) {
				try {
					result.add(Integer.valueOf(f));
				} catch (final Throwable ex) {
					SearchManager.logger.warn(ex.getMessage(), ex);
				}
			}
		}

		return result;
	}

	/**
	 * Collect property field assignments to fields by fields parameter
	 */
	private List<PropertyFieldAssignment> collectPropertyFieldAssignments(final String[] fields) {
		// One assignment per entry, in the given order; a repeated field name yields repeated
		// assignments, which parseQueryToQueryBuilder processes only once.
		final List<PropertyFieldAssignment> pfas = new ArrayList<PropertyFieldAssignment>();

		for (final String field : fields) {
			final PropertyFieldAssignment pfa = new PropertyFieldAssignment();
			pfa.setField(field);
			pfas.add(pfa);
		}
		return pfas;
	}

	/**
	 * Returns null whenever errors gets a rejection or an exception is caught; results come back
	 * only when every check passes and the search completes.
	 */
	public SearchResults search(final UserDto user, final Locale locale, final SearchForm searchForm, final Errors errors) {
		final String filterPattern = searchForm.getFilter();
		final String ownerPattern = searchForm.getOwnerPattern();
		final DateRange created = createRange(user, locale, searchForm.getCreatedAtDuration(), searchForm.getCreatedAtFrom(), searchForm.getCreatedAtTo());
		final DateRange modified = createRange(user, locale, searchForm.getLastModifiedAtDuration(), searchForm.getLastModifiedAtFrom(), searchForm.getLastModifiedAtTo());

		// The search runs if any criterion is present: a non-empty filter, any owner pattern (even
		// a blank one), or a bound on either date range. With none of these, a required-field
		// error is recorded.
		if (filterPattern.length() != 0 || ownerPattern != null || created.getBegin() != null || created.getEnd() != null || modified.getBegin() != null || modified.getEnd() != null) {
			try {
				final CodebeamerTextQueryAnalyzer analyzer = Config.getSearchConfig().getSearchAnalyzer();
				// The configured analyzer is switched to split only by spaces before both the
				// owner lookup and the main search use it.
				analyzer.setSplitOnlyBySpaces(true);
				List<Integer> owners = null;
				// No matching owner records an error on ownerPattern; 100 or more matches drop the
				// owner list entirely, so 150 matches search without any owner filter instead of
				// filtering on all 150.
				if (StringUtils.isNotBlank(ownerPattern)) {
					owners = searchForOwners(analyzer, ownerPattern);
					if (owners == null || owners.isEmpty()) {
						final Object[] errorArgs = { ownerPattern };
						errors.rejectValue("ownerPattern", "error", errorArgs, null);
					} else if (owners.size() >= 100) {
						logger.warn("Found lot of owners (" + owners.size() + ") ignoring them");
						owners = null; // Lot of matches ignore them
					}
				}

				// Both ranges are checked before returning, so one response can report the owner
				// and both date errors together.
				if (!created.isRangeValid()) {
					errors.rejectValue("createdAtDuration", "errors.start.close.date");
				}

				if (!modified.isRangeValid()) {
					errors.rejectValue("lastModifiedAtDuration", "errors.start.close.date");
				}

				// Counts every error in errors, including any the caller added before this call,
				// so an earlier rejection also stops the search.
				if (errors.getErrorCount() != 0) {
					return null;
				}

				// Exceptions from the search map to form errors: too many clauses and parse
				// failures go to the filter field, anything else becomes a global search.error
				// with the message.
				return this.search(user, analyzer, searchForm, owners, created, modified);
			} catch (final BooleanQuery.TooManyClauses ex) {
				SearchManager.logger.warn("Error during searching for pattern <" + filterPattern + ">;" + ex + " MaxClauseCount: " + BooleanQuery.getMaxClauseCount(), ex);
				final Object[] args = { BooleanQuery.getMaxClauseCount(), filterPattern };
				errors.rejectValue("filter", "search.too.many.clauses.error", args, "Too many clauses generated by your search query");
			} catch (final ParseException ex) {
				SearchManager.logger.warn("Query parse Exception.", ex);
				errors.rejectValue("filter", "search.parse.error");
			} catch (final Throwable ex) {
				SearchManager.logger.warn(ex.toString(), ex);
				errors.reject("search.error", new Object[] { ex.getMessage() }, "search.error");
			}
		} else {
			final Object[] errorArgs = { "Search pattern" };
			errors.rejectValue("filter", "errors.required", errorArgs, "Search pattern is required");
		}

		return null;
	}

	/**
	 * A non-blank duration is parsed with the user's time zone; a blank one, or one DateRange
	 * rejects with IllegalArgumentException, falls back to from and to dates parsed by FancyDate
	 * with the user and locale. Either path yields a DateRange, which the caller needs for
	 * getBegin and getEnd.
	 */
	private DateRange createRange(final UserDto user, final Locale locale, final String duration, final String fromDate, final String toDate) {
		DateRange modified = null;
		boolean invalidDuration = false;
		if (StringUtils.trimToNull(duration) != null) {
			try {
				modified = new DateRange(duration, user.getTimeZone());
			} catch (final IllegalArgumentException ex) {
				invalidDuration = true;
			}
		} else {
			invalidDuration = true;
		}
		if (invalidDuration) {
			modified = new DateRange(FancyDate.getInstance(fromDate, user, locale), FancyDate.getInstance(toDate, user, locale));
		}
		return modified;
	}

	/**
	 * Get all the project where the user is a member with given permission
	 *
	 * @param user
	 * @param permission
	 * @param projectIdSet
	 *            Set of projects to restrict the result to, if not empty
	 * @return all project Id for the user
	 */
	protected List<Integer> getUserProjectIdList(final UserDto user, final ProjectPermission permission, final Set<Integer> projectIdSet) {

		// Keys of this map are the projects where the user holds the given permission; an empty
		// map ends the method with an empty list.
		final Map<Integer, Membership> projectMemberships = projectDao.findProjectsWhereUserHasPermissions(user.getId(), permission);
		if (projectMemberships.isEmpty()) {
			return Collections.emptyList();
		}

		// Retain only those projects which are in the 'projectIdSet'
		final Set<Integer> projectIds = new LinkedHashSet<Integer>(projectMemberships.size());
		for (final Integer projectId : projectMemberships.keySet()) {
			if (CollectionUtils.isEmpty(projectIdSet) || projectIdSet.contains(projectId)) {
				projectIds.add(projectId);
			}
		}

		// Post-filtering: removing projects the user has no access to
		return new ArrayList<Integer>(projectDao.checkAccessPermissions(user, projectIds));
	}

	/**
	 * Return a list of ID-s which are extracted from the search hits
	 *
	 * @param hits
	 * @param field
	 * @return List of ID-s to the item, empty if hits is null
	 * @throws IOException
	 * @throws CorruptIndexException
	 */
	private List<Integer> getIdsFromHits(final TopDocs hits, final String field) throws CorruptIndexException, IOException {

		// Ids come back in hit order with duplicates kept; a document without the field is
		// skipped, a non-numeric value is logged and skipped, and null hits give an empty list.
		final List<Integer> ids = new ArrayList<Integer>();
		if (hits != null && hits.scoreDocs != null) {
			final int len = hits.scoreDocs.length;
			for (int i = 0; i < len; i++) {
				final Document doc = IndexSearcherFactory.doc(hits.scoreDocs[i].doc);
				try {
					final String idTerm = doc.get(field);
					if (idTerm != null) {
						final Integer id = Integer.valueOf(idTerm);
						ids.add(id);
					}
				} catch (final Throwable ex) {
					SearchManager.logger.error("Couldn't get value for field <" + field + ">", ex);
				}
			}
		}

		return ids;
	}

	/**
	 * Shorthand that collects no project, tracker or branch ids and applies no artifact type
	 * filter.
	 */
	private Map<Integer, Integer> getIdMapFromHits(final List<Document> docs, final String field) {
		return getIdMapFromHits(docs, field, null, null, null, null);
	}

	/**
	 * Returns a an Map of ID-s in a <code>Map<Integer, Integer></code> which are extracted from the search hits
	 *
	 * @param docs
	 *            objects
	 * @param field
	 *            name of Id field (get the first one in case of multiple values)
	 * @param projectIds
	 *            collection of project ID-s that are collected from the search hits
	 * @param trackerField
	 *            field name of tracker ID
	 * @param trackerIds
	 *            collection of tracker ID-s that are collected from the search hits
	 * @param branchIds
	 *            collection of branch IDs whose origin id is a tracker item id
	 * @return map of ID-s where the key is the ID of the item, the value is its document position, or null if no item was found.
	 */
	private Map<Integer, Integer> getIdMapFromHits(final List<Document> docs, final String field, Set<Integer> projectIds, final String trackerField, Set<Integer> trackerIds, Set<Integer> branchIds) {
		return getIdMapFromHits(docs, field, projectIds, trackerField, trackerIds, branchIds, null);
	}

	/**
	 * Returns a an Map of ID-s in a <code>Map<Integer, Integer></code> which are extracted from the search hits
	 *
	 * @param docs
	 * @param field
	 * @param projectIds
	 * @param trackerField
	 * @param trackerIds
	 * @param branchIds
	 * @param artifactType
	 *            if given only result with the same artifact type will be selected
	 * @return map of ID-s where the key is the ID of the item, the value is its document position
	 */
	private Map<Integer, Integer> getIdMapFromHits(final List<Document> docs, final String field, Set<Integer> projectIds, final String trackerField, Set<Integer> trackerIds, Set<Integer> branchIds,
			Integer artifactType) {
		// Null or empty docs give null, not an empty map, so every caller checks for null before
		// using the result.
		if (CollectionUtils.isNotEmpty(docs)) {
			// Pre-decrement limits the info lines: starting at 5, the values after decrement are
			// 4, 3, 2, 1, so 4 ids are logged, or 19 with debug on.
			int logDocSize = logger.isDebugEnabled() ? 20 : 5;
			// TreeMap orders keys by ascending id, not by hit order; the hit order survives only
			// in the stored offsets.
			final Map<Integer, Integer> idMap = new TreeMap<>();
			for (int i = 0; i < docs.size(); i++) {
				try {
					final Document doc = docs.get(i);
					// The artifact type test runs before the id is read, so a skipped document
					// also adds nothing to the project, tracker or branch sets.
					if (artifactType != null) {
						boolean matchesArtifactType = isMatchesArtifactType(artifactType, doc);
						if (!matchesArtifactType) {
							continue;
						}
					}
					final String idTerm = doc.get(field);
					if (idTerm != null) {
						final Integer id = Integer.valueOf(idTerm);
						if (--logDocSize > 0) {
							logger.info("Matching field: " + field + " ID: " + id + " offset: " + i);
						}

						// The first offset wins: ids seen at offsets 3 and 7 keep 3, the
						// best-ranked position under the sort.
						if (!idMap.containsKey(id)) {
							idMap.put(id, i);
						}

						// Side sets are filled only when projectIds is given and the document has
						// a project_id; tracker ids also need both trackerField and trackerIds,
						// while branch ids need only branchIds. A non-numeric value stops the rest
						// of that document's side ids, but its entry in idMap already exists.
						if (projectIds != null) {
							final String projectId = doc.get("project_id");
							if (projectId != null) {
								try {
									projectIds.add(Integer.valueOf(projectId));
									if (trackerField != null && trackerIds != null) {
										final String trackerId = doc.get(trackerField);
										if (trackerId != null) {
											trackerIds.add(Integer.valueOf(trackerId));
										}
									}

									if (branchIds != null) {
										final String branchId = doc.get("branch_id");
										if (StringUtils.isNotBlank(branchId)) {
											branchIds.add(Integer.valueOf(branchId));
										}
									}
								} catch (final NumberFormatException ex) {
									// an id is not a number
								}
							}
						}
					}
				} catch (final Throwable ex) {
					// A non-numeric id or any other failure for one document is logged and the
					// loop goes on to the next.
					SearchManager.logger.error("Couldn't get value for field <" + field + ">", ex);
				}
			}

			return idMap;
		}

		return null;
	}

	/**
	 * True only when the artifact_type field is present, Common.tryToCreateInteger yields a value,
	 * and that value equals artifactType; a missing or unparseable field counts as no match.
	 */
	private boolean isMatchesArtifactType(Integer artifactType, final Document doc) {
		final String artifactTypeTerm = doc.get("artifact_type");
		boolean matchesArtifactType = false;
		if (artifactTypeTerm != null) {
			Integer artifactTypeId = Common.tryToCreateInteger(artifactTypeTerm);
			if (artifactTypeId != null && artifactTypeId.equals(artifactType)) {
				matchesArtifactType = true;
			}
		}

		return matchesArtifactType;
	}

	/**
	 * Strips one leading '#' and trims the rest before parsing, so "#42" and "42" both give 42
	 * while "abc" gives null; any exception, including from a null pattern, also gives null.
	 */
	private Integer getIdTerm(String pattern) {
		try {
			if (pattern.startsWith("#")) {
				pattern = pattern.substring(1).trim();
			}
			return Integer.valueOf(pattern);
		} catch (final Exception ex) {
			SearchManager.logger.debug("Cannot convert to Integer;" + ex.getMessage());
			return null;
		}
	}

	/**
	 * Builds toAdd and adds it only if it has clauses; an empty BooleanQuery matches no documents,
	 * so adding it as MUST would empty the result.
	 */
	public static void add(final BooleanQuery.Builder builder, final BooleanQuery.Builder toAdd, final BooleanClause.Occur occur) {
		if (toAdd != null) {
			final BooleanQuery toAddQuery = toAdd.build();
			if (toAddQuery.clauses() != null && toAddQuery.clauses().size() > 0) {
				builder.add(toAddQuery, occur);
			}
		}
	}

	/**
	 * A non-null but empty owners list means the owner lookup matched nobody, so no search runs
	 * and null is returned; callers test for null before reading scoreDocs.
	 */
	protected TopDocs getLuceneDocuments(final Analyzer analyzer, final SearchResults result, final Set<Integer> projIds, final SearchParams searchParams, final List<Term> typeTermProjectAware,
			final List<Term> typeTermGeneral, final List<Integer> owners, final DateRange created, final DateRange modified) throws IOException, ParseException {

		if (owners != null && owners.isEmpty()) {
			SearchManager.logger.warn("No owner matches");
			return null;
		}

		final long startSearchTime = System.currentTimeMillis();

		// Text clauses come first; an empty pattern gives an empty builder that later may receive
		// the owner clause.
		final BooleanQuery.Builder query = SearchManager.parseQueryToQueryBuilder(analyzer, searchParams);

		final BooleanQuery.Builder fltProjectAwareQuery = new BooleanQuery.Builder();
		final BooleanQuery.Builder fltGeneralQuery = new BooleanQuery.Builder();
		final BooleanQuery.Builder fltQuery = new BooleanQuery.Builder();

		final BooleanQuery.Builder fltGeneralTypeQuery = new BooleanQuery.Builder();
		final BooleanQuery.Builder fltGeneralTypeQueryWithFilter = new BooleanQuery.Builder();

		// General types get one SHOULD clause each and then, together with the date ranges, must
		// all hold in this branch; this branch has no project restriction.
		filterForTypes(typeTermGeneral, fltGeneralTypeQuery, true);
		fltGeneralTypeQueryWithFilter.add(fltGeneralTypeQuery.build(), BooleanClause.Occur.MUST);

		addDateRangeFilter(fltGeneralTypeQueryWithFilter, modified, "modified_at");
		addDateRangeFilter(fltGeneralTypeQueryWithFilter, created, "created_at");

		// Project-aware type terms go into fltGeneralQuery while the project and date filters go
		// into fltProjectAwareQuery; the two are joined as MUST clauses in general below. Null or
		// empty projIds produce an empty project filter that add() drops, so those types are then
		// not limited by project.
		if (typeTermProjectAware != null && !typeTermProjectAware.isEmpty()) {
			filterForTypes(typeTermProjectAware, fltGeneralQuery, false);
			final BooleanQuery.Builder projectQuery = buildFilterForProjects(projIds);
			SearchManager.add(fltProjectAwareQuery, projectQuery, BooleanClause.Occur.MUST);
			addDateRangeFilter(fltProjectAwareQuery, modified, "modified_at");
			addDateRangeFilter(fltProjectAwareQuery, created, "created_at");
		}

		// Owners are ORed together. With a non-empty pattern they restrict only the project-aware
		// branch; with an empty pattern they become a MUST on the main query and so restrict every
		// type.
		if (owners != null && !owners.isEmpty()) {
			final BooleanQuery.Builder ownerQuery = new BooleanQuery.Builder();
			for (final Integer owner : owners) {
				final TermQuery termQuery = new TermQuery(new Term("owner_id", owner.toString()));
				ownerQuery.add(termQuery, BooleanClause.Occur.SHOULD);
			}

			if (searchParams.getSearchPattern().length() != 0) {
				fltProjectAwareQuery.add(ownerQuery.build(), BooleanClause.Occur.MUST);
			} else {
				query.add(ownerQuery.build(), BooleanClause.Occur.MUST);
			}
		}

		// A document passes if it satisfies either branch: general types with date ranges, or
		// project-aware types with project, date and owner limits. fltQuery never gets clauses, so
		// add() skips it.
		final BooleanQuery.Builder filterClause = new BooleanQuery.Builder();

		final BooleanQuery.Builder general = new BooleanQuery.Builder();
		SearchManager.add(general, fltGeneralQuery, BooleanClause.Occur.MUST);
		SearchManager.add(general, fltProjectAwareQuery, BooleanClause.Occur.MUST);

		SearchManager.add(filterClause, fltGeneralTypeQueryWithFilter, BooleanClause.Occur.SHOULD);
		SearchManager.add(filterClause, general, BooleanClause.Occur.SHOULD);
		SearchManager.add(filterClause, fltQuery, BooleanClause.Occur.MUST);

		Query filterClause0 = filterClause.build();
		// Wrapping in ConstantScoreQuery keeps the filter from changing relevance, so hit scores
		// come from the text query alone.
		filterClause0 = new ConstantScoreQuery(filterClause0);

		final BooleanQuery queryWithFiltering = new BooleanQuery.Builder().add(query.build(), BooleanClause.Occur.MUST)
				.add(filterClause0, BooleanClause.Occur.MUST).build();
		SearchManager.logger.info("Running query " + queryWithFiltering + " (original pattern: <" + searchParams.getSearchPattern() + ">)");

		// Hits are ordered by defaultSort and capped at maxSearchHits.
		final TopDocs topDocs = search(queryWithFiltering, SearchManager.maxSearchHits, SearchManager.defaultSort);

		final int matches = topDocs.totalHits;
		final long endSearchTime = System.currentTimeMillis();

		if (result != null) {
			// For fuzzy searches the stored query is rewritten against the index reader, which
			// expands fuzzy terms into the concrete indexed terms they matched; the searcher is
			// released in finally.
			if (searchParams.isFuzzySearch()) {
				IndexSearcher s = null;
				try {
					s = IndexSearcherFactory.acquireIndexSearcher();
					result.setSearchQuery(queryWithFiltering.rewrite(s.getIndexReader()));
				} finally {
					IndexSearcherFactory.release(s);
				}
			} else {
				result.setSearchQuery(queryWithFiltering);
			}
		}

		// topDocs is used here without a null check; it is null only when the query is null, which
		// cannot happen here since queryWithFiltering is always built.
		SearchManager.logger.info("Search found " + matches + "/" + topDocs.scoreDocs.length + " hits (" + (endSearchTime - startSearchTime) + " ms. for query: " + queryWithFiltering);
		return topDocs;
	}

	public static BooleanQuery parseQuery(final Analyzer analyzer, final SearchParams searchParams) throws ParseException, IOException {
		final BooleanQuery.Builder query = parseQueryToQueryBuilder(analyzer, searchParams);
		return query.build();
	}

	/**
	 * Split search pattern into words Parse words to QueryBuilder
	 *
	 * @param searchParams
	 * @param analyzer
	 * @return QueryBuilder
	 * @throws ParseException
	 * @throws IOException
	 */
	public static BooleanQuery.Builder parseQueryToQueryBuilder(final Analyzer analyzer, final SearchParams searchParams) throws ParseException, IOException {
		// Computed on the raw pattern, before any rewriting adds spaces or escapes.
		final boolean hasLeadingWildcard = SearchManager.hasLeadingWildcard(searchParams.getSearchPattern());

		final BooleanQuery.Builder andQuery = new BooleanQuery.Builder();
		final BooleanQuery.Builder orQuery = new BooleanQuery.Builder();
		BooleanQuery.Builder query = null;
		String pattern = searchParams.getSearchPattern();
		String orPattern = null;
		String exactExpression = null;

		if (pattern != null && pattern.length() != 0) {
			// Only plain searches are rewritten: the analyzer splits the pattern into tokens, and
			// if it also emitted the whole raw pattern among several tokens that entry is removed.
			// If the tokens are foo and bar and the short word length is 3, the AND form is "(foo
			// OR foo*) AND (bar OR bar*)", the OR form joins the groups with OR, and the exact
			// form is "(foo AND bar)".
			final boolean normalQuery = !searchParams.isLuceneQuery() && !searchParams.isFuzzySearch();
			if (normalQuery) {
				final List<String> queryParts = Config.getSearchConfig().getSearchAnalyzer().analyzeToList(pattern);
				if (queryParts.size() > 1) {
					queryParts.remove(pattern); // this part of the query happens to be in the token list
				}
				// No tokens leaves pattern unchanged and the OR and exact forms null, so only the
				// raw pattern is parsed below.
				if (!queryParts.isEmpty()) {
					final String originalPattern = StringUtils.join(queryParts, " ");
					pattern = createPrefixExpression(originalPattern, QueryParser.Operator.AND);
					orPattern = createPrefixExpression(originalPattern, QueryParser.Operator.OR);
					exactExpression = createExactExpression(originalPattern);
				}
			}

			// Each assignment's expression must match the whole raw pattern, so ".{3,}" skips
			// "ab"; alreadyProcessed lets a field name be used once, such as "text", listed three
			// times by getTasksWithPatterns.
			final String originalPattern = searchParams.getSearchPattern();
			final Set<String> alreadyProcessed = new HashSet<String>();

			for (final PropertyFieldAssignment pfa : searchParams.getFields()) {
				final String field = pfa.getField();

				if (originalPattern.matches(pfa.getExpression()) && alreadyProcessed.add(field)) {

					// lucene query user should know lucene syntax
					if (searchParams.isFuzzySearch() || pattern.indexOf('~') >= 0) {
						final TextQueryProcessor processor = SearchManager.getTextQueryProcessor(searchParams.isFuzzySearch());
						final Query fieldQuery = processor.process(pattern, field);
						if (fieldQuery != null) {
							andQuery.add(fieldQuery, BooleanClause.Occur.SHOULD);
						}
					} else {
						// Each field adds SHOULD clauses only, so a document matching in any one
						// field qualifies; with no MUST clauses Lucene requires at least one
						// SHOULD to match.
						final QueryParser qp = SearchManager.createLuceneQueryParser(analyzer, hasLeadingWildcard, field);

						if (exactExpression != null) {
							Query exactMatchQuery = qp.parse(exactExpression);
							exactMatchQuery = new BoostQuery(exactMatchQuery, EXACT_MACTH_BOOST);
							andQuery.add(exactMatchQuery, BooleanClause.Occur.SHOULD);
						}

						// Parse errors here reach the caller as ParseException; the form search
						// reports them on the filter field.
						andQuery.add(qp.parse(pattern), BooleanClause.Occur.SHOULD);

						if (orPattern != null) {
							orQuery.add(qp.parse(orPattern), BooleanClause.Occur.SHOULD);
						}
					}
				}
			}

			final BooleanQuery _orQuery = orQuery.build();

			// The OR form is used only for extended searches whose OR builder got clauses;
			// otherwise, including every fuzzy or '~' field, the AND builder is returned.
			if (searchParams.isExtendedSearch() && _orQuery.clauses().size() > 0) {
				query = orQuery;
			} else {
				query = andQuery;
			}
		}

		// An empty pattern leaves query null; returning an empty builder means callers never get
		// null.
		if (query == null) {
			query = new BooleanQuery.Builder();
		}

		return query;
	}

	/**
	 * Splits on whitespace. Several tokens become "(word OR prefix)" groups joined by operator,
	 * with each word escaped. A single token becomes "word OR prefix", so with a short word length
	 * of 3 "foo" gives "foo OR foo*" and "ab" gives "ab OR ab".
	 */
	private static String createPrefixExpression(String pattern, final QueryParser.Operator operator) {
		final int l = Config.getSearchConfig().getShortWordLength();

		final StringTokenizer st = new StringTokenizer(pattern);

		if (st.countTokens() > 1) {
			final StringBuilder p = new StringBuilder();
			while (st.hasMoreTokens()) {
				if (p.length() != 0) {
					p.append(" " + operator.name() + " ");
				}

				final String token = st.nextToken();

				p.append('(');
				p.append(QueryParserBase.escape(token));
				p.append(" " + QueryParser.Operator.OR.name() + " ");
				p.append(SearchManager.getPrefixForm(token, l));
				p.append(')');
			}

			pattern = p.toString();

		} else {
			//
			// Create a pattern which searches for the words given and
			// for the prefixes too
			//

			//
			// "full-text OR full*"
			//
			pattern = pattern + " " + QueryParser.Operator.OR.name() + " " + SearchManager.getPrefixForm(pattern, l);
		}

		return pattern;
	}

	/**
	 * Splits on single spaces, drops the empty pieces that double spaces leave, escapes each word
	 * and joins with AND inside parentheses: "foo  bar" becomes "(foo AND bar)". Only spaces give
	 * "". The Guava filter and transform return lazy views that are evaluated by the join.
	 */
	private static String createExactExpression(String pattern) {
		Collection<String> tokens = Arrays.asList(pattern.split(" "));

		tokens = Collections2.filter(tokens, new Predicate<String>() {
			@Override
			public boolean apply(String input) {
				return !StringUtils.isEmpty(input);
			}
		});

		if (tokens.isEmpty()) {
			return "";
		}

		tokens = Collections2.transform(tokens, new Function<String, String>() {
			@Override
			@Nullable
			public String apply(@Nullable String s) {
				return StringUtils.isEmpty(s) ? s : QueryParserBase.escape(s);
			}
		});

		StringBuilder result = new StringBuilder();
		result.append("(")
				.append(StringUtils.join(tokens, " " + QueryParser.Operator.AND.name() + " "))
				.append(")");
		return result.toString();
	}

	/**
	 * Words at least length characters long and not starting with '#' get the escaped word plus
	 * '*'; PrefixQuery with an empty field prints no field name, so "foo" becomes "foo*". Shorter
	 * words and "#12" come back unchanged.
	 */
	private static String getPrefixForm(String q, final int length) {
		//
		// prefix search is only allowed for words of at least X chars!
		//
		if ((q.length() >= length) && (!q.startsWith( "#" ))) {
			q = new PrefixQuery(new Term("", QueryParserBase.escape(q))).toString();
		}

		return q;
	}

	/**
	 * Leading wildcards are allowed only when the pattern shows one. SCORING_BOOLEAN_REWRITE
	 * expands each prefix into scored term clauses, so a short prefix over a large index can
	 * exceed the BooleanQuery clause limit and throw TooManyClauses, which the callers catch.
	 */
	private static QueryParser createLuceneQueryParser(final Analyzer analyzer, final boolean hasLeadingWildcard, final String field) {
		final QueryParser qp = new QueryParser(field, analyzer);
		qp.setAllowLeadingWildcard(hasLeadingWildcard);
		qp.setDefaultOperator(SearchManager.searchDefaultOperator);
		qp.setMultiTermRewriteMethod(MultiTermQuery.SCORING_BOOLEAN_REWRITE);
		return qp;
	}

	/**
	 * A null query gives null topDocs; with debug logging on, a separate searcher is acquired just
	 * to log the hits and is released in finally.
	 */
	private TopDocs search(final Query query, final int hitLimit, final Sort sort) throws IOException {

		TopDocs topDocs = null;

		if (query != null) {
			topDocs = IndexSearcherFactory.search(query, hitLimit, sort);
		}

		if (SearchManager.logger.isDebugEnabled()) {
			final IndexSearcher searcher = IndexSearcherFactory.acquireIndexSearcher();
			try {
				this.logTopDocs(searcher, topDocs, query);
			} finally {
				IndexSearcherFactory.release(searcher);
			}
		}

		return topDocs;
	}

	/**
	 * Logs at most the first 100 hits; score explanations are computed only when trace logging is
	 * enabled.
	 */
	private void logTopDocs(final IndexSearcher searcher, final TopDocs topDocs, final Query query) throws CorruptIndexException, IOException {
		if (SearchManager.logger.isDebugEnabled() && topDocs != null && topDocs.scoreDocs.length > 0) {
			final int len = topDocs.scoreDocs.length;
			for (int i = 0; i < len && i < 100; i++) {
				final Document doc = IndexSearcherFactory.doc(topDocs.scoreDocs[i].doc);
				SearchManager.logger.debug("Score: " + topDocs.scoreDocs[i] + " doc: " + doc);

				if (query != null && SearchManager.logger.isTraceEnabled()) {
					SearchManager.logger.trace(searcher.explain(query, topDocs.scoreDocs[i].doc));
				}
			}
		}
	}

	/**
	 * One SHOULD term per project id, so a document in any listed project matches; null or empty
	 * input gives an empty builder, which add() drops rather than matching nothing.
	 */
	private BooleanQuery.Builder buildFilterForProjects(final Set<Integer> projectIds) {
		final BooleanQuery.Builder projectQuery = new BooleanQuery.Builder();
		if (projectIds != null && projectIds.size() != 0) {
			for (final Integer id : projectIds) {
				final TermQuery projIdQuery = new TermQuery(new Term("project_id", id.toString()));
				projectQuery.add(projIdQuery, BooleanClause.Occur.SHOULD);
			}
		}
		return projectQuery;
	}

	/**
	 * Every type is added as a SHOULD clause, so a document matching any one listed type passes.
	 */
	private void filterForTypes(final List<Term> types, final BooleanQuery.Builder filterQuery, final boolean isGeneral) {
		for (final Term type : types) {
			this.filterForType(type, filterQuery, isGeneral);
		}
	}

	/**
	 * Non-general form used by searchForOwners, where the type term is added directly.
	 */
	private void filterForType(final Term type, final BooleanQuery.Builder filterQuery) {
		this.filterForType(type, filterQuery, false);
	}

	/**
	 * Both branches add a SHOULD clause, and getLuceneDocuments wraps the whole filter in
	 * ConstantScoreQuery, so the extra nesting for the artifact type changes no match and no
	 * score.
	 */
	private void filterForType(final Term type, final BooleanQuery.Builder filterQuery, final boolean isGeneral) {
		if (isGeneral && type.equals(IdentifiableDtoIndexer.getTermByClass(ArtifactDto.class))) {
			// general artifact type is wrapped into its own sub-query
			final TermQuery typeQuery = new TermQuery(type);
			final BooleanQuery artifactQuery = new BooleanQuery.Builder()
					.add(typeQuery, BooleanClause.Occur.SHOULD).build();

			filterQuery.add(artifactQuery, BooleanClause.Occur.SHOULD);
		} else {
			final TermQuery typeQuery = new TermQuery(type);
			filterQuery.add(typeQuery, BooleanClause.Occur.SHOULD);
		}
	}

	/**
	 *
	 * Checks whether the pattern contains a leading wildcard (example: *test). By default leading wildcards are not allowed in Qery parser
	 *
	 * @param pattern
	 * @return true if the pattern contains a leading wildcard
	 */
	private static boolean hasLeadingWildcard(final String pattern) {
		// "*test" and "foo *bar" count as leading wildcards; the check looks at raw text only, so
		// a wildcard after a tab or parenthesis is not noticed.
		return StringUtils.contains(pattern, " *") || StringUtils.contains(pattern, " ?") || StringUtils.startsWith(pattern, "*");
	}

	/**
	 * Adds nothing unless the range is valid and has at least one bound; a begin only gives an
	 * open-ended range from that date upward. Both bounds are inclusive and compared as strings
	 * from IdentifiableDtoIndexer.dateToString.
	 */
	private void addDateRangeFilter(final BooleanQuery.Builder fltQuery, final DateRange dateRange, final String field) {
		if (dateRange != null && dateRange.isRangeValid() && (dateRange.getBegin() != null || dateRange.getEnd() != null)) {

			Term low = null;
			if (dateRange.getBegin() != null) {
				final String date = IdentifiableDtoIndexer.dateToString(dateRange.getBegin());
				low = new Term(field, date);
			}

			Term high = null;
			if (dateRange.getEnd() != null) {
				final String date = IdentifiableDtoIndexer.dateToString(dateRange.getEnd());
				high = new Term(field, date);
			}

			final String lowTerm = low == null ? null : low.text();
			final String highTerm = high == null ? null : high.text();
			// A null bound leaves that side of the range open.
			final TermRangeQuery query = TermRangeQuery.newStringRange(field, lowTerm, highTerm, true, true);

			if (SearchManager.logger.isDebugEnabled()) {
				SearchManager.logger.debug("Date-range: " + query);
			}

			fltQuery.add((Query) query, BooleanClause.Occur.MUST);
		}
	}

	private SearchResults search(final UserDto user, final Analyzer analyzer, final SearchForm form, final List<Integer> owners, final DateRange created, final DateRange modified)
			throws ParseException, IOException {
		final String searchPattern = form.getFilter();

		// Project scope of the search
		final Set<Integer> projectIdSet = calculateProjectScope(user, form);

		// A local copy of the mask, because the commit branch below may clear its bit when the
		// user lacks scm access.
		int searchOn = form.getSearchOn();

		final List<Term> typesGeneral = new LinkedList<Term>();
		final List<Term> typesProjectAware = new LinkedList<Term>();
		final List<PropertyFieldAssignment> searchPfaList = new ArrayList<PropertyFieldAssignment>();
		final PropertiesToFieldsCollector collector = new PropertiesToFieldsCollector();
		final List<Document> hits = new LinkedList<Document>();
		final SearchResults result = new SearchResults();

		if ((searchOn & SearchManager.SEARCH_ON_USER) != 0) {
			typesGeneral.add(IdentifiableDtoIndexer.getTermByClass(UserDto.class));

			searchPfaList.addAll(collector.getPropertiesToFieldsForIndexer(UserIndexer.class));
		}

		// First pass, users only: typesProjectAware is still empty and projIds is null, so only
		// the general branch with the date filters applies.
		SearchParams params = new SearchParams(searchPattern, form.isLuceneQuery(), searchPfaList, form.isFuzzySearch());
		params.setExtendedSearch(form.isExtendedSearch());
		TopDocs topDocs = this.getLuceneDocuments(analyzer, result, null, params, typesProjectAware, typesGeneral, owners, created, modified);

		// Documents are loaded now and kept, so user hits occupy the first offsets of hits and
		// later documents continue after them.
		if (topDocs != null && topDocs.scoreDocs.length > 0) {
			final int len = topDocs.scoreDocs.length;
			for (int i = 0; i < len; i++) {
				final Document doc = IndexSearcherFactory.doc(topDocs.scoreDocs[i].doc);
				hits.add(doc);
			}
		}

		// Resolve users immediately
		if ((searchOn & SearchManager.SEARCH_ON_USER) != 0) {
			this.resolveUsers(result, hits, searchPattern);
		}

		// Lists are reused for the second pass; typesProjectAware is still empty here, so nothing
		// else needs clearing.
		typesGeneral.clear();
		searchPfaList.clear();

		if ((searchOn & SearchManager.SEARCH_ON_LABEL) != 0) {
			typesGeneral.add(IdentifiableDtoIndexer.getTermByClass(LabelDto.class));

			searchPfaList.addAll(collector.getPropertiesToFieldsForIndexer(EntityLabelIndexer.class));
		}

		if ((searchOn & SearchManager.SEARCH_ON_DOCUMENT) != 0) {
			typesProjectAware.add(IdentifiableDtoIndexer.getTermByClass(ArtifactDto.class));

			searchPfaList.addAll(collector.getPropertiesToFieldsForIndexer(ArtifactIndexer.class));

			// Attachment text joins the search only with the document flag also set, and only for
			// patterns of at least three characters.
			if ((searchOn & SearchManager.SEARCH_ON_COMMENT_AND_ATTACHMENT) != 0) {
				final PropertyFieldAssignment attachment = new PropertyFieldAssignment();
				attachment.setExpression(".{3,}"); // to exclude queries shorter than 3 characters
				attachment.setField("attachment");
				searchPfaList.add(attachment);
			}
		}

		// Trackers, baselines and saved queries add the same ArtifactIndexer field list again;
		// repeated field names are processed once by the parser.
		if ((searchOn & SearchManager.SEARCH_ON_TRACKERS) != 0) {
			typesProjectAware.add(IdentifiableDtoIndexer.getTermByClass(TrackerDto.class));

			searchPfaList.addAll(collector.getPropertiesToFieldsForIndexer(ArtifactIndexer.class));
		}

		if ((searchOn & SearchManager.SEARCH_ON_BASELINES) != 0) {
			typesProjectAware.add(IdentifiableDtoIndexer.getTermByClass(BaselineDto.class));

			searchPfaList.addAll(collector.getPropertiesToFieldsForIndexer(ArtifactIndexer.class));
		}

		// wiki pages
		if ((searchOn & 0x2000) != 0) {
			typesProjectAware.add(IdentifiableDtoIndexer.getTermByClass(WikiPageDto.class));

			searchPfaList.addAll(collector.getPropertiesToFieldsForIndexer(WikiPageIndexer.class));
		}

		// Optimization: we get the project ID list for all projects where the user has scm-view
		// permission and use this list to filter out all source code commit items which aren't from these projects.
		// Indeed, the user has no permission to see it, so there is no point displaying it
		List<Integer> allowedProjectIdsScm = null;
		if ((searchOn & SearchManager.SEARCH_ON_SRC_COMMIT) != 0) {
			allowedProjectIdsScm = this.getUserProjectIdList(user, ProjectPermission.scm_view, projectIdSet);
			if (allowedProjectIdsScm == null || allowedProjectIdsScm.size() <= 0) {
				SearchManager.logger.info("User (" + user.getName() + ") has no scm access to projects: (" + projectIdSet + ")");
				searchOn &= ~SearchManager.SEARCH_ON_SRC_COMMIT; // optimization - don't add commit item to be searched
			}

			else {
				// Commit documents are searched with the TrackerItemIndexer fields; when this bit
				// stays set, the tracker branch below does not add that list a second time.
				typesProjectAware.add(IdentifiableDtoIndexer.getTermByClass(ScmChangeSetDto.class));

				searchPfaList.addAll(collector.getPropertiesToFieldsForIndexer(TrackerItemIndexer.class));
			}
		}

		if ((searchOn & SearchManager.SEARCH_ON_TRACKER) != 0) {
			typesProjectAware.add(IdentifiableDtoIndexer.getTermByClass(TrackerItemDto.class));

			if ((searchOn & SearchManager.SEARCH_ON_SRC_COMMIT) == 0) { // optimization: see above for details
				searchPfaList.addAll(collector.getPropertiesToFieldsForIndexer(TrackerItemIndexer.class));
			}

			if ((searchOn & SearchManager.SEARCH_ON_COMMENT_AND_ATTACHMENT) != 0) {
				// The second attachment assignment also sets a property name, unlike the
				// document-side one above; both apply only to patterns of three or more
				// characters.
				final PropertyFieldAssignment comment = new PropertyFieldAssignment();
				comment.setExpression(".{3,}"); // to exclude queries shorter than 3 characters
				comment.setField("comment");
				searchPfaList.add(comment);

				final PropertyFieldAssignment attachment = new PropertyFieldAssignment();
				attachment.setExpression(".{3,}");
				attachment.setField("attachment");
				attachment.setProperty("attachment");
				searchPfaList.add(attachment);
			}
		}

		if ((searchOn & SearchManager.SEARCH_ON_PROJECT) != 0) {
			typesProjectAware.add(IdentifiableDtoIndexer.getTermByClass(ProjectDto.class));

			searchPfaList.addAll(collector.getPropertiesToFieldsForIndexer(ProjectIndexer.class));
		}

		if ((searchOn & SearchManager.SEARCH_ON_QUERY) != 0) {
			// Listed as both a general and a project-aware type, so saved-query documents can pass
			// through the general branch, which has no project restriction.
			typesGeneral.add(IdentifiableDtoIndexer.getTermByClass(CbQLDto.class));
			typesProjectAware.add(IdentifiableDtoIndexer.getTermByClass(CbQLDto.class));

			searchPfaList.addAll(collector.getPropertiesToFieldsForIndexer(ArtifactIndexer.class));

		}

		if ((searchOn & SearchManager.SEARCH_ON_BRANCH_ITEMS) != 0) {
			typesProjectAware.add(IdentifiableDtoIndexer.getTermByClass(BranchMarkerTrackerItemDto.class));

			searchPfaList.addAll(collector.getPropertiesToFieldsForIndexer(TrackerItemIndexer.class));
		}

		// Second pass for every other selected type, limited to the project scope; its params, not
		// the user pass's, are stored on the result.
		final SearchParams searchParams = new SearchParams(searchPattern, form.isLuceneQuery(), searchPfaList, form.isFuzzySearch());
		searchParams.setExtendedSearch(form.isExtendedSearch());

		topDocs = this.getLuceneDocuments(analyzer, result, projectIdSet, searchParams, typesProjectAware, typesGeneral, owners, created, modified);

		result.setSearchParams(searchParams);

		// Appended after the user documents, so every resolver sees one combined list and stores
		// offsets into it.
		if (topDocs != null && topDocs.scoreDocs.length > 0) {
			final int len = topDocs.scoreDocs.length;
			for (int i = 0; i < len; i++) {
				final Document doc = IndexSearcherFactory.doc(topDocs.scoreDocs[i].doc);
				hits.add(doc);
			}
		}

		// Each resolver scans the whole combined list and picks documents by its own id field; the
		// order of these calls is the order hits are added to the result.
		if ((searchOn & SearchManager.SEARCH_ON_LABEL) != 0) {
			this.resolveLabels(result, hits, user, searchPattern);
		}

		if ((searchOn & SearchManager.SEARCH_ON_PROJECT) != 0) {
			this.resolveProjects(result, hits, user);
		}

		if ((searchOn & SearchManager.SEARCH_ON_DOCUMENT) != 0) {
			this.resolveDocuments(result, hits, user);
		}

		// wiki pages
		if ((searchOn & 0x2000) != 0) {
			this.resolveWikiPages(result, hits, user);
		}

		if ((searchOn & SearchManager.SEARCH_ON_SRC_COMMIT) != 0) {
			this.resolveSrcCommits(result, hits, user, allowedProjectIdsScm);
		}

		if ((searchOn & SearchManager.SEARCH_ON_TRACKER) != 0) {
			this.resolveTrackerItems(result, hits, user);
		}

		if ((searchOn & SearchManager.SEARCH_ON_TRACKERS) != 0) {
			this.resolveTrackers(result, hits, user);
		}

		if ((searchOn & SearchManager.SEARCH_ON_BASELINES) != 0) {
			this.resolveBaselines(result, hits, user);
		}

		if ((searchOn & SearchManager.SEARCH_ON_QUERY) != 0) {
			this.resolveQueries(result, hits, user);
		}

		if ((searchOn & SearchManager.SEARCH_ON_BRANCH_ITEMS) != 0) {
			this.resolveBranchItems(result, hits, user);
		}

		SearchManager.logger.info("Return " + result.getHitCount() + " hits for pattern <" + searchPattern + ">");
		return result;
	}

	/**
	 * @param searchForm
	 * @param user
	 * @return IDs of projects where the search be limited
	 */
	private Set<Integer> calculateProjectScope(UserDto user, SearchForm searchForm) {
		// Working sets are used only for an advanced, working-set-scoped search with ids given; if
		// they yield no projects, all projects of the user are used. An explicit project id list
		// overrides both, and a non-numeric entry throws NumberFormatException, which the form
		// search turns into a search.error.
		List<ProjectDto> projects = null;
		if (searchForm.isAdvanced() && searchForm.isScopeWorkingSets() && CollectionUtils.isNotEmpty(searchForm.getWorkingSetIds())) {
			projects = workingSetManager.findItemsByWorkingSet(user, searchForm.getWorkingSetIds());
		}

		if (CollectionUtils.isEmpty(projects)) {
			projects = projectManager.findAll(user);
		}
		if (searchForm.getProjIdList() != null) {
			List<Integer> projectIds = new ArrayList<>();
			for (String projectId : searchForm.getProjIdList()) {
				projectIds.add(Integer.valueOf(projectId));
			}

			projects = projectManager.findById(user, projectIds);
		}

		return new HashSet<>(PersistenceUtils.grabIds(projects));
	}

	/**
	 * Sets the configured analyzer to split only by spaces before the lookup, as the form search
	 * does.
	 */
	public List<Integer> searchForOwners(final String ownerPattern) throws CorruptIndexException, IOException {
		final CodebeamerTextQueryAnalyzer analyzer = Config.getSearchConfig().getSearchAnalyzer();
		analyzer.setSplitOnlyBySpaces(true);

		return this.searchForOwners(analyzer, ownerPattern);
	}

	/**
	 * Search for users with the provided name (partially equal)
	 *
	 * @param ownerPattern
	 *            Username pattern
	 * @return User Id-s
	 * @throws IOException
	 * @throws CorruptIndexException
	 */
	private List<Integer> searchForOwners(final Analyzer analyzer, final String ownerPattern) throws CorruptIndexException, IOException {
		// A numeric pattern is looked up directly by user id and gives a one-item list, or null if
		// no such user exists. Other patterns run a fuzzy query allowing one edit against
		// lower-cased "text" terms, limited to user documents by a non-scoring FILTER clause.
		List<Integer> ids = null;

		if (NumberUtils.isNumber(ownerPattern)) {
			final UserDto user = this.userDao.findById(Integer.valueOf(NumberUtils.toInt(ownerPattern)));
			if (user != null) {
				ids = PersistenceUtils.createSingleItemList(user.getId());
			}
		} else {
			Query query = null;
			final Term userNameTerm = new Term("text", ownerPattern.toLowerCase());
			query = new FuzzyQuery(userNameTerm, 1);

			final BooleanQuery.Builder filterQuery = new BooleanQuery.Builder();
			final Term typeTerm = IdentifiableDtoIndexer.getTermByClass(UserDto.class);
			this.filterForType(typeTerm, filterQuery);

			final BooleanQuery filteredQuery = new BooleanQuery.Builder().add(query, BooleanClause.Occur.MUST)
					.add(filterQuery.build(), BooleanClause.Occur.FILTER).build();

			final TopDocs hits = this.search(filteredQuery, SearchManager.maxSearchHits, null);
			if (hits != null && hits.totalHits != 0) {
				// The text of the user type term also names the field holding the user id; no hits
				// leave ids null.
				ids = this.getIdsFromHits(hits, typeTerm.text());
			}
		}

		return ids;
	}

	/**
	 * Searches tracker items of the given tracker and returns parent_id values, falling back to
	 * each item's own id field; "text" is listed three times but parsed only once.
	 */
	public List<Integer> getTasksWithPatterns(final String pattern, final Integer tracker_id) throws IndexSearcherFactory.SearchNotAvailableException, IOException {
		final String[] fields = { "issue_id", "parent_id", "text", "text", "text", "title" };
		final TrackerDto tracker = new TrackerDto();
		tracker.setId(tracker_id);
		final Term trackerTerm = IdentifiableDtoIndexer.getTermByIdentifiableDto(tracker);
		return this.searchWithExceptions(pattern, TrackerItemDto.class, fields, trackerTerm, "parent_id");
	}

	/**
	 * Limits artifacts to one project by its term and matches on title only; index failures come
	 * back as an empty list through the wrapping search.
	 */
	public List<Integer> getArtifactsWithPattern(final String pattern, final Integer projectId) throws IndexSearcherFactory.SearchNotAvailableException {
		final String[] fields = { "title" };
		final Term term = IdentifiableDtoIndexer.getTermByIdentifiableDto(new ProjectDto(projectId, null));
		return this.search(pattern, ArtifactDto.class, fields, term);
	}

	/**
	 * Null DTOs are skipped; the position is the idMap value for the DTO's id, which is -1 for an
	 * id taken from the pattern.
	 */
	private <T extends IdentifiableDto> void addHitDtos(final SearchResults result, final Map<Integer, Integer> idMap, final List<T> dtosToAdd) {
		for (final T dto : dtosToAdd) {
			if (dto != null) {
				result.addHit(dto, idMap.get(dto.getId()));
			}
		}
	}

	/**
	 * A numeric pattern such as "#42" adds user 42 even if the index did not match it, at position
	 * -1, below every real offset, which starts at 0; if the index also matched 42 its offset is
	 * replaced.
	 */
	private void resolveUsers(final SearchResults result, final List<Document> hits, final String searchPattern) {
		final Integer idTerm = this.getIdTerm(searchPattern);

		final Term term = IdentifiableDtoIndexer.getTermByClass(UserDto.class);
		Map<Integer, Integer> ids = this.getIdMapFromHits(hits, term.text());
		if (idTerm != null) {
			if (ids == null) {
				ids = new HashMap<>();
			}

			ids.put(idTerm, -1); // prepend
		}

		if (ids != null && !ids.isEmpty()) {
			// Only ids the DAO finds become hits; unknown ids simply drop out.
			final List<UserDto> dtos = this.userDao.findById(ids.keySet());
			if (CollectionUtils.isNotEmpty(dtos)) {
				this.addHitDtos(result, ids, dtos);
			}
		}
	}

	private void resolveLabels(final SearchResults result, final List<Document> hits, final UserDto user, final String searchPattern) {
		final Integer idTerm = this.getIdTerm(searchPattern);

		final Term term = IdentifiableDtoIndexer.getTermByClass(LabelDto.class);
		Map<Integer, Integer> ids = this.getIdMapFromHits(hits, term.text());
		if (idTerm != null) {
			if (ids == null) {
				ids = new HashMap<>();
			}

			ids.put(idTerm, -1); // prepend
		}

		if (ids != null && !ids.isEmpty()) {
			final List<LabelDto> labels = this.entityLabelDao.findById(ids.keySet());

			// Public labels are kept, and private ones only if they appear in the user's own
			// private labels, compared with LabelDto.equals; commons filter changes nothing when
			// labels is null.
			final List<LabelDto> privateLabels = entityLabelManager.findAllPrivateLabels(user);

			CollectionUtils.filter(labels, new org.apache.commons.collections.Predicate() {

				@Override
				public boolean evaluate(Object arg0) {
					LabelDto label = (LabelDto) arg0;
					if (!label.isPrivateLabel()) {
						return true;
					}
					if (privateLabels.contains(label)) {
						return true;
					}
					return false;
				}
			});

			this.addHitDtos(result, ids, labels);
		}
	}

	private void resolveDocuments(final SearchResults result, final List<Document> hits, final UserDto user) {
		final Set<Integer> projectIds = new HashSet<Integer>();
		// Any hit with an artifact_id counts, with no artifact type filter; the collected project
		// ids narrow the permission check.
		final Map<Integer, Integer> ids = this.getIdMapFromHits(hits, "artifact_id", projectIds, null, null, null);

		resolveArtifacts(result, ids, projectIds, user, EntityCache.ARTIFACT_TYPE);
	}

	private void resolveQueries(final SearchResults result, final List<Document> hits, final UserDto user) {
		final Term term = IdentifiableDtoIndexer.getTermByClass(CbQLDto.class);
		if (term != null) {
			// Saved-query ids are recorded before the permission check, which runs with no project
			// set.
			final Map<Integer, Integer> ids = this.getIdMapFromHits(hits, term.text());
			if (ids != null) {
				result.setReportHitIds(ids.keySet());

				resolveArtifacts(result, ids, null, user, EntityCache.ARTIFACT_TYPE);
			}
		}
	}

	private void resolveWikiPages(final SearchResults result, final List<Document> hits, final UserDto user) {
		final Set<Integer> projectIds = new HashSet<Integer>();
		// Every matched wiki id is recorded on the result before resolveArtifacts narrows the hits
		// to the ones the user may see.
		final Map<Integer, Integer> ids = this.getIdMapFromHits(hits, "wiki_id", projectIds, null, null, null);
		if (ids != null) {
			result.setWikiHitIds(ids.keySet());

			resolveArtifacts(result, ids, projectIds, user, EntityCache.ARTIFACT_TYPE);
		}
	}

	/**
	 * Only ids the artifact DAO's permission check returns become hits, each as a ReferenceDto of
	 * typeId with its document offset; null or empty ids add nothing.
	 */
	protected <T extends ReferableDto> void resolveArtifacts(final SearchResults result, final Map<Integer, Integer> ids, final Set<Integer> projectIds, final UserDto user, final Integer typeId) {
		if (ids != null && ids.size() > 0) {
			final Collection<Integer> artifactIds = this.artifactDao.checkAccessPermissions(user, ids.keySet(), projectIds);
			if (artifactIds != null && artifactIds.size() > 0) {
				for (final Integer artifactId : artifactIds) {
					result.addHit(new ReferenceDto<T>(typeId, artifactId), ids.get(artifactId));
				}
			}
		}
	}

	/**
	 * A document counts as a project hit only if it has a numeric project_id and none of issue_id,
	 * artifact_id or wiki_id; a missing project_id makes Integer.valueOf throw, and that document
	 * is skipped.
	 */
	private void resolveProjects(final SearchResults result, final List<Document> hits, final UserDto user) {
		if (hits != null) {
			final Map<Integer, Integer> ids = new HashMap<Integer, Integer>();

			for (int i = 0; i < hits.size(); i++) {
				final Document doc = hits.get(i);

				// Checking for the presence of other field to filter out document doc
				try {
					final Integer projectId = Integer.valueOf(doc.get("project_id"));

					if (doc.get("issue_id") == null && doc.get("artifact_id") == null && doc.get("wiki_id") == null) {
						ids.put(projectId, projectId);
					}
				} catch (final Exception ex) {
					// ignore
				}
			}

			if (!ids.isEmpty()) {
				final List<ProjectDto> data = this.projectDao.findById(user, ids.keySet());
				this.addHitDtos(result, ids, data);
			}
		}
	}

	/**
	 * Project ids from the hits are intersected with the projects where the user has scm-view
	 * permission before the DAO check; when at least one commit passes, the tracker item DAO is
	 * registered on the shared entity resolver under SRC_COMMIT_TYPE.
	 */
	private void resolveSrcCommits(final SearchResults result, final List<Document> hits, final UserDto user, final List<Integer> allowedProjectIds) {
		final Term term = IdentifiableDtoIndexer.getTermByClass(ScmChangeSetDto.class);
		final Set<Integer> projectIds = new HashSet<Integer>();
		final Map<Integer, Integer> ids = this.getIdMapFromHits(hits, term.text(), projectIds, null, null, null);
		if (ids != null && ids.size() > 0) {

			// Optimization: filter out the non-relevant commit items
			projectIds.retainAll(allowedProjectIds);

			final Collection<Integer> commitIds = this.scmChangeSetDao.checkAccessPermissions(user, ids.keySet(), projectIds);
			if (commitIds != null && commitIds.size() > 0) {
				for (final Integer commitId : commitIds) {
					result.addHit(new ReferenceDto<ScmChangeSetDto>(SearchManager.SRC_COMMIT_TYPE, commitId), ids.get(commitId));
				}
				this.entityResolver.setReferableDao(SearchManager.SRC_COMMIT_TYPE, this.trackerItemDao);
			}
		}
	}

	/**
	 * Items are checked with the project and tracker ids of all hits carrying an issue_id; only
	 * ids the DAO returns become hits.
	 */
	private void resolveTrackerItems(final SearchResults result, final List<Document> hits, final UserDto user) {
		final Set<Integer> projectIds = new HashSet<Integer>();
		final Set<Integer> trackerIds = new HashSet<Integer>();
		final Map<Integer, Integer> ids = this.getIdMapFromHits(hits, "issue_id", projectIds, "tracker_id", trackerIds, null);
		if (ids != null && ids.size() > 0) {
			final Collection<Integer> trackerItemIds = this.trackerItemDao.checkAccessPermissions(user, ids.keySet(), projectIds, trackerIds);
			if (trackerItemIds != null && trackerItemIds.size() > 0) {
				for (final Integer trackerItemId : trackerItemIds) {
					result.addHit(new ReferenceDto<TrackerItemDto>(EntityCache.TRACKER_ITEM_TYPE, trackerItemId), ids.get(trackerItemId));
				}
			}
		}
	}

	/**
	 * tracker_id is named but trackerIds is null, so only project and branch ids are collected,
	 * and branchIds fill the tracker position of the permission check. Branch hit ids are recorded
	 * before that check.
	 */
	private void resolveBranchItems(final SearchResults result, final List<Document> hits, final UserDto user) {
		final Term term = IdentifiableDtoIndexer.getTermByClass(BranchMarkerTrackerItemDto.class);

		final Set<Integer> projectIds = new HashSet<Integer>();
		final Set<Integer> branchIds = new HashSet<Integer>();

		if (term != null) {
			final Map<Integer, Integer> ids = this.getIdMapFromHits(hits, term.text(), projectIds, "tracker_id", null, branchIds);
			if (MapUtils.isNotEmpty(ids)) {
				result.setBranchItemHits(ids.keySet());

				final Collection<Integer> trackerItemIds = this.trackerItemDao.checkAccessPermissions(user, ids.keySet(), projectIds, branchIds);
				if (trackerItemIds != null && trackerItemIds.size() > 0) {
					for (final Integer trackerItemId : trackerItemIds) {
						result.addHit(new ReferenceDto<TrackerItemDto>(EntityCache.TRACKER_ITEM_TYPE, trackerItemId), ids.get(trackerItemId));
					}
				}
			}
		}
	}

	/**
	 * The term's text, tracker_id, is used as the id field, and only documents whose artifact_type
	 * equals the given value are kept before the permission check.
	 */
	private void resolveTrackers(final SearchResults result, final List<Document> hits, final UserDto user) {
		final Term term = new Term("TYPE", "tracker_id");
		if (term != null) {
			// only documents of the tracker artifact type
			final Map<Integer, Integer> ids = this.getIdMapFromHits(hits, term.text(), null, null, null, null, Integer.valueOf(16));

			resolveArtifacts(result, ids, null, user, EntityCache.TRACKER_TYPE);
		}
	}

	/**
	 * Reads ids from the "baseline" field; matched ids are recorded on the result before the
	 * artifact permission check.
	 */
	private void resolveBaselines(final SearchResults result, final List<Document> hits, final UserDto user) {
		final Term term = new Term("TYPE", "baseline");
		if (term != null) {
			final Map<Integer, Integer> ids = this.getIdMapFromHits(hits, term.text());
			if (MapUtils.isNotEmpty(ids)) {
				result.setBaselineHitIds(ids.keySet());

				resolveArtifacts(result, ids, null, user, EntityCache.ARTIFACT_TYPE);
			}
		}
	}

	/**
	 * A new processor is built on each call, with the fuzzy flag passed to its base parser.
	 */
	protected static final TextQueryProcessor getTextQueryProcessor(final boolean fuzzySearch) {
		return new TextQueryProcessor(new TextQueryBaseParser(fuzzySearch));
	}

	/**
	 * Setters wire the singleton's collaborators; each replaces the reference seen by every caller
	 * of getInstance.
	 */
	public void setUserDao(final UserDao userDao) {
		this.userDao = userDao;
	}

	public void setWorkingSetManager(WorkingSetManager workingSetManager) {
		this.workingSetManager = workingSetManager;
	}

	public void setProjectDao(final ProjectDao dao) {
		this.projectDao = dao;
	}

	public void setProjectManager(ProjectManager projectManager) {
		this.projectManager = projectManager;
	}

	public void setArtifactDao(final ArtifactDaoImpl dao) {
		this.artifactDao = dao;
	}

	public void setEntityResolver(final EntityResolver entityResolver) {
		this.entityResolver = entityResolver;
	}

	public void setEntityLabelDao(EntityLabelDao entityLabelDao) {
		this.entityLabelDao = entityLabelDao;
	}

	/**
	 * @param scmChangeSetDao
	 *            the scmChangeSetDao to set
	 */
	public void setScmChangeSetDao(ScmChangeSetDaoImpl scmChangeSetDao) {
		this.scmChangeSetDao = scmChangeSetDao;
	}

	/**
	 * @param trackerItemDao
	 *            the trackerItemDao to set
	 */
	public void setTrackerItemDao(TrackerItemDaoImpl trackerItemDao) {
		this.trackerItemDao = trackerItemDao;
	}

	public void setEntityLabelManager(EntityLabelManager entityLabelManager) {
		this.entityLabelManager = entityLabelManager;
	}
}
