package com.oblavel.codebeamer.controller.shared;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.controller.support.shared.DataProviderControllerSupport;
import com.oblavel.codebeamer.controller.support.shared.QueryInfoDto;
import com.oblavel.codebeamer.controller.support.shared.QuerySelectOptionDto;
import com.oblavel.codebeamer.controller.support.shared.SelectOptionDto;
import com.oblavel.codebeamer.controller.support.shared.SelectOptionGroupDto;
import com.oblavel.codebeamer.controller.usersettings.AdvancedSearchUserSettings;
import com.oblavel.codebeamer.controller.usersettings.AdvancedSearchUserSettingsManager;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.CbQLManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLGroupingFunction;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLTrackerLayoutLabelDto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * This class is responsible for returning data with an ajax call for <select> elements via ajax.
 *
 */
@Controller
public class DataProviderController {
    /**
     * Used only by getGroupingAliases, which logs the failure before answering with an empty map
     * and status 500.
     */
    private static final Logger logger = Logger.getLogger(DataProviderController.class);

    private static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";

    private final DataProviderControllerSupport dataProviderControllerSupport;
    private final AdvancedSearchUserSettingsManager advancedSearchUserSettingsRetriever;
    private final ArtifactManager artifactManager;
    private final CbQLManager cbQLManager;
    private final TrackerManager trackerManager;

    @Autowired
    public DataProviderController(DataProviderControllerSupport dataProviderControllerSupport, AdvancedSearchUserSettingsManager advancedSearchUserSettingsRetriever,
    		ArtifactManager artifactManager, CbQLManager cbQLManager, TrackerManager trackerManager) {
        // Every collaborator is checked here, so a wiring mistake fails at startup rather than on
        // the first ajax call.
        Validate.notNull(dataProviderControllerSupport, NULL_MESSAGE_FORMAT, "dataProviderControllerSupport");
        Validate.notNull(advancedSearchUserSettingsRetriever, NULL_MESSAGE_FORMAT, "advancedSearchUserSettingsRetriever");
        Validate.notNull(artifactManager, NULL_MESSAGE_FORMAT, "artifactManager");
        Validate.notNull(cbQLManager, NULL_MESSAGE_FORMAT, "cbQLManager");
        Validate.notNull(trackerManager, NULL_MESSAGE_FORMAT, "trackerManager");
        this.dataProviderControllerSupport = dataProviderControllerSupport;
        this.advancedSearchUserSettingsRetriever = advancedSearchUserSettingsRetriever;
        this.artifactManager = artifactManager;
        this.cbQLManager = cbQLManager;
        this.trackerManager = trackerManager;
    }

    /**
     * Retrieves the projects which belongs to the current user and sets the selected project of the user's advanced search settings
     *
     * @param request
     * @return
     */
    @RequestMapping(value = "/ajax/search/preloadProjects.spr", method = RequestMethod.GET)
    @ResponseView
    public List<SelectOptionDto> preloadProjects(HttpServletRequest request) {
        UserDto user = ControllerUtils.getCurrentUser(request);
        AdvancedSearchUserSettings advancedSearchUserSettings = advancedSearchUserSettingsRetriever.load(user);

        // Unlike getAllProjects, this variant is not given the request locale and returns flat
        // options rather than groups.
        return dataProviderControllerSupport.getProjects(user, advancedSearchUserSettings.getProjId());
    }

    /**
     * Retrieves the list of projects which belongs to the current user
     *
     * @param request
     * @return
     */
    @RequestMapping(value = "/ajax/search/getProjects.spr", method = RequestMethod.GET)
    @ResponseView
    public List<SelectOptionGroupDto<SelectOptionDto>> getAllProjects(HttpServletRequest request) {
        UserDto user = ControllerUtils.getCurrentUser(request);
        AdvancedSearchUserSettings advancedSearchUserSettings = advancedSearchUserSettingsRetriever.load(user);

        return dataProviderControllerSupport.getProjects(user, request.getLocale(), advancedSearchUserSettings.getProjId());
    }

    @RequestMapping(value = "/ajax/select/getTeams.spr", method = RequestMethod.GET)
    @ResponseView
    public List<SelectOptionDto> getTeamsAsSelectOptions(
            HttpServletRequest request,
            @RequestParam("projectIds[]") Integer[] projectIds,
            @RequestParam(value = "extraValue", required = false) String extraValue
    ) {
        UserDto user = ControllerUtils.getCurrentUser(request);
        // A fresh empty list is passed as the second argument; extraValue is optional, so the
        // pseudo team value is derived from a possibly null string.
        List<SelectOptionDto> data = dataProviderControllerSupport.getTeams(user, new ArrayList<>(), Arrays.asList(projectIds),
            dataProviderControllerSupport.getPseudoTeamValue(extraValue, request));

        return data;
    }

