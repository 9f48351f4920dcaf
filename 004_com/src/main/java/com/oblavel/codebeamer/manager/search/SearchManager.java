/*
 * Runs full-text searches over a Lucene index and maps the matching index documents back to entity
 * ids or loaded DTOs. One path takes a pattern, a field list and an entity class, and returns raw
 * ids. The other takes a search form, checks its owner and date inputs, works out the project
 * scope, runs a user-only query and then a query over the other selected types, and resolves all
 * hits per type into one SearchResults. parseQuery builds the text part of every query, and
 * getLuceneDocuments wraps it in a zero-boost filter for types, projects, owners and dates. The
 * singleton's collaborators arrive through setters and are used without null checks.
 */
package com.oblavel.codebeamer.manager.search;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.form.SearchForm;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.EntityLabelManager;
import com.oblavel.codebeamer.manager.ForumPostManager;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.WorkingSetManager;
import com.oblavel.codebeamer.persistence.dao.EntityLabelDao;
import com.oblavel.codebeamer.persistence.dao.ScmChangeSetDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.LabelDto;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.search.ArtifactIndexer;
import com.oblavel.codebeamer.search.EntityLabelIndexer;
import com.oblavel.codebeamer.search.ForumPostIndexer;
import com.oblavel.codebeamer.search.IdentifiableDtoIndexer;
import com.oblavel.codebeamer.search.IndexSearcherFactory;
import com.oblavel.codebeamer.search.Indexer;
import com.oblavel.codebeamer.search.ProjectIndexer;
import com.oblavel.codebeamer.search.PropertiesToFieldsCollector;
import com.oblavel.codebeamer.search.PropertyFieldAssignment;
import com.oblavel.codebeamer.search.ScmChangeSetIndexer;
import com.oblavel.codebeamer.search.ScmRepositoryIndexer;
import com.oblavel.codebeamer.search.TrackerItemIndexer;
import com.oblavel.codebeamer.search.UserIndexer;
import com.oblavel.codebeamer.search.analysis.CodebeamerTextQueryAnalyzer;
import com.oblavel.codebeamer.search.query.TextQueryBaseParser;
import com.oblavel.codebeamer.search.query.TextQueryProcessor;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.struts.DateRange;
import com.oblavel.codebeamer.utils.FancyDate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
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
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BooleanQuery.TooManyClauses;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MultiTermQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.spans.SpanNearQuery;
import org.apache.lucene.search.spans.SpanTermQuery;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.Errors;

/**
 * Manager class for Search
 */
public class SearchManager {

    private static final Logger logger = Logger.getLogger(SearchManager.class);

    /**
     *  The special characters to check in query string for syntax - see QueryParser.jj for details.
     */
    private static final char[] specialChars = {'~', '+', '\\', '(', ')', '?', '*', '"', '[', ']'};

    /**
     * Bit flags for the form's searchOn value. Callers OR them together and the form search tests
     * each with a bitwise AND, so SEARCH_ON_USER | SEARCH_ON_TRACKER is 0x5 and selects users and
     * tracker items.
     */
    public final static int SEARCH_ON_USER = 0x1;
    public final static int SEARCH_ON_PROJECT = 0x2;
    public final static int SEARCH_ON_TRACKER = 0x4;
    public final static int SEARCH_ON_FORUM = 0x10;
    /**
     * Honoured only together with SEARCH_ON_FORUM. It decides whether the forum indexer's
     * attachmentFileName field is searched and adds no type of its own.
     */
    public final static int SEARCH_ON_FORUM_ATTACHMENT = 0x20;
    public final static int SEARCH_ON_DOCUMENT = 0x40;
    public final static int SEARCH_ON_REPOSITORY = 0x1000;
    /**
     * Commit search is also dropped at run time when the user holds scm_view on none of the
     * projects in scope.
     */
    public final static int SEARCH_ON_SRC_COMMIT = 0x400;
    public final static int SEARCH_ON_LABEL = 0x800;

    /**
     * 0xFBFF has every bit from 0x1 to 0x8000 set except 0x400, so it selects each flag above
     * apart from SEARCH_ON_SRC_COMMIT.
     */
    public final static int SEARCH_ON_ALL = 0xFBFF;

    /**
     * Slop 2 allows at most two unmatched positions between the span terms, and the span query
     * built with it also requires the terms in the order typed.
     */
    private static final int DEFAULT_SPAN_NEAR_QUERY_SLOP = 2; /** a proximity number used in {@link SpanNearQuery} constructor when using span queries **/

    /**
     * Read from the search config once, when the class loads. It caps the hits of each Lucene
     * query and is also passed to each SearchResults.
     */
    private static final int maxSearchHits = Config.getSearchConfig().getMaxSearchMatching();

    /**
     * Holds the operator words AND, OR and NOT in upper case; the first two come from the
     * QueryParser operator enum names.
     */
    protected final static Set<String> reservedWords = new HashSet<String>(Arrays.asList(QueryParser.Operator.AND.toString(), QueryParser.Operator.OR.toString(), "NOT"));

    /**
     * Created eagerly at class load. getInstance always returns this object, so its injected
     * collaborators are shared by all callers.
     */
    private static SearchManager instance = new SearchManager();

    /**
     * Each collaborator below is set through its setter, except scmRepositoryManager, which relies
     * on field injection. The form search dereferences them without null checks.
     */
    private UserDao userDao;
    private WorkingSetManager workingSetManager;
    private ProjectManager projectManager;
    private ArtifactManager artifactManager;
    private EntityLabelDao entityLabelDao;
    private ForumPostManager forumPostManager;
    private ScmChangeSetDao scmChangeSetDao;
    private TrackerItemManager trackerItemManager;
    private EntityLabelManager entityLabelManager;

    @Autowired
    private ScmRepositoryManager scmRepositoryManager;

    /**
     * Orders hits by relevance first. Ties are broken by modified_at and then created_at, both
     * read as ints and sorted descending, so among equal scores the higher stored values come
     * first.
     */
    private static Sort defaultSort = new Sort( new SortField[] {
            SortField.FIELD_SCORE,
            new SortField("modified_at", SortField.INT, true),
            new SortField("created_at", SortField.INT, true) } );

    /**
     * Protected, so only this singleton or a subclass is created. Every dependency stays null
     * until the setters run.
     */
    protected SearchManager() {
        // do nothing
    }

    public static SearchManager getInstance() {
        return instance;
    }

    public static int getMaxSearchHits() {
        return maxSearchHits;
    }


    /**
     *  Checks if the query contains any of characters: ~ + \ ( ) ? * " [ ]
     *
     * @param query
     * @return true if any of above character exists in query
     */
    private static boolean isSpecialSyntaxQuery(String query) {
        // StringUtils.containsAny returns false for a null or empty query, so such input counts as
        // plain text.
        return StringUtils.containsAny(query, specialChars);
    }

    /**
     * Shortcut for the id-list search that reads ids only from the class's own id field.
     */
    public List<Integer> search(String pattern, Class clazz, String[] fields, Term filterTerm)
            throws IndexSearcherFactory.SearchNotAvailableException {

        return search(pattern, clazz, fields, filterTerm, null /* idField */);
    }


