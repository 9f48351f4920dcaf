/*
 * Serves a POST search for the document view that finds items of one tracker matching a pattern
 * and returns a JSON object mapping search-field names to lists of item ids. A pattern wrapped
 * entirely in double quotes takes the exact path: the quotes are stripped, a CbQL LIKE query is
 * built against the title field's CbQL attribute, and the tracker item DAO runs it. Any other
 * pattern goes through the full-text search manager, once for each search field the current user
 * has enabled in the wiki tree settings, limited to this tracker by a tracker_id term.
 */
package com.oblavel.codebeamer.servlet.bugs.controller.docview;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.setting.WikiTreeSettings;
import com.oblavel.codebeamer.manager.CbQLManager;
import com.oblavel.codebeamer.manager.search.SearchManager;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.search.IndexSearcherFactory;
import com.oblavel.codebeamer.search.query.antlr.CbQLCriteria;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQlToCriteriaImpl;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLTrackerLayoutLabelDto;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringSubstitutor;
import org.apache.lucene.index.Term;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * search endpoint for documentview.
 *
 */
@Controller
public class DocumentViewSearchController {
    /**
     * The pattern sits between % wildcards, so even the exact path matches titles that contain the
     * text anywhere, not only whole titles.
     */
    private static final String CBQL_TEMPLATE = "${fieldName} LIKE '%${pattern}%'";
    /**
     * Because matches() must cover the whole input, "\"login page\"" qualifies, but "a \"b\"" and
     * "\"a\" \"b\"" do not, since the class excludes inner quotes.
     */
    private static final Pattern QUOTE_PATTERN = Pattern.compile("\"([^\"]*)\"");

    @Autowired
    private WikiTreeSettings wikiTreeSettings;
    @Autowired
    private SearchManager searchManager;
    @Autowired
    private ApplicationContext applicationContext;
    @Autowired
    private TrackerItemDao trackerItemDao;
    @Autowired
    private CbQLManager cbQLManager;

    @RequestMapping(value = "/ajax/documentView/search.spr", method = RequestMethod.POST)
    public JsonView searchInTrackerItems(final HttpServletRequest request, @RequestParam("pattern") String pattern,
            @RequestParam("tracker_id") Integer trackerId) throws IndexSearcherFactory.SearchNotAvailableException, IOException {

        final UserDto user = ControllerUtils.getCurrentUser(request);
        // The tracker id is indexed as a string term, so full-text hits are restricted to this
        // tracker's documents.
        final Term trackerTerm = new Term("tracker_id", trackerId.toString());
        final boolean isExactSearch = isExactSearch(pattern);
        final Map<String, List<Integer>> results = new HashMap<>();
        // The user's settings are read on every request but only used on the non-exact path.
        final Set<WikiTreeSettings.SearchIn> searchSettings = wikiTreeSettings.getSearchIn(user);

        if (isExactSearch) {
            // The exact path always searches only the title, whatever fields the user has
            // selected.
            final Set<WikiTreeSettings.SearchIn> cbqlSearchFields = Collections.singleton(WikiTreeSettings.SearchIn.TITLE);
            final String cleanPattern = cleanPattern(pattern);
            for (WikiTreeSettings.SearchIn searchField : cbqlSearchFields) {
                // When no CbQL label is returned for the field, the field is skipped and no key is
                // added for it.
                final CbQLTrackerLayoutLabelDto fieldInfo = cbQLManager.getLabelForFieldId(request, trackerId, searchField.getFieldId(), user, request.getLocale());
                if (fieldInfo != null) {
                    final String attributeName = fieldInfo.getCbQLAttributeName();
                    final PaginatedDtoList<TrackerItemDto> resultPage = findByCbql(request, user, trackerId, cleanPattern, attributeName);
                    // Only non-empty results are stored, so on the exact path a missing key means
                    // no hits, while the full-text path below stores every list it gets back.
                    if (resultPage.getFullListSize() > 0) {
                        results.put(searchField.name(), PersistenceUtils.grabIds(resultPage.getList()));
                    }
                }
            }
        } else {
            for (WikiTreeSettings.SearchIn searchIn : searchSettings) {
                final String field = wikiTreeSettings.getFieldForSearch(searchIn);
                final List<Integer> fieldResults = searchManager.search(
                        pattern,
                        TrackerItemDto.class,
                        new String[]{field},
                        trackerTerm,
                        "artifact_id"
                );
                results.put(searchIn.name(), fieldResults);
            }
        }

        // The map serializes to a shape such as {"TITLE":[12,34]}, keyed by the enum constant
        // names.
        final ObjectMapper jsonMapper = new ObjectMapper();
        final String json = jsonMapper.writeValueAsString(results);

        return new JsonView(json);
    }

    private PaginatedDtoList<TrackerItemDto> findByCbql(HttpServletRequest request, UserDto user, Integer trackerId, String pattern, String fieldName) {
        final String queryString = getQueryString(pattern, fieldName);
        // The tracker's project id scopes the query alongside the tracker id, so the cache is
        // expected to hold this tracker.
        final TrackerDto tracker = EntityCache.getInstance(user).getTracker(trackerId);
        final QueryContext context = new QueryContext();
        context.addParameter(QueryContext.PARAM_TYPE.USER, user);

        // The visitor turns the CbQL text into criteria, with the current user supplied through
        // the query context.
        final CbQlToCriteriaImpl symbolVisitor = new CbQlToCriteriaImpl(applicationContext, context, request);
        final CbQLCriteria criteria = symbolVisitor.convertCbQL(queryString);
        final PaginatedDtoList<TrackerItemDto> matchingItems = trackerItemDao.findByCbQlCriteria(
                user, criteria, null, 0, 500, null, Boolean.TRUE,
                Collections.singleton(trackerId), Collections.singleton(tracker.getProject().getId()),
                null, true, true, false
        );
        return matchingItems;
    }

    private String getQueryString(String pattern, String fieldName) {
        final Map<String, String> parameters = new HashMap<String, String>() {{
            // Backslashes are doubled before quotes are escaped so the added escapes are not
            // doubled again; for example O'Brien\x becomes O\'Brien\\x.
            put("pattern", pattern.replace("\\", "\\\\").replace("'", "\\'"));
            put("fieldName", fieldName);
        }};
        // For example, pattern abc and field name summary give summary LIKE '%abc%'; only the
        // pattern is escaped, not the field name.
        return StringSubstitutor.replace(CBQL_TEMPLATE, parameters);
    }

    private String cleanPattern(String pattern) {
        // Since only quote-wrapped patterns with no inner quotes reach here, this just drops the
        // outer pair, turning "\"login\"" into login.
        return pattern.replaceAll("\"", "");
    }

    private boolean isExactSearch(String pattern) {
        // Null or empty patterns take the full-text path.
        if (StringUtils.isEmpty(pattern)) {
            return false;
        }
        return QUOTE_PATTERN.matcher(pattern).matches();
    }


}