    @RequestMapping(value = "/ajax/select/getReleases.spr", method = RequestMethod.GET)
    @ResponseView
    public List<SelectOptionGroupDto<SelectOptionDto>> getReleasesGroupedByProjectAsSelectOptionGroups(
            HttpServletRequest request,
            @RequestParam("projectIds[]") Integer[] projectIds
    ) {
        UserDto user = ControllerUtils.getCurrentUser(request);
        return dataProviderControllerSupport.getReleasesGroupedByProject(user, new ArrayList<>(), Arrays.asList(projectIds));
    }

    /**
     * Retrieves a list of saved queries matching to the argument filter
     *
     * @param request
     * @return
     */
    @RequestMapping(value = "/ajax/select/getQueries.spr", method = RequestMethod.GET)
    @ResponseView
    public List<SelectOptionGroupDto<QuerySelectOptionDto>> getQuerisByFilter(HttpServletRequest request, @RequestParam("queryFilterType") String filter) {
        UserDto user = ControllerUtils.getCurrentUser(request);

        return dataProviderControllerSupport.getQueriesByFilter(request, user, filter);
    }

    /**
     * Retrieves some information about a saved query by its id
     *
     * @param request
     * @param queryId ID of a saved query
     * @return information about the saved query
     */
    @RequestMapping(value = "/ajax/select/getQueryInfo.spr", method = RequestMethod.GET)
    @ResponseView
    public QueryInfoDto getQueryInfo(HttpServletRequest request, @RequestParam("queryId") Integer queryId) {
        UserDto user = ControllerUtils.getCurrentUser(request);
        return dataProviderControllerSupport.getQueryInfo(request, user, queryId);
    }

    /**
     * Retrieves the column name which are part of a saved query result (the columns are part of the "select" part of the saved query)
     *
     * @param request  to get the current user to check permissions
     * @param queryId  id of a saved query
     * @return
     */
    @RequestMapping(value = "/ajax/select/getQueryColumnsById.spr", method = RequestMethod.GET)
    public ResponseEntity<String> getGroupingFields(HttpServletRequest request,
        @RequestParam(value = "queryId", required = false) Integer queryId) {

        ResponseEntity<String> responseEntity;
        UserDto user = ControllerUtils.getCurrentUser(request);
        // A missing queryId is answered with an empty body and status 500 rather than 400, so
        // callers must treat that status as "no query given".
        if (queryId == null) {
            responseEntity = new ResponseEntity<String>("", HttpStatus.INTERNAL_SERVER_ERROR);
        } else {
            String response = dataProviderControllerSupport.getQueryColumns(user, queryId);
            responseEntity = new ResponseEntity<String>(response, HttpStatus.OK);
        }

        return responseEntity;
    }

    /**
     * This method Returns the fields used for grouping by of a query
     *
     * @param request
     * @param queryId  of a saved query to get the "select" part of the query
     * @param filterDateFields set to true when should be removed the date fields from the result
     * @return results in a map with the field name and its alias name
     */
    @RequestMapping(value = "/ajax/select/getGroupingFields.spr", method = RequestMethod.GET)
    public ResponseEntity<Map<String, String>> getGroupingFields(HttpServletRequest request,
            @RequestParam(value = "queryId", required = false) Integer queryId,
            @RequestParam(value = "filterDateFields", defaultValue = "false") boolean filterDateFields) {

        ResponseEntity<Map<String, String>> responseEntity;
        UserDto user = ControllerUtils.getCurrentUser(request);
        if (queryId == null) {
            // Same convention as the column lookup: no queryId gives an empty map with status 500.
            responseEntity = new ResponseEntity<Map<String, String>>(new HashMap<String, String>(), HttpStatus.INTERNAL_SERVER_ERROR);
        } else {
            Map<String, String> response =
                    getGroupingFieldNames(dataProviderControllerSupport.getGroupingFields(request, user, queryId, filterDateFields));
            responseEntity = new ResponseEntity<Map<String, String>>(response, HttpStatus.OK);
        }

        return responseEntity;
    }