    /**
     * Returns null for a blank pattern and an empty list when the pattern fails to parse.
     * Otherwise it returns the ids of up to maxSearchHits matching documents of clazz, in score
     * order. Clause overflow and index errors are logged, and the method then returns whatever ids
     * were gathered, possibly none.
     */
    public List<Integer> search(String pattern, Class clazz, String[] fields, Term filterTerm, String idField)
            throws IndexSearcherFactory.SearchNotAvailableException {

        if (StringUtils.isBlank(pattern)) {
            return null;
        }

        // The pattern is treated as plain text, not raw Lucene syntax. The fuzzy flag is not
        // passed here, so it follows the three-argument SearchParams constructor.
        SearchParams searchParams = new SearchParams(pattern, false, Arrays.asList(fields));

        BooleanQuery query = null;
        try {
            query = SearchManager.parseQuery(Config.getSearchConfig().getSearchAnalyzer(), searchParams);
        } catch (ParseException ex) {
            logger.warn(ex.toString(), ex);
            return Collections.emptyList();
        }

        // The type term and the optional filter term are both MUST clauses. A hit must therefore
        // be of clazz, and must also carry filterTerm when one is given.
        BooleanQuery fltQuery = new BooleanQuery();

        Term term = IdentifiableDtoIndexer.getTermByClass(clazz);
        TermQuery typeQuery = new TermQuery( term );
        fltQuery.add( typeQuery, BooleanClause.Occur.MUST );

        if (filterTerm != null) {
            TermQuery filterTermQuery = new TermQuery( filterTerm );
            fltQuery.add( filterTermQuery, BooleanClause.Occur.MUST );
        }

        // The text query and the filter are both required. Here the filter's term queries also add
        // to the score, because this query gets no zero boost.
        BooleanQuery filteredQuery = new BooleanQuery();
        filteredQuery.add(query, Occur.MUST);
        filteredQuery.add(fltQuery, Occur.MUST);

        List<Integer> result = new ArrayList<Integer>();
        try {

            TopDocs docs = IndexSearcherFactory.getIndexSearcher().search(filteredQuery, null, SearchManager.getMaxSearchHits());

            // scoreDocs holds at most maxSearchHits entries, while totalHits counts every match,
            // which is why the log line shows both numbers.
            int matchingDocs = docs.scoreDocs == null ? 0 : docs.scoreDocs.length;

            logger.info("Found " + docs.totalHits + "/" + matchingDocs + " hits for query <" + filteredQuery + ">");
            for (int i=0; i<matchingDocs; i++) {
                // IndexSearcherFactory.doc loads the stored document for each hit number, walking
                // the hits in score order.
                Document doc = IndexSearcherFactory.doc(docs.scoreDocs[i].doc);
                String f = null;
                // idField lets a caller read ids from another stored field. Documents lacking that
                // field fall back to the class's id field, and documents with neither are skipped.
                if (idField != null) {
                    f = doc.get(idField);
                }
                if (f == null) {
                    f = doc.get(IdentifiableDtoIndexer.getIdFieldByClass(clazz));
                }
                if (f != null) {
                    // A stored value that is not an integer is logged and skipped, and the loop
                    // goes on.
                    try {
                        result.add(Integer.valueOf(f));
                    } catch (Throwable ex) {
                        logger.warn(ex.getMessage(), ex);
                    }
                }
            }
        } catch (TooManyClauses ex) {
            // Prefix and wildcard terms are rewritten into one clause per matching index term (see
            // createLuceneQueryParser), so a broad pattern can pass the max clause count. The
            // exception comes before any id is read, so the caller gets an empty list.
            logger.warn(ex.getMessage() + " MaxClauseCount: " + BooleanQuery.getMaxClauseCount() + ", query <" + query + "> filter <" + fltQuery + ">", ex);
        } catch (IOException ex) {
            logger.error("IOException", ex);
        }

        return result;
    }

    /**
     * Checks the form, runs the search and returns the results. On failure it returns null with
     * the reasons recorded in errors, so callers must check errors rather than expect an
     * exception. Nothing is searched unless there is a filter text, an owner pattern or a date
     * bound.
     */
    public SearchResults search(UserDto user, Locale locale, SearchForm searchForm, Errors errors) {
        String filterPattern = searchForm.getFilter();
        String ownerPattern = searchForm.getOwnerPattern();

        DateRange created = null;
        // A non-blank duration takes precedence, and the explicit from/to values are then ignored.
        // Durations use the user's time zone, while from/to values are read with the user and
        // locale.
        if (StringUtils.trimToNull(searchForm.getCreatedAtDuration()) != null) {
            created = new DateRange(searchForm.getCreatedAtDuration(), user.getTimeZone());
        } else {
            created = new DateRange(FancyDate.getInstance(searchForm.getCreatedAtFrom(), user, locale), FancyDate.getInstance(searchForm.getCreatedAtTo(), user, locale));
        }

        DateRange modified = null;
        if (StringUtils.trimToNull(searchForm.getLastModifiedAtDuration()) != null) {
            modified = new DateRange(searchForm.getLastModifiedAtDuration(), user.getTimeZone());
        } else {
            modified = new DateRange(FancyDate.getInstance(searchForm.getLastModifiedAtFrom(), user, locale), FancyDate.getInstance(searchForm.getLastModifiedAtTo(), user, locale));
        }

        // Any one of these criteria is enough to let the search run. If none is set, the else
        // branch marks the filter field as required.
        if (filterPattern.length() != 0 || ownerPattern != null || created.getBegin() != null || created.getEnd() != null || modified.getBegin() != null || modified.getEnd() != null) {
            /* setup query analyzer */
            CodebeamerTextQueryAnalyzer analyzer = Config.getSearchConfig().getSearchAnalyzer();
            // Switches on the analyzer's split-only-by-spaces mode before the owner lookup and the
            // query parsing below.
            analyzer.setSplitOnlyBySpaces(true);

            try {
                List<Integer> owners = null;
                // An owner pattern is a user id or a name matched fuzzily. No match rejects the
                // form. 100 or more matches are dropped, and the search then runs with no owner
                // restriction at all.
                if (StringUtils.isNotBlank(ownerPattern)) {
                    owners = this.searchForOwners(analyzer, ownerPattern);
                    if (owners == null || owners.isEmpty()) {
                        Object[] errorArgs = { ownerPattern };
                        errors.rejectValue("ownerPattern", "error", errorArgs, null);
                    } else if (owners.size() >= 100) {
                        logger.warn("Found lot of owners (" + owners.size() + ") ignoring them");
                        owners = null;
                    }
                }

                // An invalid range is reported against the duration field even when the from/to
                // fields were used.
                if (!created.isRangeValid()) {
                    errors.rejectValue("createdAtDuration", "errors.start.close.date");
                }

                if (!modified.isRangeValid()) {
                    errors.rejectValue("lastModifiedAtDuration", "errors.start.close.date");
                }

                // Any error in the Errors object stops the search here, including owner and date
                // errors and any the caller had already recorded.
                if (errors.getErrorCount() != 0) {
                    return null;
                }

                SearchResults searchResults = this.search(user, analyzer, searchForm, owners, created, modified);
                return searchResults;
            } catch (TooManyClauses ex) {
                logger.warn("Error during searching for pattern <" + filterPattern + ">;" + ex + " MaxClauseCount: " + BooleanQuery.getMaxClauseCount(), ex);
                Object[] args = { (Integer) BooleanQuery.getMaxClauseCount(), filterPattern };
                errors.rejectValue("filter", "search.too.many.clauses.error", args, "Too many clauses generated by your search query");
            } catch (ParseException ex) {
                logger.warn("Query parse Exception.", ex);
                errors.rejectValue("filter", "search.parse.error");
            } catch (Throwable ex) {
                logger.error(ex.toString(), ex);
                errors.reject("search.error");
            }
        } else {
            // Reached when no filter, owner or date bound was given.
            Object[] errorArgs = { "Search pattern" };
            errors.rejectValue("filter", "errors.required", errorArgs, "Search pattern is required");
        }

        return null;
    }


