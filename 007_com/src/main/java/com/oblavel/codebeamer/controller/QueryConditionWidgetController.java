/*
 * Serves the JSON endpoints of a query condition widget under /ajax/queryCondition. Each handler
 * first resolves the current user from the request through ControllerUtils, turns any id list
 * parameter into integers through convertIdStringList, and hands the work to
 * QueryConditionWidgetSupport or CbQLManager, returning the result as a map, list or JsonNode. Two
 * handlers translate CbQL text to and from its JSON structure with a CbQLJsonImpl built per
 * request over a fresh QueryContext, and two build CbQL from a logic expression plus slices.
 * getCbQLString and validateLogic catch failures and answer with a success flag and a message
 * instead of throwing.
 */
package com.oblavel.codebeamer.controller;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.oblavel.codebeamer.controller.support.QueryConditionWidgetSupport;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.manager.CbQLManager;
import com.oblavel.codebeamer.persistence.dto.CbQLDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLJsonImpl;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.TooManyTrackerCustomFieldGroupException;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.WrongSliceLogicException;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class QueryConditionWidgetController {
    
    /**
     * Only used to log conversion failures at debug level in getCbQLString.
     */
    private static final Logger logger = Logger.getLogger(QueryConditionWidgetController.class);

    /**
     * One mapper shared by all requests for every JSON read and conversion here; it is never
     * reconfigured after creation.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    @Autowired
    private QueryConditionWidgetSupport support;

    @Autowired
    private CbQLManager cbQLManager;

    /**
     * Handed to every CbQLJsonImpl this class constructs.
     */
    @Autowired
    ApplicationContext applicationContext;

    /**
     * Supplies the localized texts that replace the exception message for invalid slice logic in
     * validateLogic.
     */
    @Autowired
    private MessageSource messageSource;

    @SuppressWarnings("unused")
    @RequestMapping(value="/ajax/queryCondition/getProjects.spr", method = RequestMethod.GET)
    @ResponseView
    public Map<String, Object> getProjects(HttpServletRequest request,
                                                     @RequestParam(value="filter_project_id_list", required=false) String filterProjectIdList) {

        // The filter list is optional; the raw string, possibly null, is left to
        // convertIdStringList.
        List<Integer> filterProjectIds = convertIdStringList(filterProjectIdList);
        UserDto user = ControllerUtils.getCurrentUser(request);

        return support.getProjectsModel(user, filterProjectIds);
    }

    @SuppressWarnings("unused")
    @RequestMapping(value="/ajax/queryCondition/getTrackers.spr", method = RequestMethod.GET)
    @ResponseView
    public List<Map<String, Object>> getTrackers(HttpServletRequest request,
                                                         @RequestParam(value="project_id_list", required=false) String projectIdList,
                                                         @RequestParam(value="tracker_id_list", required=false) String trackerIdList,
                                                         @RequestParam(value="filter_tracker_id_list", required=false) String filterTrackerIdList,
                                                         @RequestParam(value="list_branches_on_top_level", required=false) boolean listBranchesOnTopLevel,
                                                         @RequestParam(value="onlyBranchableTrackers", required=false) boolean onlyBranchableTrackers,
                                                         @RequestParam(value="onlyFilteredTrackers", required=false) boolean onlyFilteredTrackers) {

        UserDto user = ControllerUtils.getCurrentUser(request);
        Locale locale = request.getLocale();

        // All three id lists are optional and converted the same way before delegation.
        List<Integer> projectIds = convertIdStringList(projectIdList);
        List<Integer> trackerIds = convertIdStringList(trackerIdList);
        List<Integer> filterTrackerIds = convertIdStringList(filterTrackerIdList);

        // This endpoint always passes Boolean.TRUE as the sixth argument; the three boolean
        // request flags follow it in declaration order.
        return support.getTrackersModel(user, locale, projectIds, trackerIds, filterTrackerIds, Boolean.TRUE,
                                        listBranchesOnTopLevel, onlyBranchableTrackers, onlyFilteredTrackers);
    }

    /**
     * field_id, is_country and is_language are required; the request itself is also passed on to
     * the support call.
     */
    @SuppressWarnings("unused")
    @RequestMapping(value="/ajax/queryCondition/getFieldChoices.spr", method = RequestMethod.GET)
    @ResponseView
    public Map<String, Object> getFieldChoices(HttpServletRequest request,
                                                            @RequestParam("field_id") Integer fieldId,
                                                            @RequestParam("is_country") boolean isCountry,
                                                            @RequestParam("is_language") boolean isLanguage,
                                                            @RequestParam(value="project_id_list", required=false) String projectIdList,
                                                            @RequestParam(value="tracker_id_list", required=false) String trackerIdList) {

        UserDto user = ControllerUtils.getCurrentUser(request);

        List<Integer> projectIds = convertIdStringList(projectIdList);
        List<Integer> trackerIds = convertIdStringList(trackerIdList);

        return support.getFieldChoicesModel(user, request, fieldId, projectIds, trackerIds, isCountry, isLanguage);
    }

    /**
     * Shares its Java name with the handler above, but Spring routes by the mapping, so this one
     * answers getUsers.spr and returns the users and roles model, with the group_members flag
     * passed through.
     */
    @SuppressWarnings("unused")
    @RequestMapping(value="/ajax/queryCondition/getUsers.spr", method = RequestMethod.GET)
    @ResponseView
    public Map<String, Object> getFieldChoices(HttpServletRequest request,
                                                            @RequestParam(value="project_id_list", required=false) String projectIdList,
                                                            @RequestParam(value="group_members", required=false) boolean groupMembers) {

        UserDto user = ControllerUtils.getCurrentUser(request);

        List<Integer> projectIds = convertIdStringList(projectIdList);

        return support.getUsersAndRolesModel(request, user, projectIds, groupMembers);
    }

    /**
     * user_id_list is required here, unlike the optional lists elsewhere.
     */
    @SuppressWarnings("unused")
    @RequestMapping(value="/ajax/queryCondition/getUsersInfo.spr", method = RequestMethod.GET)
    @ResponseView
    public List<Map<String, Object>> getUsersInfo(HttpServletRequest request, @RequestParam("user_id_list") String userIdList) {

        UserDto user = ControllerUtils.getCurrentUser(request);

        List<Integer> userIds = convertIdStringList(userIdList);

        return support.getUserInfoModel(user, userIds);
    }

    /**
     * Both parameters are optional; the label object from CbQLManager is turned into a JSON tree
     * by the shared mapper, so the response carries that object's bean properties.
     */
    @SuppressWarnings("unused")
    @RequestMapping(value="/ajax/queryCondition/getField.spr", method = RequestMethod.GET)
    @ResponseView
    public JsonNode getField(HttpServletRequest request,
                                              @RequestParam(value="tracker_id", required=false) Integer trackerId,
                                              @RequestParam(value="field_id", required=false) Integer fieldId) {
        UserDto user = ControllerUtils.getCurrentUser(request);
        return mapper.valueToTree(cbQLManager.getLabelForFieldId(request, trackerId, fieldId, user, request.getLocale()));
    }

    /**
     * Same as getField, except the field is looked up by its CbQL variable name instead of its id.
     */
    @SuppressWarnings("unused")
    @RequestMapping(value="/ajax/queryCondition/getFieldByName.spr", method = RequestMethod.GET)
    @ResponseView
    public JsonNode getFieldByName(HttpServletRequest request,
                            @RequestParam(value="tracker_id", required=false) Integer trackerId,
                            @RequestParam(value="field_name", required=false) String fieldName) {
        UserDto user = ControllerUtils.getCurrentUser(request);
        return mapper.valueToTree(cbQLManager.getLabelForCbQLVariable(request, trackerId, fieldName, user, request.getLocale()));
    }

    /**
     * Returns the JSON structure of a CbQL string. When query_id is given and not 0, the stored
     * query's text replaces query_string; if no query is found, query_string is used as sent. For
     * example query_id=42 with a stored query ignores query_string entirely, while query_id=0
     * behaves as if no id were sent.
     */
    @SuppressWarnings("unused")
    @RequestMapping(value="/ajax/queryCondition/getQueryStructure.spr", method = RequestMethod.POST)
    @ResponseView
    public JsonNode getQueryStructure(HttpServletRequest request,
                                                       @RequestParam(value="query_string", required=false) String queryString,
                                                       @RequestParam(value="query_id", required=false) Integer queryId) {
        UserDto user = ControllerUtils.getCurrentUser(request);

        if(queryId != null && !queryId.equals(0)){
            CbQLDto cbQLDto = cbQLManager.findById(user, queryId);
            if(cbQLDto != null){
                queryString = cbQLDto.getQuery();
            }
        }

        // A fresh context per request carries the user and the locale into the converter.
        QueryContext queryContext = new QueryContext();
        queryContext.addParameter(QueryContext.PARAM_TYPE.USER, user);
        queryContext.addParameter(QueryContext.PARAM_TYPE.LOCALE, request.getLocale());
        CbQLJsonImpl symbolVisitor = new CbQLJsonImpl(applicationContext, queryContext);

        return symbolVisitor.convertCbQL(queryString);
    }

    /**
     * Builds CbQL text in one of two modes chosen by logicString. Without it, jsonString is the
     * full condition structure and the visitor converts it directly. With it, jsonString is read
     * as an extra-info object and logicSlicesString as a map from slice key to JSON, and
     * CbQLManager assembles the query from the logic, slices and extra info. The response always
     * holds success, plus cbQL on success or exceptionMessage on failure.
     */
    @SuppressWarnings("unused")
    @RequestMapping(value="/ajax/queryCondition/getCbQLString.spr", method = RequestMethod.POST)
    @ResponseView
    public Map<String, Object> getCbQLString(HttpServletRequest request,
                                                    @RequestParam String jsonString,
                                                    @RequestParam(required=false) String logicString,
                                                    @RequestParam(required=false) String logicSlicesString) {
        UserDto user = ControllerUtils.getCurrentUser(request);
        Map<String, Object> result = new HashMap<String, Object>();

        // Only the user is put into this context, whereas getQueryStructure also adds the locale.
        QueryContext queryContext = new QueryContext();
        queryContext.addParameter(QueryContext.PARAM_TYPE.USER, user);
        CbQLJsonImpl symbolVisitor = new CbQLJsonImpl(applicationContext, queryContext);

        try{
            String cbQLString = null;
            if(logicString == null){
                JsonNode json = mapper.readTree(jsonString);
                cbQLString = symbolVisitor.convertCbQL(json);
            }else{
                // Any failure while reading these strings or building the query, including a
                // missing logicSlicesString, falls into one of the catch blocks below.
                Map<String, JsonNode> logicSlices = mapper.readValue(logicSlicesString, new TypeReference<Map<String, JsonNode>>() {});
                ObjectNode extraInfoJson = mapper.readValue(jsonString, new TypeReference<ObjectNode>() {});
                CbQLDto cbQLDto = new CbQLDto();
                cbQLDto.setLogic(logicString);
                cbQLDto.setLogicSlices(logicSlices);
                cbQLString = cbQLManager.createAndSetCbQlFromSlices(cbQLDto, user, extraInfoJson, request);
            }
            result.put("success", Boolean.TRUE);
            result.put("cbQL", cbQLString);
        }catch(JsonParseException e){
            result.put("success", Boolean.FALSE);
            result.put("exceptionMessage", "The supplied text is not a proper JSON object.");
            logger.debug(e);
        }catch (Exception e) {
            result.put("success", Boolean.FALSE);
            result.put("exceptionMessage", e.getMessage());
            logger.debug(e);
        }

        return result;
    }

    /**
     * Checks that a logic expression and its slices form a valid query by running the same
     * assembly as getCbQLString and discarding the CbQL text, so only success and error details
     * reach the client. All three parameters are required.
     */
    @SuppressWarnings("unused")
    @RequestMapping(value="/ajax/queryCondition/validateLogic.spr", method = RequestMethod.POST)
    @ResponseView
    public Map<String, Object> validateLogic(HttpServletRequest request,
                                                           @RequestParam String logicString,
                                                           @RequestParam String logicSlicesString,
                                                           @RequestParam String extraInfoString) {
        UserDto user = ControllerUtils.getCurrentUser(request);
        Locale locale = request.getLocale();
        Map<String, Object> result = new HashMap<String, Object>();

        try{
            Map<String, JsonNode> logicSlices = mapper.readValue(logicSlicesString, new TypeReference<Map<String, JsonNode>>() {});
            ObjectNode extraInfoJson = mapper.readValue(extraInfoString, new TypeReference<ObjectNode>() {});
            CbQLDto cbQLDto = new CbQLDto();
            cbQLDto.setLogic(logicString);
            cbQLDto.setLogicSlices(logicSlices);
            cbQLManager.createAndSetCbQlFromSlices(cbQLDto, user, extraInfoJson, request);

            result.put("success", Boolean.TRUE);
        }catch(Exception e) {
            result.put("success", Boolean.FALSE);
            String message = e.getMessage();
            // For WrongSliceLogicException the raw message is replaced by two localized texts
            // joined by a space and a CRLF line break, so the client shows the error text followed
            // by the second text.
            if(e instanceof WrongSliceLogicException){
                message = messageSource.getMessage("query.widget.invalid.logic.tooltip", null, locale) + " ";
                message += "\r\n" + messageSource.getMessage("query.widget.logic.valid.phrases.tooltip", null, locale);
            }
            result.put("exceptionMessage", message);
            // Only a TooManyTrackerCustomFieldGroupException wrapped as the cause sets this flag;
            // the same exception thrown directly does not.
            if(e.getCause() != null && e.getCause() instanceof TooManyTrackerCustomFieldGroupException) {
                result.put("groupCustomFieldException", Boolean.TRUE);
            }
        }

        return result;
    }

    @SuppressWarnings("unused")
    @RequestMapping(value="/ajax/queryCondition/getIncludeData.spr", method = RequestMethod.GET)
    @ResponseView
    public Map<String, Object> getIncludeData(HttpServletRequest request,
                                                                   @RequestParam Integer id,
                                                                   @RequestParam boolean isReport) {
        // Both id and isReport are required and passed through unchanged.
        UserDto user = ControllerUtils.getCurrentUser(request);
        return support.getIncludeData(user, id, isReport);
    }

    @SuppressWarnings("unused")
    @RequestMapping(value="/ajax/queryCondition/getProjectIdsForTrackers.spr", method = RequestMethod.GET)
    @ResponseView
    public Map<String, Object> getProjectIdsForTrackers(HttpServletRequest request,
                                                                             @RequestParam(value="tracker_id_list", required=false) String trackerIdList) {
        UserDto user = ControllerUtils.getCurrentUser(request);

        // Optional tracker list, converted and passed with the request to the support model.
        List<Integer> trackerIds = convertIdStringList(trackerIdList);
        return support.getProjectIdsForTrackersModel(request, user, trackerIds);
    }

    @SuppressWarnings("unused")
    @RequestMapping(value="/ajax/queryCondition/getExistingReferenceData.spr", method = RequestMethod.GET)
    @ResponseView
    public Map<String, Object> getExistingReferenceData(HttpServletRequest request,
                                                    @RequestParam(value="tracker_item_id_list", required=false) String trackerItemIdList) {
        UserDto user = ControllerUtils.getCurrentUser(request);

        // Same pattern as above for an optional list of tracker item ids.
        List<Integer> trackerItemIds = convertIdStringList(trackerItemIdList);
        return support.getExistingReferenceDataModel(request, user, trackerItemIds);
    }

    /**
     * Single-tracker variant on getTrackerIdsForReferenceField.spr; the overload below takes a
     * list on the plural URL.
     */
    @SuppressWarnings("unused")
    @RequestMapping(value="/ajax/queryCondition/getTrackerIdsForReferenceField.spr", method = RequestMethod.GET)
    @ResponseView
    public Map<String, Object> getTrackerIdsForReferenceField(HttpServletRequest request,
                                                    @RequestParam Integer trackerId,
                                                    @RequestParam Integer fieldId) {
        UserDto user = ControllerUtils.getCurrentUser(request);

        return support.getTrackerIdsForReferenceField(request, user, trackerId, fieldId);
    }

    @SuppressWarnings("unused")
    @RequestMapping(value="/ajax/queryCondition/getTrackerIdsForReferenceFields.spr", method = RequestMethod.GET)
    @ResponseView
    public Map<String, Object> getTrackerIdsForReferenceField(HttpServletRequest request,
                                                              @RequestParam String trackerIdList,
                                                              @RequestParam Integer fieldId) {
        UserDto user = ControllerUtils.getCurrentUser(request);

        // List variant: trackerIdList is required and converted before calling the list overload
        // of the support method.
        return support.getTrackerIdsForReferenceField(request, user, convertIdStringList(trackerIdList), fieldId);
    }

    /**
     * Unlike the other handlers it has no ResponseView and returns a JSP view name. The model id
     * gets a prefix, so uniqueId 7 becomes reportColorPicker_7.
     */
    @SuppressWarnings("unused")
    @RequestMapping(value="/ajax/queryCondition/renderColorField.spr", method = RequestMethod.POST)
    public String renderColorField(HttpServletRequest request, @RequestParam String uniqueId, Model model) {
        model.addAttribute("uniqueId", "reportColorPicker_" + uniqueId);
        model.addAttribute("dialogCssClass", "reportColorPicker");

        return "/bugs/inlineEdit/colorFieldEditor.jsp";
    }

    /**
     * Mapped to storeRecentFilter.spr and returns nothing; fieldId is passed on as the raw string,
     * not converted to an integer.
     */
    @SuppressWarnings("unused")
    @RequestMapping(value="/ajax/queryCondition/storeRecentFilter.spr", method = RequestMethod.POST)
    @ResponseView
    public void storeRecentField(HttpServletRequest request, @RequestParam String fieldId) {

        final UserDto currentUser = ControllerUtils.getCurrentUser(request);
        support.storeRecentField(currentUser, fieldId);

    }
    /**
     * Thin wrapper so every handler converts id lists through the one static rule in
     * QueryConditionWidgetSupport.
     */
    private List<Integer> convertIdStringList(String idList) {
        return QueryConditionWidgetSupport.convertIdStringList(idList);
    }
}