    /**
     * Returns the fields used for grouping by of a query
     *
     * @param request
     * @param query  cbQL query string to get the "select" part of the query
     * @param filterDateFields set to true when should be removed the date fields from the result
     * @return results in a map with the field name and its alias name
     */
    @RequestMapping(value = "/ajax/select/getGroupingFieldsForQuery.spr", method = RequestMethod.GET)
    @ResponseView
    public Map<String, String> getGroupingFieldsForQuery(HttpServletRequest request,
            @RequestParam("query") String query,
            @RequestParam(value = "filterDateFields", defaultValue = "false") boolean filterDateFields) {

        UserDto user = ControllerUtils.getCurrentUser(request);
        // No try/catch here, so a failure while parsing the query string propagates to the
        // framework's error handling instead of yielding an empty map.
        return getGroupingFieldNames(dataProviderControllerSupport.getGroupings(request, user, query, filterDateFields));
    }

    /**
     * Retrieves trackers for the argument project that the current user has permission for.
     *
     * @param request
     * @param projectIdList
     * @param trackerTypeId  get only "types" of tracker
     * @return
     */
    @RequestMapping(value = "/ajax/select/getTrackers.spr", method = RequestMethod.GET)
    @ResponseView
    public List<Map<String, Object>> getTrackers(HttpServletRequest request, @RequestParam(value = "project_id_list", required = false) String projectIdList,
            @RequestParam(value = "tracker_type", required = false) String trackerTypeId) {
        UserDto user = ControllerUtils.getCurrentUser(request);
        Locale locale = request.getLocale();

        List<Integer> projectIds = dataProviderControllerSupport.convertIdStringList(projectIdList);
        // Stays null when tracker_type is blank, which the support call receives as "no type
        // filter" instead of an empty list.
        List<Integer> trackerTypeIds = null;

        if (StringUtils.isNotBlank(trackerTypeId)) {
            trackerTypeIds = dataProviderControllerSupport.convertIdStringList(trackerTypeId);
        }

        return dataProviderControllerSupport.getTrackers(user, locale, projectIds, trackerTypeIds);
    }