    /**
     *
     * Gets the list of projects (a list of ids) the user is member of, and permission is satisfied.
     *
     * @param user
     * @param permission
     * @param projectIdString the scope of the project
     * @return the list of IDs of projects
     */
    protected List<Integer> getUserProjectIdList(UserDto user, PermissionDto permission, String projectIdString) {
        // Returns an empty list at once when the user belongs to no group with this permission.
        Collection<GroupDto> projects = Acl.getUserGroups(user, 2, -1, permission);

        if (projects.isEmpty()) {
            return Collections.emptyList();
        }

        // A null filter means no restriction, so every permitted project is kept.
        Set<Integer> profileFilter = parseProjectIdString(projectIdString);

        // LinkedHashSet keeps the order of the groups from Acl and drops repeated ids.
        Set<Integer> projectIds = new LinkedHashSet<Integer>();
        for (GroupDto project : projects) {
            Integer id = project == null ? null : project.getObjectId();
            if (profileFilter != null && !profileFilter.contains(id)) {
                continue;
            }
            projectIds.add(id);
        }

        return new ArrayList<Integer>(projectIds);
    }

    /**
     * Splits on whitespace and keeps each token that parses as an integer, dropping the rest; "12
     * abc 7" gives {12, 7}. Returns null instead of an empty set when no token parses, and also
     * for a null or blank string.
     */
    private Set<Integer> parseProjectIdString(String projectIdString) {
        String[] projectIdArray = StringUtils.split(projectIdString);

        Set<Integer> profileFilter = new HashSet<Integer>();
        if (projectIdArray != null && projectIdArray.length != 0) {
            for (int i=0; i<projectIdArray.length; i++) {
                try {
                    profileFilter.add(Integer.valueOf(projectIdArray[i]));
                } catch (Throwable ex) {}
            }
        }

        if (profileFilter.isEmpty()) {
            return null;
        }

        return profileFilter;
    }

    /**
     * Reads one stored field from each hit in score order and parses it as an integer. Missing
     * fields add nothing, and unparsable values are logged and skipped, so the list can be shorter
     * than the hits. Null hits give an empty list.
     */
    private List<Integer> getIdsFromHits(TopDocs hits, String field) throws CorruptIndexException, IOException, IndexSearcherFactory.SearchNotAvailableException {
        List<Integer> ids = new ArrayList<Integer>();

        if (hits != null && hits.scoreDocs != null) {
            int len = hits.scoreDocs.length;
            for (int i=0; i<len; i++) {
                Document doc = IndexSearcherFactory.doc(hits.scoreDocs[i].doc);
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
     * Same as the three-argument form, with positions starting at 0.
     */
    private Map<Integer, Integer> getIdMapFromHits(List<Document> docs, String field) {
        return getIdMapFromHits(docs, field, 0);
    }


    /**
     * Maps each id to the position of the first document carrying it, plus posOffset; the TreeMap
     * keeps ids sorted. For documents with ids 5, 3, 5 and offset 0 the map is {3=1, 5=0}.
     * Documents without the field are skipped, and a null list gives null rather than an empty
     * map.
     */
    private Map<Integer, Integer> getIdMapFromHits(List<Document> docs, String field, int posOffset) {

        if (docs != null) {
            Map<Integer, Integer> idMap = new TreeMap<Integer, Integer>();
            for (int i=0; i<docs.size(); i++) {
                try {
                    String idTerm = docs.get(i).get(field);
                    if (idTerm != null) {
                        Integer id = Integer.valueOf(idTerm);
                        // Only the first position is kept; later documents with the same id leave
                        // it in place.
                        if (!idMap.containsKey(id)) {
                            idMap.put(id, i + posOffset);
                        }
                    }
                } catch (Throwable ex) {
                    logger.error("Couldn't get value for field <" + field + ">", ex);
                }
            }
            return idMap;
        }

        return null;
    }

    /**
     * Turns "#42", "# 42" or "42" into 42, and anything else, such as "bug 42", into null. A null
     * pattern also ends as null, through the caught exception.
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
     * Builds the final query as text query AND filter. The filter is (general types) OR
     * (project-aware types AND allowed projects), and it is further ANDed with owner and date
     * limits when these exist; the query then runs with defaultSort. Returns null when an owner
     * list is given but empty. When result is non-null, the query that ran is stored on it.
     */
    protected TopDocs getLuceneDocuments(Analyzer analyzer, SearchResults result, Set<Integer> projIds, SearchParams searchParams, List<Term> typeTermProjectAware, List<Term> typeTermGeneral, List<Integer> owners, DateRange created, DateRange modified)
            throws IOException, ParseException, IndexSearcherFactory.SearchNotAvailableException {

        if (owners != null && owners.isEmpty()) {
            logger.warn("No owner matches");
            return null;
        }

        long startSearchTime = System.currentTimeMillis();
        BooleanQuery query = parseQuery(analyzer, searchParams);

        BooleanQuery fltProjectAwareQuery = new BooleanQuery();
        BooleanQuery fltGeneralQuery = new BooleanQuery();

        BooleanQuery fltQuery = new BooleanQuery();

        BooleanQuery fltGeneralTypeQuery = new BooleanQuery();
        // General types pass on the type test alone. With no general types this query stays empty
        // and is left out of the filter below.
        filterForTypes(typeTermGeneral, fltGeneralTypeQuery, true);

        // Project-aware types are limited by project only together with their type test, so the
        // project clause is built only when such types exist.
        if (typeTermProjectAware != null && !typeTermProjectAware.isEmpty()) {
            filterForTypes(typeTermProjectAware, fltGeneralQuery, false);
            filterForProjects(projIds, fltProjectAwareQuery);
        }

        if (owners != null && !owners.isEmpty()) {
            BooleanQuery ownerQuery = new BooleanQuery();

            for (Integer owner : owners) {
                // Owner ids are ORed, so a document by any one listed owner passes.
                TermQuery termQuery = new TermQuery( new Term("owner_id", owner.toString() ) );
                ownerQuery.add(termQuery, BooleanClause.Occur.SHOULD);
            }

            // With a non-empty pattern the owners join the zero-boost filter. With an empty
            // pattern the text query has no clauses, so the owner clause goes into it and becomes
            // what the query matches on.
            if (searchParams.getSearchPattern().length() != 0) {
                fltQuery.add(ownerQuery, Occur.MUST);
            } else {
                query.add(ownerQuery, Occur.MUST);
            }
        }

        // Each call adds a MUST range only when its range is valid and has at least one bound.
        addDateRangeFilter(fltQuery, modified, "modified_at");
        addDateRangeFilter(fltQuery, created, "created_at");

        BooleanQuery filterClause = new BooleanQuery();
        BooleanQuery general = new BooleanQuery();
        // Empty sub-queries are skipped at each level, because an empty BooleanQuery as a MUST
        // clause would leave nothing to match.
        if (fltGeneralQuery.getClauses() != null && fltGeneralQuery.getClauses().length > 0) {
            general.add(fltGeneralQuery, Occur.MUST);
        }
        if (fltProjectAwareQuery.getClauses() != null && fltProjectAwareQuery.getClauses().length > 0) {
            general.add(fltProjectAwareQuery, Occur.MUST);
        }

        // The two branches are SHOULD clauses, so a document passes by matching either a general
        // type or a project-aware type within the allowed projects.
        if (fltGeneralTypeQuery.getClauses() != null && fltGeneralTypeQuery.getClauses().length > 0) {
            filterClause.add(fltGeneralTypeQuery, Occur.SHOULD);
        }

        if (general.getClauses() != null && general.getClauses().length > 0) {
            filterClause.add(general, Occur.SHOULD);
        }

        // Owner and date limits apply to both branches, so they wrap the whole type filter rather
        // than one branch.
        if (fltQuery.getClauses() != null && fltQuery.getClauses().length > 0) {
            BooleanQuery restrictedClause = new BooleanQuery();
            restrictedClause.add(filterClause, Occur.MUST);
            restrictedClause.add(fltQuery, Occur.MUST);
            filterClause = restrictedClause;
        }

        // A zero boost makes the filter clause add nothing to the score. Ranking then comes only
        // from the text query, while the filter still decides what matches.
        filterClause.setBoost(0.0f);

        BooleanQuery  queryWithFiltering = new BooleanQuery();
        queryWithFiltering.add(query, Occur.MUST);
        queryWithFiltering.add(filterClause, Occur.MUST);

        logger.info("Running query " + queryWithFiltering + " (original pattern: <" + searchParams.getSearchPattern() + ">)");
        // Runs with no Lucene Filter, because filtering is done by the MUST clause. Hits come back
        // in defaultSort order, up to maxSearchHits.
        TopDocs topDocs = search(queryWithFiltering, maxSearchHits, defaultSort);

        int matches = topDocs.totalHits;
        long endSearchTime = System.currentTimeMillis();

        if (result != null) {
            // For a fuzzy search the stored query is rewritten against the index reader, so fuzzy
            // terms appear as the concrete index terms they expanded to. Other queries are stored
            // as built.
            if(searchParams.isFuzzySearch()) {
                result.setSearchQuery(queryWithFiltering.rewrite(IndexSearcherFactory.getIndexSearcher().getIndexReader()));
            } else {
                result.setSearchQuery(queryWithFiltering);
            }
        }

        logger.info(matches + " hits (" + (endSearchTime - startSearchTime) + " ms. for query: " + queryWithFiltering);
        return topDocs;
    }

    /**
     * Builds an OR of per-field clauses and returns an empty BooleanQuery for a null or empty
     * pattern. Plain text (not Lucene syntax, no special characters, not fuzzy) also gets a span
     * clause that favours the words near each other and in order, and then every word gains a
     * prefix form. For "foo bar" with a short-word length of 3, the parsed text becomes "foo foo*
     * bar bar* ".
     */
    public static BooleanQuery parseQuery(Analyzer analyzer, SearchParams searchParams) throws ParseException {
        // The check runs on the original pattern, before the prefix step appends asterisks.
        boolean hasLeadingWildcard = hasLeadingWildcard(searchParams.getSearchPattern());
        BooleanQuery query = new BooleanQuery();

        // LinkedHashSet drops repeated field names while keeping their order, so no field gets its
        // clause twice.
        Set<String> uniqueFields = new LinkedHashSet<String>(searchParams.getFields());

        // sanity check for empty patterns
        String pattern = searchParams.getSearchPattern();
        if (pattern != null && pattern.length() != 0) {
            boolean normalQuery = !searchParams.isLuceneQuery() && !isSpecialSyntaxQuery(pattern) && !searchParams.isFuzzySearch(); // don't use span query when fuzzy search is selected
            if (normalQuery) {
                query.add(createSpanQuery(pattern, uniqueFields), BooleanClause.Occur.SHOULD);
                pattern = createPrefixExpression(pattern);
            }

            for (String field : uniqueFields) {

                // TextQueryProcessor is used only for a fuzzy search whose pattern is neither
                // Lucene syntax nor contains special characters. Every other case is parsed by
                // QueryParser.
                if (searchParams.isLuceneQuery() || isSpecialSyntaxQuery(pattern) || !searchParams.isFuzzySearch()) {
                    QueryParser qp = createLuceneQueryParser(analyzer, hasLeadingWildcard, field);
                    // Each field gets its own parser with that field as the default. Unqualified
                    // words therefore search only this field, while field:value terms in the
                    // pattern name their own field.
                    query.add(qp.parse(pattern), BooleanClause.Occur.SHOULD);
                } else {
                    TextQueryProcessor processor = getTextQueryProcessor(searchParams.isFuzzySearch());
                    Query fieldQuery = processor.process(pattern, field);
                    // A null result adds no clause for this field.
                    if (null != fieldQuery) {
                        query.add(fieldQuery, BooleanClause.Occur.SHOULD);
                    }
                }
            }
        }
        return query;
    }

	/**
	 * Appends each word's prefix form after the word. With a short-word length of 3, "ab cde"
	 * becomes "ab ab cde cde* " and a lone "cde" becomes "cde cde*". Words shorter than the limit,
	 * or starting with '#', are repeated unchanged, so "#42" never turns into a prefix.
	 */
	private static String createPrefixExpression(String pattern) {
		int l = Config.getSearchConfig().getShortWordLength();
        if(pattern.contains(" ")){
            String [] parts = pattern.split(" ");
            StringBuilder p = new StringBuilder();
            for (String part : parts) {
                p.append(part).append(" ");
                p.append(SearchManager.getPrefixForm(part, l)).append(" ");
            }
            pattern = p.toString();
        } else {
            pattern = pattern + " " + SearchManager.getPrefixForm(pattern, l);
        }

        return pattern;
	}

    /**
     * For each field, builds one ordered SpanNearQuery over the words at least the short-word
     * length long, and ORs the per-field spans. The words are used as typed, without the analyzer.
     * For "open file" on fields f1 and f2 this gives near(f1:open, f1:file) OR near(f2:open,
     * f2:file).
     */
    private static BooleanQuery createSpanQuery(String pattern, Set<String> fields) {
        int l = Config.getSearchConfig().getShortWordLength();
        String [] parts = null;
        if(pattern.contains(" ")){
            parts = pattern.split(" ");
        } else {
            parts = new String[]{pattern};
        }

        List<SpanNearQuery> queries = new ArrayList<SpanNearQuery>();
        for(String f : fields){
            List<SpanTermQuery> terms = getSpanTermQueriesForFields(f, parts, l);
            queries.add(new SpanNearQuery(terms.toArray(new SpanTermQuery[terms.size()]), DEFAULT_SPAN_NEAR_QUERY_SLOP, true));
        }

        BooleanQuery spanQuery = new BooleanQuery();
        for(SpanNearQuery snq : queries){
            spanQuery.add(snq, Occur.SHOULD);
        }

        return spanQuery;
    }

    /**
     * Words shorter than l get no span term, so short words take no part in the span match.
     */
    private static List<SpanTermQuery> getSpanTermQueriesForFields(String field, String[] patterns, int l) {
        List<SpanTermQuery> terms = new ArrayList<SpanTermQuery>();
        for(String pattern : patterns){
            if(pattern.length() >= l){
                terms.add(new SpanTermQuery(new Term(field, pattern)));
            }
        }

        return terms;
    }

    /**
     * PrefixQuery prints its term text followed by '*', and with the empty field name no field
     * prefix is printed, so "report" becomes "report*". Shorter words and words starting with '#'
     * are returned unchanged.
     */
    private static String getPrefixForm(String q, int length) {
        if(q.length() >= length && !q.startsWith("#")){
            q = new PrefixQuery(new Term("", q)).toString();
        }
        return q;
    }

    /**
     * Leading wildcards are allowed only when the pattern seems to start a word with '*' or '?'.
     * Words are ORed by default. Prefix and wildcard terms are rewritten into a scored
     * BooleanQuery of every matching index term, which is what can exceed BooleanQuery's max
     * clause count and raise TooManyClauses.
     */
    private static QueryParser createLuceneQueryParser(Analyzer analyzer, boolean hasLeadingWildcard, String field) {
        QueryParser qp = new QueryParser(Indexer.LUCENE_VERSION, field, analyzer);
        qp.setAllowLeadingWildcard(hasLeadingWildcard);
        qp.setDefaultOperator(QueryParser.OR_OPERATOR);
        qp.setMultiTermRewriteMethod(MultiTermQuery.SCORING_BOOLEAN_QUERY_REWRITE);
        return qp;
    }

    /**
     * Unsorted variant, used by the owner lookup with a type filter.
     */
    private TopDocs search(Query query, Filter filter, int hitLimit)
            throws IOException, IndexSearcherFactory.SearchNotAvailableException {
        return search(query,filter, hitLimit, null);
    }

    /**
     * Sorted variant with no Filter, used for the main search.
     */
    private TopDocs search(Query query, int hitLimit, Sort sort)
            throws IOException, IndexSearcherFactory.SearchNotAvailableException {

        return search(query, null, hitLimit, sort);
    }

    /**
     * A null query skips the search and yields null, but the logging step still runs and still
     * needs an available searcher.
     */
    private TopDocs search(Query query,  Filter filter,  int hitLimit, Sort sort)
            throws IOException, IndexSearcherFactory.SearchNotAvailableException {

        TopDocs topDocs = null;
        if (null != query) {
            topDocs = IndexSearcherFactory.search(query, filter, hitLimit, sort);
        }
        logTopDocs(IndexSearcherFactory.getIndexSearcher(),topDocs, query);

        return topDocs;
    }

    /**
     * Logs each hit's score and stored document at debug level, and Lucene's score explanation at
     * trace level. At other levels it does nothing, so the extra document load per hit happens
     * only when debugging.
     */
    private void logTopDocs(IndexSearcher searcher, TopDocs topDocs, Query query) throws CorruptIndexException, IOException, IndexSearcherFactory.SearchNotAvailableException {
        if (logger.isDebugEnabled()) {
            if (topDocs != null && topDocs.scoreDocs.length > 0) {
                int len = topDocs.scoreDocs.length;
                for (int i=0; i<len; i++) {
                    Document doc = IndexSearcherFactory.doc(topDocs.scoreDocs[i].doc);
                    logger.debug("Score: " + topDocs.scoreDocs[i] + " doc: " + doc);
                    if (query != null && logger.isTraceEnabled()) {
                        logger.trace(searcher.explain(query, topDocs.scoreDocs[i].doc));
                    }
                }
            }
        }
    }

    /**
     * ORs one project_id term per id and adds the group as a single MUST clause. A null or empty
     * set adds nothing, which leaves project-aware types unrestricted by project.
     */
    private void filterForProjects(Set<Integer> projectIds, BooleanQuery filterQuery) {
        if (projectIds != null && projectIds.size()!= 0) {
            BooleanQuery projectQuery = new BooleanQuery();
            for (Integer id : projectIds) {
                TermQuery projIdQuery = new TermQuery( new Term("project_id", id.toString()) );
                projectQuery.add(projIdQuery, BooleanClause.Occur.SHOULD);
            }
            filterQuery.add(projectQuery, Occur.MUST);
        }
    }

    /**
     * Each type is added as a SHOULD clause, so a document needs to match only one of the listed
     * types.
     */
    private void filterForTypes(List<Term> types, BooleanQuery filterQuery, boolean isGeneral){
        for (Term type : types) {
            filterForType(type, filterQuery, isGeneral);
        }
    }

    /**
     * Non-general form, used by the owner lookup to limit hits to users.
     */
    private void filterForType(Term type, BooleanQuery filterQuery) {
        filterForType(type, filterQuery, false);
    }

    /**
     * With isGeneral set, the artifact type term is nested in its own one-clause BooleanQuery;
     * every other case adds the bare term query. In both cases the clause added is SHOULD.
     */
    private void filterForType(Term type, BooleanQuery filterQuery, boolean isGeneral) {

        if(isGeneral && type.equals(IdentifiableDtoIndexer.getTermByClass(ArtifactDto.class))) {

            TermQuery typeQuery = new TermQuery( type );

            BooleanQuery artifactQuery = new BooleanQuery();
            artifactQuery.add(typeQuery, BooleanClause.Occur.SHOULD);
            filterQuery.add(artifactQuery, BooleanClause.Occur.SHOULD);

        } else {
            TermQuery typeQuery = new TermQuery( type );
            filterQuery.add(typeQuery, BooleanClause.Occur.SHOULD);
        }
    }



    /**
     * True when '*' or '?' follows a space, or when the pattern begins with '*'. "foo *bar" gives
     * true, "foo*" gives false, and a null pattern gives false.
     */
    private static boolean hasLeadingWildcard(String pattern) {
        return (StringUtils.contains(pattern, " *") || StringUtils.contains(pattern, " ?") || StringUtils.startsWith(pattern, "*"));
    }


    /**
     * Adds an inclusive TermRangeQuery on the field, left open on a side whose bound is null.
     * Nothing is added for a null or invalid range, or for one with no bounds. The range compares
     * index terms as strings, so it depends on dateToString producing text that sorts in date
     * order.
     */
    private void addDateRangeFilter(BooleanQuery fltQuery, DateRange dateRange, String field) {
        if (dateRange != null && dateRange.isRangeValid() && (dateRange.getBegin() != null || dateRange.getEnd() != null)) {
            Term low = null;
            if (dateRange.getBegin() != null) {
                String date = IdentifiableDtoIndexer.dateToString(dateRange.getBegin());
                low = new Term(field, date);
            }
            Term high = null;
            if (dateRange.getEnd() != null) {
                String date = IdentifiableDtoIndexer.dateToString(dateRange.getEnd());
                high = new Term(field, date);
            }
            Query date_rng = new TermRangeQuery(field, (low == null ? null : low.text()), (high == null ? null : high.text()), true, true);
            if (logger.isDebugEnabled()) {
                logger.debug("Date-range: " + date_rng);
            }
            fltQuery.add(date_rng, Occur.MUST);
        }
    }

    /**
     * Runs two Lucene queries: first users alone, then every other selected type under the project
     * scope. All documents are gathered in one list in hit order. Each resolve step picks out the
     * documents carrying its own id field, loads those entities through a manager or DAO, and adds
     * them to the result with their positions. The result is limited once at the end.
     */
    private SearchResults search(UserDto user, Analyzer analyzer, SearchForm form, List<Integer> owners, DateRange created, DateRange modified)
            throws ParseException, IndexSearcherFactory.SearchNotAvailableException, IOException, IOException {

        String searchPattern = form.getFilter();

        // A comma-separated id string, or the form's project id text as entered. It feeds both the
        // project filter and the scm permission check.
        String projectIds = calculateProjectScope(user, form);

        int searchOn = form.getSearchOn();
        List<Term> typesGeneral = new LinkedList<Term>();
        List<Term> typesProjectAware = new LinkedList<Term>();
        List<String> fields = new LinkedList<String>();
        List<PropertyFieldAssignment> searchPfaList = new ArrayList<PropertyFieldAssignment>();

        PropertiesToFieldsCollector collector = new PropertiesToFieldsCollector();

        List<Document> hits = new LinkedList<Document>();

        SearchResults result = new SearchResults(maxSearchHits);
        if ((searchOn & SEARCH_ON_USER) != 0) {
            typesGeneral.add(IdentifiableDtoIndexer.getTermByClass(UserDto.class));
            searchPfaList.addAll(collector.getPropertiesToFieldsForIndexer(UserIndexer.class));
        }

        for (PropertyFieldAssignment pfa : searchPfaList) {
            fields.add(pfa.getField());
        }

        // search for users first
        TopDocs topDocs = getLuceneDocuments(analyzer, result, null, new SearchParams(searchPattern, form.isLuceneQuery(), fields, form.isFuzzySearch()), typesProjectAware, typesGeneral, owners, created, modified);
        // The user query passes no projects and an empty project-aware list, so only the user type
        // filter applies. With the user flag off, that filter has no type clause and the query
        // finds nothing.
        if (topDocs != null && topDocs.scoreDocs.length > 0) {
            int len = topDocs.scoreDocs.length;
            for (int i=0; i<len; i++) {
                Document doc = IndexSearcherFactory.doc(topDocs.scoreDocs[i].doc);
                hits.add(doc);
            }
        }

        // The lists are reused for the second query, so the user type and fields are cleared
        // first. typesProjectAware was passed empty and needs no clearing.
        typesGeneral.clear();
        searchPfaList.clear();
        fields.clear();

        if ((searchOn & SEARCH_ON_LABEL) != 0) {
            typesGeneral.add(IdentifiableDtoIndexer.getTermByClass(LabelDto.class));
            searchPfaList.addAll(collector.getPropertiesToFieldsForIndexer(EntityLabelIndexer.class));
        }

        // Documents, forum posts, commits, tracker items, projects and repositories are
        // project-aware, so they match only within the project filter.
        if ((searchOn & SEARCH_ON_DOCUMENT) != 0) {
            typesProjectAware.add(IdentifiableDtoIndexer.getTermByClass(ArtifactDto.class));
            searchPfaList.addAll(collector.getPropertiesToFieldsForIndexer(ArtifactIndexer.class));
        }

        if ((searchOn & SEARCH_ON_FORUM) != 0) {
            typesProjectAware.add(IdentifiableDtoIndexer.getTermByClass(ForumPostDto.class));
            List<PropertyFieldAssignment> pfaList = collector.getPropertiesToFieldsForIndexer( ForumPostIndexer.class);
            for (PropertyFieldAssignment pfa : pfaList) {
                // The attachment file name field joins the search only when
                // SEARCH_ON_FORUM_ATTACHMENT is also set; the forum's other fields are always
                // used.
                if (StringUtils.equals(pfa.getProperty(), "attachmentFileName")) {
                    // checks if the forum attachment was searched on
                    if ((searchOn & SEARCH_ON_FORUM_ATTACHMENT) != 0) {
                        searchPfaList.add(pfa);
                    }
                } else {
                    searchPfaList.add(pfa);
                }
            }
        }

        List<Integer> allowedProjectIdsScm = null;
        if ((searchOn & SEARCH_ON_SRC_COMMIT) != 0) {
            // scm_view must be held on at least one project in scope. Otherwise the commit flag is
            // cleared, so commits are neither queried nor resolved below.
            allowedProjectIdsScm = getUserProjectIdList(user, Acl.findPermission("scm_view"), projectIds);
            if (allowedProjectIdsScm == null || allowedProjectIdsScm.size() <= 0) {
                logger.info("User (" + user.getName() + ") has no scm access to projects: (" + projectIds + ")");
                searchOn = searchOn & ~SEARCH_ON_SRC_COMMIT;
            } else if ((searchOn & SEARCH_ON_SRC_COMMIT) != 0) {
                typesProjectAware.add(IdentifiableDtoIndexer.getTermByClass(ScmChangeSetDto.class));
                searchPfaList.addAll(collector.getPropertiesToFieldsForIndexer( ScmChangeSetIndexer.class));
            }
        }

        if ((searchOn & SEARCH_ON_TRACKER) != 0) {
            typesProjectAware.add(IdentifiableDtoIndexer.getTermByClass(TrackerItemDto.class));
            searchPfaList.addAll(collector.getPropertiesToFieldsForIndexer(TrackerItemIndexer.class));
            // Tracker items also search the comment and attachment fields, added by name next to
            // the indexer's own fields.
            fields.add("comment");
            fields.add("attachment");
        }

        if ((searchOn & SEARCH_ON_PROJECT) != 0) {
            typesProjectAware.add(IdentifiableDtoIndexer.getTermByClass(ProjectDto.class));
            searchPfaList.addAll(collector.getPropertiesToFieldsForIndexer( ProjectIndexer.class));
        }

        if ((searchOn & SEARCH_ON_REPOSITORY) != 0) {
            typesProjectAware.add(IdentifiableDtoIndexer.getTermByClass(ScmRepositoryDto.class));
            searchPfaList.addAll(collector.getPropertiesToFieldsForIndexer( ScmRepositoryIndexer.class));
        }

        for (PropertyFieldAssignment pfa : searchPfaList) {
            fields.add(pfa.getField());
        }

        // Ids that fail to parse are dropped. An empty set leaves the project-aware types
        // unlimited by project.
        Set<Integer> projectIdSet = createProjectFilter(projectIds);

        SearchParams searchParams = new SearchParams(searchPattern, form.isLuceneQuery(), fields, form.isFuzzySearch());
        // The query stored on the result by this call replaces the one stored by the user query.
        topDocs = getLuceneDocuments(analyzer, result, projectIdSet, searchParams, typesProjectAware, typesGeneral, owners, created, modified);
        result.setSearchParams(searchParams);
        if (topDocs != null && topDocs.scoreDocs.length > 0) {
            int len = topDocs.scoreDocs.length;
            for (int i=0; i<len; i++) {
                Document doc = IndexSearcherFactory.doc(topDocs.scoreDocs[i].doc);
                hits.add(doc);
            }
        }

        // resolve the hits and put it in results
        if ((searchOn & SEARCH_ON_USER) != 0) {
            // User positions start at the total number of collected documents, which places them
            // past the positions used by the other types.
            resolveUsers(result, hits, searchPattern, hits.size());
        }

        if ((searchOn & SEARCH_ON_LABEL) != 0) {
            resolveLabels(result, hits, user, searchPattern);
        }

        if ((searchOn & SEARCH_ON_PROJECT) != 0) {
            resolveProjects(result, hits, user);
        }

        if ((searchOn & SEARCH_ON_REPOSITORY) != 0) {
            resolveRepositories(result, hits, user);
        }

        if ((searchOn & SEARCH_ON_DOCUMENT) != 0) {
            resolveDocuments(result, hits, user, projectIdSet);
        }

        if ((searchOn & SEARCH_ON_FORUM) != 0) {
            resolveForums(result, hits, user);
        }

        if ((searchOn & SEARCH_ON_SRC_COMMIT) != 0) {
            resolveSrcCommits(result, hits, user, allowedProjectIdsScm);
        }

        if ((searchOn & SEARCH_ON_TRACKER) != 0) {
            resolveTrackerItems(result, hits, user);
        }

        // Called once, after every type is added; the result was created with maxSearchHits.
        result.limitHits();

        logger.info("Return " + result.getMatches() + " hits for pattern: <" + searchPattern + ">");
        return result;

    }

	/**
	 * Splits on commas and keeps the ids that parse, sorted; "3,x,1" gives {1, 3}. A null string
	 * gives an empty set, never null.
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
     * Advanced search uses one of three sources: all of the user's projects, the form's ids, or
     * the projects from the chosen working sets. The working-set case falls back to all working
     * sets and then to all projects. Simple search uses the form's ids if given, else the user's
     * working-set projects. Ids taken from collections are comma-joined, while form ids are
     * returned as entered.
     */
    private String calculateProjectScope(UserDto user, SearchForm form) {
        // Both lists are built before the branches, so both project lookups run on every call.
        String wsProjectList = StringUtils.join(PersistenceUtils.grabIds(new Collection[] { projectManager.findByUserWorkingSet(user) }).iterator(), ',');
        String allProjectList = StringUtils.join(PersistenceUtils.grabIds(new Collection[] { projectManager.findAll(user) }).iterator(), ',');

        String projectIds = allProjectList;

        // scope
        if (form.isAdvanced()) {
            // advanced search
            if (form.isScopeProjects()) {
                if (form.isScopeAllProjects()) {
                    projectIds = allProjectList;
                } else {
                    projectIds = form.getProjIds();
                }
            } else if (form.isScopeWorkingSets()) {
                /* filter by working sets */
                List wsList = workingSetManager.findItemsByWorkingSet(user, form.getWorkingSetIds());
                if (wsList == null || wsList.isEmpty()) {
                    wsList = workingSetManager.findAll(user);
                }
                if (wsList != null && !wsList.isEmpty()) {
                    projectIds = StringUtils.join(PersistenceUtils.grabIds(new Collection[] { wsList }).iterator(), ',');
                } else {
                    projectIds = allProjectList;
                }
            }
        } else {
            // simple search - filter by links if they exist otherwise use the working set
            if (StringUtils.isNotBlank(form.getProjIds())) {
                projectIds = form.getProjIds();
            } else {
                projectIds = wsProjectList;
            }
        }
        return projectIds;
    }


    /**
     * Prepares the config analyzer the same way as the form search. An unavailable index gives an
     * empty list, while a failed lookup can still return null.
     */
    public List<Integer> searchForOwners(String ownerPattern) throws CorruptIndexException, IOException {

        /* setup query analyzer */
        CodebeamerTextQueryAnalyzer analyzer = Config.getSearchConfig().getSearchAnalyzer();
        analyzer.setSplitOnlyBySpaces(true);

        try {
            return searchForOwners(analyzer, ownerPattern);
        } catch (IndexSearcherFactory.SearchNotAvailableException ex) {
            logger.info("Can not execute search", ex);
            return Collections.EMPTY_LIST;
        }

    }

    /**
     * A numeric pattern is looked up as a user id and gives a one-element list, or null when no
     * such user exists. Any other pattern is lowercased and matched fuzzily against the text field
     * of user documents, with a similarity of at least 0.5 and an exact first character. Null
     * comes back when nothing matches.
     */
    private List<Integer> searchForOwners(Analyzer analyzer, String ownerPattern) throws CorruptIndexException, IOException, IndexSearcherFactory.SearchNotAvailableException {
        List<Integer> ids = null;
        if (NumberUtils.isNumber(ownerPattern)) {
            UserDto user = userDao.findById(Integer.valueOf(NumberUtils.toInt(ownerPattern)));
            if (user != null) {
                ids = PersistenceUtils.createSingleItemList(user.getId());
                return ids;
            }
        } else {
            Term userNameTerm = new Term("text", ownerPattern.toLowerCase());
            Query query = new FuzzyQuery(userNameTerm, (float) 0.5, 1);

            Term typeTerm = IdentifiableDtoIndexer.getTermByClass(UserDto.class);

            BooleanQuery filterQuery = new BooleanQuery();
            filterForType(typeTerm, filterQuery);

            TopDocs hits = search(query, new QueryWrapperFilter(filterQuery), maxSearchHits);
            if (hits != null && hits.totalHits != 0) {
                // The type term's text is used here as the name of the stored id field.
                ids = getIdsFromHits(hits, typeTerm.text());
            }
        }
        return ids;
    }



    /**
     * Skips null entries and passes each DTO with the position recorded for its id. An entity
     * whose id is missing from the map is passed with a null position.
     */
    private <T extends IdentifiableDto> void addHitDtos(SearchResults result, Map<Integer, Integer> idMap, List<T> dtosToAdd) {
        for (T dto : dtosToAdd) {
            if (dto != null) {
                result.addHit(dto, idMap.get(dto.getId()));
            }
        }
    }


    /**
     * Add hits of users into result
     */
    private void resolveUsers(SearchResults result, List<Document> hits, String searchPattern, int offset) {
        // A pattern such as "#42" also fetches user 42 with position -1, even when no user
        // document matched.
        Integer idTerm = getIdTerm(searchPattern);

        Term term = IdentifiableDtoIndexer.getTermByClass(UserDto.class);
        Map<Integer, Integer> ids = getIdMapFromHits(hits, term.text(), offset);

        if (ids != null && idTerm != null) {
            // put replaces any position the id already had from the hits.
            ids.put(idTerm, -1);
        }

        List<UserDto> dtos = userDao.findById(ids.keySet());

        addHitDtos(result, ids, dtos);
    }

    private void resolveLabels(SearchResults result, List<Document> hits, final UserDto user, String searchPattern) {
        Integer idTerm = getIdTerm(searchPattern);

        Term term = IdentifiableDtoIndexer.getTermByClass(LabelDto.class);
        Map<Integer, Integer> ids = getIdMapFromHits(hits, term.text());

        // As with users, a numeric pattern adds that label id with position -1.
        if (ids != null && idTerm != null) {
            ids.put(idTerm, -1);
        }

        if (ids != null && !ids.isEmpty()) {
            List<LabelDto> labels = entityLabelDao.findById(ids.keySet());

            final List<LabelDto> privateLabels = entityLabelManager.findAllPrivateLabels(user);

            // Public labels are always kept. Private labels are kept only when they appear in this
            // user's list of private labels, and CollectionUtils.filter removes the rest in place.
            CollectionUtils.filter(labels, new Predicate() {
                public boolean evaluate(Object arg0) {
                    LabelDto label = (LabelDto) arg0;
                    if(!label.getPrivateLabel()){
                        return true;
                    } else if(privateLabels.contains(label)){
                        return true;
                    }
                    return false;
                }
            });

            addHitDtos(result, ids, labels);
        }
    }

    private void resolveDocuments(SearchResults result, List<Document> hits, UserDto user, Set<Integer> projectIdSet) {
        // Documents are found by their artifact_id field, and loaded artifacts flagged as deleted
        // are left out.
        Map<Integer, Integer> ids = getIdMapFromHits(hits, "artifact_id");
        if (ids != null && !ids.isEmpty()) {
            List<ArtifactDto> documents = artifactManager.findById(user, ids.keySet());

            List<ArtifactDto> artifactResults = new ArrayList<ArtifactDto>(documents.size());
            // skip documents marked as deleted
            for(ArtifactDto doc : documents){
                if(!doc.isDeleted()){
                    artifactResults.add(doc);
                }
            }

            addHitDtos(result, ids, artifactResults);
        }
    }

    /**
     * Add hits of forums to the search result
     */
    private void resolveForums(SearchResults result, List<Document> hits, UserDto user) {
        Map<Integer, Integer> ids = getIdMapFromHits(hits, IdentifiableDtoIndexer.getIdFieldByClass(ForumPostDto.class));
        if (ids != null && !ids.isEmpty()) {
            List<ForumPostDto> data = forumPostManager.findById(user, new ArrayList<Integer>(ids.keySet()));
            addHitDtos(result, ids, data);
        }
    }

    /**
     * Add hits of projects to the search result
     */
    private void resolveProjects(SearchResults result, List<Document> hits, UserDto user) {
        Map<Integer, Integer> ids = getIdMapFromHits(hits, IdentifiableDtoIndexer.getIdFieldByClass(ProjectDto.class));
        if (ids != null && !ids.isEmpty()) {
            List<ProjectDto> data = projectManager.findById(user, ids.keySet());
            addHitDtos(result, ids, data);
        }
    }

    /**
     * Add hits of repositories to the search result
     */
    private void resolveRepositories(SearchResults result, List<Document> hits, UserDto user) {
        Map<Integer, Integer> ids = getIdMapFromHits(hits, IdentifiableDtoIndexer.getIdFieldByClass(ScmRepositoryDto.class));
        if (ids != null && !ids.isEmpty()) {
            List<ScmRepositoryDto> data = scmRepositoryManager.findById(user, ids.keySet());
            addHitDtos(result, ids, data);
        }
    }

    /**
     * Add hits of scm commits to the search result
     */
    private void resolveSrcCommits(SearchResults result, List<Document> hits, UserDto user, final List<Integer> allowedProjectIds) {
        Term term = IdentifiableDtoIndexer.getTermByClass(ScmChangeSetDto.class);
        Map<Integer, Integer> ids = getIdMapFromHits(hits, term.text());
        if (ids != null && !ids.isEmpty()) {
            List<ScmChangeSetDto> commits = scmChangeSetDao.findById(ids.keySet());

            // Only commits whose project is in the allowed list are kept, and a commit with no
            // project is dropped. A null list skips this step.
            if (allowedProjectIds != null) {
                CollectionUtils.filter(commits, new Predicate() {
                    public boolean evaluate(Object arg0) {
                        ScmChangeSetDto commit = (ScmChangeSetDto) arg0;
                        if (commit.getProject() != null && allowedProjectIds.contains(commit.getProject().getId())) {
                            return true;
                        }
                        return false;
                    }
                });
            }

            addHitDtos(result, ids, commits);
        }
    }


    private void resolveTrackerItems(SearchResults result, List<Document> hits, UserDto user) {
        // Tracker item hits are found by their issue_id field.
        Map<Integer, Integer> ids = getIdMapFromHits(hits, "issue_id");

        if (ids != null && !ids.isEmpty()) {
            List<TrackerItemDto> trackerItemResults = trackerItemManager.findById(user, ids.keySet(), true);

            addHitDtos(result, ids, trackerItemResults);
        }
    }


    /**
     * A new processor and parser are made on every call, with the fuzzy flag fixed in the parser.
     */
    protected final static TextQueryProcessor getTextQueryProcessor(boolean fuzzySearch) {
        TextQueryProcessor processor = new TextQueryProcessor(new TextQueryBaseParser(fuzzySearch));
        return processor;
    }


    /**
     * @param userDao the userDao to set
     */
    public void setUserDao(UserDao userDao) {
        this.userDao = userDao;
    }

    /**
     * @param workingSetManager the workingSetManager to set
     */
    public void setWorkingSetManager(WorkingSetManager workingSetManager) {
        this.workingSetManager = workingSetManager;
    }

    /**
     * @param projectManager the projectManager to set
     */
    public void setProjectManager(ProjectManager projectManager) {
        this.projectManager = projectManager;
    }

    public void setArtifactManager(ArtifactManager artifactManager) {
        this.artifactManager = artifactManager;
    }

    /**
     * @param entityLabelDao the entityLabelDao to set
     */
    public void setEntityLabelDao(EntityLabelDao entityLabelDao) {
        this.entityLabelDao = entityLabelDao;
    }

    /**
     * @param forumPostManager the forumPostManager to set
     */
    public void setForumPostManager(ForumPostManager forumPostManager) {
        this.forumPostManager = forumPostManager;
    }

    /**
     * @param scmChangeSetDao the scmChangeSetDao to set
     */
    public void setScmChangeSetDao(ScmChangeSetDao scmChangeSetDao) {
        this.scmChangeSetDao = scmChangeSetDao;
    }

    /**
     * @param trackerItemManager the trackerItemManager to set
     */
    public void setTrackerItemManager(TrackerItemManager trackerItemManager) {
        this.trackerItemManager = trackerItemManager;
    }

    public void setEntityLabelManager(EntityLabelManager entityLabelManager) {
        this.entityLabelManager = entityLabelManager;
    }


}