    /**
     * Retrieves the fields that belongs to a passed in grouping function and returns the result alias map.
     * During the process the alias names are taken from the query select.
     *
     * @see DataProviderControllerSupport#getGroupingFunctionAliases(HttpServletRequest, UserDto, int)
     * @see DataProviderControllerSupport#getFieldByGroupingFunctionAlias(HttpServletRequest, UserDto, int, Locale)
     *
     * @param request @see ControllerUtils#getCurrentUser(HttpServletRequest)
     * @param queryId  id of the query to get the grouping alias
     * @return With the field alias and name as the values of the grouping.
     */
    @RequestMapping(value = "/ajax/select/getGroupingAliases.spr", method = RequestMethod.GET)
    public ResponseEntity<Map<String, String>> getGroupingAliases(HttpServletRequest request, @RequestParam(value = "queryId", required = false) Integer queryId) {

        ResponseEntity<Map<String, String>> responseEntity;
        UserDto user = ControllerUtils.getCurrentUser(request);
        // Any exception from the alias lookups is logged and turned into an empty map with status
        // 500, so the client sees the same shape of response either way.
        try {
            if (queryId == null) {
                responseEntity = new ResponseEntity<Map<String, String>>(new HashMap<String, String>(), HttpStatus.INTERNAL_SERVER_ERROR);
            } else {
                Map<String, CbQLGroupingFunction> response = dataProviderControllerSupport.getGroupingFunctionAliases(request, user, queryId);
                Map<String, TrackerLayoutLabelDto> labelsByAlias = dataProviderControllerSupport.getFieldByGroupingFunctionAlias(request, user, queryId,
                        request.getLocale());
                Map<String, String> result = getGroupingFunctionsResult(request, response, labelsByAlias);
                responseEntity = new ResponseEntity<Map<String, String>>(result, HttpStatus.OK);
            }
        } catch (Exception e) {
            logger.warn(e.getMessage(), e);
            responseEntity = new ResponseEntity<Map<String, String>>(new HashMap<String, String>(), HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return responseEntity;
    }

    /**
     * Retrieves the fields that belongs to a passed in grouping function and returns the result alias map.
     * During the process the alias names are taken from the query select.
     *
     * @see DataProviderControllerSupport#getGroupingFunctionAliasesForQuery(HttpServletRequest, String, UserDto)
     * @see DataProviderControllerSupport#getFieldByGroupingFunctionAlias(HttpServletRequest, UserDto, String, Locale)
     *
     * @param request @see ControllerUtils#getCurrentUser(HttpServletRequest)
     * @param query  cbQL query to get the grouping alias
     * @return With the field alias and name as the values of the grouping.
     */
    @RequestMapping(value = "/ajax/select/getGroupingAliasesForQuery.spr", method = RequestMethod.GET)
    @ResponseView
    public Map<String, String> getGroupingAliasesForQuery(HttpServletRequest request, @RequestParam("query") String query) {
        try {
            UserDto user = ControllerUtils.getCurrentUser(request);
            // The user is looked up a second time instead of reusing the local variable; both
            // calls read the same request.
            Map<String, CbQLGroupingFunction> aliases = dataProviderControllerSupport.getGroupingFunctionAliasesForQuery(request, query,
                    ControllerUtils.getCurrentUser(request));
            Map<String, TrackerLayoutLabelDto> labels = dataProviderControllerSupport.getFieldByGroupingFunctionAlias(request, user, query,
                    request.getLocale());
            return getGroupingFunctionsResult(request, aliases, labels);
        } catch (Exception e) {
            // Failures are swallowed without logging and answered with an empty map and status
            // 200, unlike the queryId variant, which returns 500.
            return Collections.emptyMap();
        }
    }

    /**
     * Creates the map (alias names and meaningful names) for the result.
     * The labels are taken from the current query and not from the user defined grouping.
     *
     * @param request
     * @param groupingFunctionsByAlias  result of {@link DataProviderControllerSupport#getGroupingFunctionAliases(HttpServletRequest, UserDto, int)} or
     *                                  {@link DataProviderControllerSupport#getGroupingFunctionAliasesForQuery(HttpServletRequest, String, UserDto)}
     * @param labelsByAlias             result of {@link DataProviderControllerSupport#getFieldByGroupingFunctionAlias(HttpServletRequest, UserDto, int, Locale)}
     *
     * @return
     */
    private Map<String, String> getGroupingFunctionsResult(HttpServletRequest request, Map<String, CbQLGroupingFunction> groupingFunctionsByAlias,
            Map<String, TrackerLayoutLabelDto> labelsByAlias) {
        // A TreeMap keeps the result sorted by alias, so the select options come out in a stable
        // alphabetical order.
        Map<String, String> result = new TreeMap<>();
        SimpleMessageResolver messageResolver = SimpleMessageResolver.getInstance(request);

        for (Map.Entry<String, CbQLGroupingFunction> entry : groupingFunctionsByAlias.entrySet()) {
            TrackerLayoutLabelDto label = labelsByAlias.get(entry.getKey());

            if (label != null) {
                // The localized label is looked up under the key "tracker.field.<name>.label",
                // falling back to the raw field name when no message exists.
                String fieldName = messageResolver.getMessage("tracker.field." + label.getName() + ".label", null, label.getName());
                // The value is the function name with the field in parentheses, for example "SUM
                // (Story Points)".
                result.put(entry.getKey(), entry.getValue() + " (" + fieldName + ")");
            } else {
                // Aliases with no matching field label show only the bare grouping function name.
                result.put(entry.getKey(), entry.getValue().name());
            }
        }

        return result;
    }

    /**
     * Retrieves the first grouping field from the query select and collects all possible values for it
     *
     * @param request
     * @param queryId
     * @return
     */
    @RequestMapping(value = "/ajax/select/getGroupingValuesForQuery.spr", method = RequestMethod.GET)
    @ResponseView
    public Map<String, List<DataProviderControllerSupport.GroupingValue>> getGroupingValuesForQuery(HttpServletRequest request, @RequestParam("queryId") Integer queryId) {
        try {
            UserDto user = ControllerUtils.getCurrentUser(request);
            String queryString = dataProviderControllerSupport.getQueryStringById(queryId, user);

            // Only the first grouping is used; an empty grouping list throws here and ends in the
            // empty-map fallback below. Apostrophes are stripped, so an alias like 'Status'
            // becomes Status.
            String groupingField = dataProviderControllerSupport.getGroupings(request, user, queryString, false).get(0).replace("'", "");

            // The query string is fetched by id with the user's rights; if the lookup fails, the
            // exception falls through to the empty-map fallback.
            return dataProviderControllerSupport.getGroupingValuesForQuery(request, queryString, groupingField, user);
        } catch (Exception e) {
            return Collections.emptyMap();
        }
    }

    /**
     * Retrieves the first grouping field from the query select and collects all possible values for it
     *
     * @param request
     * @param query  cbQL query string
     * @return
     */
    @RequestMapping(value = "/ajax/select/getGroupingValuesForQueryByQueryString.spr", method = RequestMethod.GET)
    @ResponseView
    public Map<String, List<DataProviderControllerSupport.GroupingValue>> getGroupingValuesForQueryByQueryString(HttpServletRequest request, @RequestParam("query") String query) {
        try {
            UserDto user = ControllerUtils.getCurrentUser(request);
            // Same first-grouping rule as the id-based variant: an empty list throws and yields an
            // empty map.
            String groupingField = dataProviderControllerSupport.getGroupings(request, user, query, false).get(0).replace("'", "");

            return dataProviderControllerSupport.getGroupingValuesForQuery(request, query, groupingField, ControllerUtils.getCurrentUser(request));
        } catch (Exception e) {
            return Collections.emptyMap();
        }
    }

    /**
     * This method helps to get the tracker fields by their cbql identifier
     *
     * @param request   @see ControllerUtils#getCurrentUser(HttpServletRequest)
     *
     * @param cbQLGroupingConversionCommand
     * <ul>
     *     <li> trackerId     id of the tracker
     *     <li> cbQLGrouping  map where the key is the cbql identifier
     * </ul>
     *
     * @return a map of ({@link TrackerFieldDescriptor}) where the key is the tracker field id, if there was a matching field.
     */
    @RequestMapping(value = "/ajax/convert/cbQLGroupingToTrackerFields.spr", method = RequestMethod.GET)
    @ResponseView
    public Map<String, TrackerFieldDescriptor> convertCbQlGroupingToTrackerFields(HttpServletRequest request,
            @ModelAttribute CbQLGroupingConversionCommand cbQLGroupingConversionCommand) {
        Map<String, TrackerFieldDescriptor> result = new HashMap<>();
        Map<String, String> cbQLGrouping = cbQLGroupingConversionCommand.getCbQLGrouping();

        // With no grouping to convert, the tracker is never loaded and an empty map is returned.
        if (cbQLGrouping != null && !cbQLGrouping.isEmpty()) {
             UserDto user = ControllerUtils.getCurrentUser(request);
             ArtifactRevision tracker = artifactManager.findRevision(user, cbQLGroupingConversionCommand.getTrackerId(), null);

             // Only a revision whose DTO is a tracker is used; any other artifact type, or an
             // unknown id, yields an empty result.
             if(tracker != null && tracker.getDto() instanceof TrackerDto) {
                 for (String cbQLVariable : cbQLGrouping.keySet()) {
                     // Keys that contain parentheses are treated as custom-field references, and
                     // their parentheses are turned into square brackets before the label lookup,
                     // for example "custom(3)" becomes "custom[3]".
                     boolean isCustomField = cbQLVariable.contains("(");

                     CbQLTrackerLayoutLabelDto cbQLField = cbQLManager.getLabelForCbQLVariable(request, null, isCustomField ? cbQLVariable.replaceAll("\\(", "\\[").replaceAll("\\)", "\\]") : cbQLVariable, user, request.getLocale());
                     // Assumes the label lookup never returns null; a null label would throw here,
                     // and this endpoint has no catch.
                     TrackerLayoutLabelDto field = trackerManager.getBasicLayout(tracker).getField(cbQLField.getId());

                     // Variables that match no field in this tracker's layout are silently left
                     // out of the result.
                     if (field != null) {
                         // Keyed by the tracker field id as a string; the descriptor pairs the
                         // caller's value for the cbQL variable with the field's input type as a
                         // string.
                         result.put(field.getId().toString(), new TrackerFieldDescriptor(cbQLGrouping.get(cbQLVariable), Integer.toString(field.getInputType())));
                     }
                 }
             }
        }

        return result;
    }

    /**
     * Removes the apostrophes from the grouping function alias names
     *
     * @param fieldNames  raw list of grouping function aliases
     * @return sorted map of the escaped names mapped to themselves
     */
    private Map<String, String> getGroupingFieldNames(List<String> fieldNames) {
        // Aliases that differ only in apostrophes collapse into one entry, and the TreeMap orders
        // the entries alphabetically.
        TreeMap<String, String> result = new TreeMap<>();

        for (String alias : fieldNames) {
            // Every apostrophe is removed, not just the surrounding quotes: 'it''s' becomes its.
            String escaped = alias.replaceAll("'", "");
            result.put(escaped, escaped);
        }

        return result;
    }
}
