package com.oblavel.codebeamer.controller;
import com.oblavel.codebeamer.controller.support.RequestView;
import com.oblavel.codebeamer.controller.support.ResourceNotFoundException;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemStatisticsDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dao.WorkflowTransitionDao;
import com.oblavel.codebeamer.persistence.dto.ReferringIssueStats;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEditingContext;
import com.oblavel.codebeamer.persistence.dto.TrackerItemStatsDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemRestrictions;
import java.text.Collator;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class TrackerItemController extends AbstractJsonController {

    @Autowired
    private TrackerController trackerController;
    @Autowired
    private TrackerItemManager trackerItemManager;
    @Autowired
    private TrackerItemDao trackerItemDao;
    @Autowired
    private TrackerLayoutDao trackerLayoutDao;
    @Autowired
    private TrackerItemStatisticsDao trackerItemStatisticsDao;
    @Autowired
    private WorkflowTransitionDao workflowTransitionDao;


    /**
     * Retrieves the possible values for a choice field of the specified tracker item.
     */
    @RequestMapping(value = "/item/{itemId}/field/{fieldIdOrName}/options", method = RequestMethod.POST)
    @ResponseView
    public List<?> getPossibleTrackerItemFieldValues(HttpServletRequest request, @PathVariable("itemId") Integer itemId, @PathVariable("fieldIdOrName") String fieldIdOrName, @RequestView("TrackerItemDto") TrackerItemDto context) throws AccessRightsException {
        // Loading the item first means that an unknown or inaccessible item fails here, before any
        // option lookup. No transition applies in this case.
        final TrackerItemDto item = getTrackerItem(request, itemId);
        return getPossibleTrackerItemFieldValues(request, item.getTracker(), item, null, fieldIdOrName, context);
    }

    /**
     * Returns the summary of the issues referring to the specified item, grouped by issue type and referring field.
     * The statistics of all referring items are returned first, followed by the statistics per issue type.
     */
    @RequestMapping(value = "/item/{itemId}/references/summary", method = RequestMethod.GET)
    @ResponseView
    public Map<String, List<ReferringIssueStats>> getTrackerItemReferringIssueStats(HttpServletRequest request, @PathVariable("itemId") Integer itemId, @RequestParam(value = "type", required = false) String type, @RequestParam(value = "status", required = false) String status) {
        // The current user is passed to the statistics query, which scopes the referring issues to
        // that user.
        final UserDto user = ControllerUtils.getCurrentUser(request);
        final TrackerItemDto item = getTrackerItem(request, itemId);
        // A null type is passed through as is, and the resulting set of type ids narrows the
        // referring issues to those types.
        final Set<Integer> typeIds = trackerController.findTrackerTypeIds(request, null, type);

        Criteria criteria = null;
        // A null or unparseable status leaves both the criterion and the exclude set null, so the
        // referring items are not filtered by status.
        final TrackerItemFlagsOption flags = getTrackerItemFlagsOption(status, request.getLocale());
        // A flag criterion is built only when the status resolves to a non-empty set of flags to
        // include. The flags to exclude are passed to the query separately, so a status made only
        // of exclusions still filters.
        if (flags != null && flags.getIncludes() != null && flags.getIncludes().size() > 0) {
            criteria = new Criteria();
            criteria.add(TrackerItemRestrictions.getFlagsCriterion(flags.getIncludes(), true, flags.isAll()));
        }

        // This immutable empty map is returned when the item has no referring issues at all.
        // Callers must not try to add to the result.
        Map<String, List<ReferringIssueStats>> result = Collections.emptyMap();

        final Map<String, Map<TrackerTypeDto, TrackerItemStatsDto>> found
                = trackerItemStatisticsDao
                    .getReferringIssueStatsGroupedByFieldAndIssueType(
                            user,
                            Collections.singletonList(item),
                            null, typeIds,
                            /*flagsToExclude*/flags != null ? flags.getExcludes() : null, criteria,
                            true)
                    .get(item.getId());
        // The statistics come back keyed by referring field, then by issue type. This block turns
        // them round so that they are keyed by issue type, then by field. That way each type can
        // be shown as one group.
        if (found != null && found.size() > 0) {
            final Map<TrackerTypeDto, Map<String, TrackerItemStatsDto>> regrouped = new HashMap<>();
            for (Map.Entry<String, Map<TrackerTypeDto, TrackerItemStatsDto>> fieldStats : found.entrySet()) {
                for (Map.Entry<TrackerTypeDto, TrackerItemStatsDto> typeStats : fieldStats.getValue().entrySet()) {
                    Map<String, TrackerItemStatsDto> group = regrouped.get(typeStats.getKey());
                    if (group == null) {
                        // The new TreeMap is assigned and stored in one step. Each type's inner
                        // map is therefore sorted by field name, so the fields within a group
                        // always come out in alphabetical order.
                        regrouped.put(typeStats.getKey(), group = new TreeMap<>());
                    }
                    group.put(fieldStats.getKey(), typeStats.getValue());
                }
            }

            // A LinkedHashMap keeps insertion order. The "All" entry is put in first and the
            // per-type groups follow in collated order, so that order is what the response
            // carries.
            result = new LinkedHashMap<String, List<ReferringIssueStats>>(regrouped.size());

            // The TrackerTypeDto.ITEM group holds the totals across all referring items. It is
            // removed before the loop below so that it is not listed a second time as an ordinary
            // issue type.
            final List<ReferringIssueStats> totalStats = localize(regrouped.remove(TrackerTypeDto.ITEM), request.getLocale());
            // If the totals group is absent, no "All" entry is added and only the per-type groups
            // are returned.
            if (totalStats != null) {
                result.put(trackerItemManager.getText(request.getLocale(), "issue.references.all.label", "All"), totalStats);
            }

            // The groups are ordered by their localized label, using the request locale's
            // collation rules. If two types resolve to the same label, the later one replaces the
            // earlier in this map.
            final Map<String, List<ReferringIssueStats>> localized = new TreeMap<>(Collator.getInstance(request.getLocale()));
            for (Map.Entry<TrackerTypeDto, Map<String, TrackerItemStatsDto>> typeStats : regrouped.entrySet()) {
                final List<ReferringIssueStats> fieldStats = localize(typeStats.getValue(), request.getLocale());
                if (fieldStats != null) {
                    // The label is looked up from "tracker.type.<name>.plural". When no text is
                    // found, the fallback is the type name with an "s" appended, for example "Bug"
                    // becomes "Bugs".
                    localized.put(
                            trackerItemManager.getText(request.getLocale(), "tracker.type."
                                    + typeStats.getKey().getName() + ".plural", typeStats.getKey().getName()
                                    + "s"), fieldStats);
                }
            }

            result.putAll(localized);
        }

        return result;
    }

    /**
     * Returns the list of issues referring to the specified issue via the field specified by name.
     * If no field name is supplied, then returns all issues that reference the specified issue.
     * The referring issues can be further filtered by issue type and status.
     */
    @RequestMapping(value = "/item/{itemId}/references", method = RequestMethod.GET)
    @ResponseView("TrackerItemReferringIssues")
    public List<TrackerItemDto> getTrackerItemReferringIssues(HttpServletRequest request, @PathVariable("itemId") Integer itemId, @RequestParam(value = "field", required = false) String field, @RequestParam(value = "type", required = false) String type, @RequestParam(value = "status", required = false) String status) {
        // The same user scope applies here, and the final 0 is passed on to the DAO unchanged.
        final UserDto user = ControllerUtils.getCurrentUser(request);
        final TrackerItemDto item = getTrackerItem(request, itemId);
        final Set<Integer> typeIds = trackerController.findTrackerTypeIds(request, null, type);

        Criteria criteria = null;
        final TrackerItemFlagsOption flags = getTrackerItemFlagsOption(status, request.getLocale());
        // This builds the same status filter as in the summary method. Includes become a criterion
        // and excludes are passed separately.
        if (flags != null && flags.getIncludes() != null && flags.getIncludes().size() > 0) {
            criteria = new Criteria();
            criteria.add(TrackerItemRestrictions.getFlagsCriterion(flags.getIncludes(), true, flags.isAll()));
        }

        Map<Integer, List<Integer>> refFieldsInTrackers = null;
        // A blank or whitespace-only field name is treated the same as no field: the reference map
        // stays null and references through any field are returned.
        if ((field = StringUtils.trimToNull(field)) != null) {
            // The referencing fields of the item's tracker are looked up by name. A name not
            // present in that map gives null here, the same as no field filter.
            refFieldsInTrackers = trackerLayoutDao.findReferencingFields(item.getTracker().getId()).get(field);
        }

        return trackerItemDao.getReferringIssues(
                user,
                item.getId(),
                refFieldsInTrackers,
                typeIds,
                /*flagsToExclude*/flags != null ? flags.getExcludes() : null, criteria, 0);
    }

    /**
     * Returns the paginated list of issues referring to the specified issue via the field specified by name.
     * If no field name is supplied, then returns all issues that reference the specified issue.
     * The referring issues can be further filtered by issue type and status.
     */
    @RequestMapping(value = "/item/{itemId}/references/page/{pageNo}", method = RequestMethod.GET)
    @ResponseView("TrackerItemDetailsPage")
    public PaginatedDtoList<TrackerItemDto> getTrackerItemReferringIssuesPage(HttpServletRequest request, @PathVariable("itemId") Integer itemId, @PathVariable("pageNo") int pageNo, @RequestParam(value = "pagesize", required = false) Integer pageSize, @RequestParam(value = "field", required = false) String field, @RequestParam(value = "type", required = false) String type, @RequestParam(value = "status", required = false) String status) {
        final UserDto user = ControllerUtils.getCurrentUser(request);
        final TrackerItemDto item = getTrackerItem(request, itemId);
        final Set<Integer> typeIds = trackerController.findTrackerTypeIds(request, null, type);

        Criteria criteria = null;
        final TrackerItemFlagsOption flags = getTrackerItemFlagsOption(status, request.getLocale());
        if (flags != null && flags.getIncludes() != null && flags.getIncludes().size() > 0) {
            criteria = new Criteria();
            criteria.add(TrackerItemRestrictions.getFlagsCriterion(flags.getIncludes(), true, flags.isAll()));
        }

        Map<Integer, List<Integer>> refFieldsInTrackers = null;
        // The field name is trimmed before lookup, so " parent " and "parent" select the same
        // referencing fields.
        if ((field = StringUtils.trimToNull(field)) != null) {
            refFieldsInTrackers = trackerLayoutDao.findReferencingFields(item.getTracker().getId()).get(field);
        }

        // The page number is clamped to at least 1. The page size defaults to 100 and is clamped
        // to between 1 and 500, so a pagesize of 0 gives 1 and a pagesize of 1000 gives 500.
        final PaginatedDtoList<?> page = new PaginatedDtoList<TrackerItemDto>(
                Math.max(1, pageNo),
                (pageSize != null ? Math.max(1, Math.min(pageSize.intValue(), 500)) : 100),
                null,
                0);

        // The paging and sorting are done by the DAO query, which fills the page object passed in.
        return trackerItemDao.getReferringIssuesPage(
                user,
                item,
                refFieldsInTrackers,
                typeIds,
                /*flagsToExclude*/flags != null ? flags.getExcludes() : null, criteria, 0,
                true,
                (PaginatedDtoList<TrackerItemDto>) page);
    }

    /**
     * Returns the list of related issues of the issue specified by ID.
     */
    @RequestMapping(value = "/item/{itemId}/relatedIssues", method = RequestMethod.GET)
    @ResponseView("TrackerItemDetails")
    public List<TrackerItemDto> getTrackerItemRelatedIssues(HttpServletRequest request, @PathVariable("itemId") Integer itemId) {
        final UserDto user = ControllerUtils.getCurrentUser(request);
        final TrackerItemDto item = getTrackerItem(request, itemId);

        final List<TrackerItemDto> result = trackerItemDao.findRelatedIssues(user, item.getId(), null);
        return result;
    }

    /**
     * Returns the paginated list of related issues of the issue specified by ID.
     */
    @RequestMapping(value = "/item/{itemId}/relatedIssues/page/{pageNo}", method = RequestMethod.GET)
    @ResponseView("TrackerItemDetailsPage")
    public PaginatedDtoList<TrackerItemDto> getTrackerItemRelatedIssuesPage(HttpServletRequest request, @PathVariable("itemId") Integer itemId, @PathVariable("pageNo") int pageNo, @RequestParam(value = "pagesize", required = false) Integer pageSize) {
        // All related issues are loaded first, and the requested page is then cut out in memory.
        // The cost therefore grows with the total number of related issues, not with the page
        // size.
        final List<TrackerItemDto> relatedIssues = getTrackerItemRelatedIssues(request, itemId);
        // The same clamping is applied as for referring issues: the page is at least 1, the
        // default size is 100, and the size is limited to 1 through 500.
        final PaginatedDtoList<TrackerItemDto> page = new PaginatedDtoList<TrackerItemDto>(
            Math.max(1, pageNo),
            (pageSize != null ? Math.max(1, Math.min(pageSize.intValue(), 500)) : 100),
            null,
            0);
        return PaginatedDtoList.getPage(relatedIssues, page);
    }

    /**
     * Returns the list of workflow transitions available for an issue.
     */
    @RequestMapping(value = "/item/{itemId}/transitions", method = RequestMethod.GET)
    @ResponseView("WorkflowTransitionOverview")
    public List<WorkflowTransitionDto> getTrackerItemTransitions(HttpServletRequest request, @PathVariable("itemId") Integer itemId) {
        final UserDto user = ControllerUtils.getCurrentUser(request);
        final TrackerItemDto item = getTrackerItem(request, itemId);

        final List<WorkflowTransitionDto> result = trackerItemManager.getAvailableTransitions(request, user, item);
        return result;
    }

    /**
     * Returns a context data for the selected workflow transition to the specified tracker item.
     * The item fields of the transition layout are returned in the context data.
     */
    @RequestMapping(value = "/item/{itemId}/transition/{transitionId}", method = RequestMethod.GET)
    @ResponseView
    public TrackerItemEditingContext initializeTrackerItemTransition(HttpServletRequest request, @PathVariable("itemId") Integer itemId, @PathVariable("transitionId") Integer transitionId) {
        final UserDto user = ControllerUtils.getCurrentUser(request);
        final TrackerItemDto item = getTrackerItem(request, itemId);

        // The transition is looked up within the item's own tracker. An id that belongs to another
        // tracker is not found and is reported as a missing resource.
        final WorkflowTransitionDto transition = workflowTransitionDao.findById(item.getTracker().getId(), transitionId);
        if (transition == null) {
            throw new ResourceNotFoundException("/transition/" + transitionId);
        }

        final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);

        // Select the fields specified in the workflow transition layout
        final TrackerLayoutDto layout = resolver.filterFields(resolver.getTransitionLayout(item.getTracker().getId(), transition), item, 1);

        // Initialize a copy of the item for the workflow transition
        final TrackerItemDto initialized = item.clone();
        trackerItemManager.initialize(request, user, initialized, layout.getFields(), transition, null);

        // The URL of this editing context is recorded on the request for the response view. It
        // names both the item and the transition.
        request.setAttribute("TrackerItemEditingContextURL", "/item/" + initialized.getId() + "/transition/" + transition.getId());

        // The field access permissions are computed for the initialized copy, not for the
        // original. This means the values set for the transition are taken into account.
        return new TrackerItemEditingContext(initialized, transition, layout, resolver.getFieldAccessPermissions(user, initialized, layout));
    }

    /**
     * Retrieves the choice options of a selection field if a workflow transition is selected.
     * 
     * @param request the current HttpServletRequest instance
     * @param itemId the id of the modified tracker item
     * @param transitionId the id of the chosen workflow transition
     * @param fieldIdOrName the ID or name of the choice field
     * @param filter filter text to select the options with
     * @return the matching choice options
     * @see #getTrackerItemFieldChoiceOptions(HttpServletRequest, Integer, String, String)
     */
    @RequestMapping(value = "/item/{itemId}/transition/{transitionId}/field/{fieldIdOrName}/options", method = RequestMethod.GET)
    @ResponseView
    public List<NamedDto> getTrackerItemTransitionFieldChoiceOptions(HttpServletRequest request, @PathVariable("itemId") Integer itemId, @PathVariable("transitionId") Integer transitionId, @PathVariable("fieldIdOrName") String fieldIdOrName, @RequestParam(value = "filter", required = false) String filter) throws AccessRightsException {
        final TrackerItemDto item = getTrackerItem(request, itemId);
        // This is the same tracker-scoped lookup as in initializeTrackerItemTransition. An unknown
        // transition id fails before any options are resolved.
        final WorkflowTransitionDto transition = workflowTransitionDao.findById(item.getTracker().getId(), transitionId);
        if (transition == null) {
            throw new ResourceNotFoundException("/transition/" + transitionId);
        }

        return getTrackerItemFieldChoiceOptions(request, item.getTracker(), item, transition, fieldIdOrName, filter);
    }

    /**
     * Retrieves the possible values for a choice field if a workflow transition is applied to an item.
     * 
     * @param request the current HttpServletRequest instance
     * @param itemId the id of the modified tracker item
     * @param transitionId the id of the chosen workflow transition
     * @param fieldIdOrName the ID or name of the choice field
     * @param context the modified field values sent to the server as JSON data
     * @return the possible values of the choice field
     * @see #getPossibleTrackerItemFieldValues(HttpServletRequest, TrackerDto, TrackerItemDto, WorkflowTransitionDto, String, TrackerItemDto)
     */
    @RequestMapping(value = "/item/{itemId}/transition/{transitionId}/field/{fieldIdOrName}/options", method = RequestMethod.POST)
    @ResponseView
    public List<?> getPossibleTrackerItemTransitionFieldValues(HttpServletRequest request, @PathVariable("itemId") Integer itemId, @PathVariable("transitionId") Integer transitionId, @PathVariable("fieldIdOrName") String fieldIdOrName, @RequestView("TrackerItemDto") TrackerItemDto context) throws AccessRightsException {
        final TrackerItemDto item = getTrackerItem(request, itemId);
        // The transition must exist in the item's tracker before the dependent values are resolved
        // against it.
        final WorkflowTransitionDto transition = workflowTransitionDao.findById(item.getTracker().getId(), transitionId);
        if (transition == null) {
            throw new ResourceNotFoundException("/transition/" + transitionId);
        }

        return getPossibleTrackerItemFieldValues(request, item.getTracker(), item, transition, fieldIdOrName, context);
    }

    /**
     * Checks that the current user may edit the specified tracker item and retrieves its editing context.
     * The item fields specified in the item's tracker layout are returned in the context data.
     */
    @RequestMapping(value = "/item/{itemId}/edit", method = RequestMethod.GET)
    @ResponseView
    public TrackerItemEditingContext initializeTrackerItemEditing(HttpServletRequest request, @PathVariable("itemId") Integer itemId) throws IllegalArgumentException, AccessRightsException {
        final UserDto user = ControllerUtils.getCurrentUser(request);
        final TrackerItemDto item = getTrackerItem(request, itemId);

        // The edit permission is checked before any layout or context is built. Users who may not
        // edit the item get an AccessRightsException instead of a context.
        final boolean isEditable = trackerItemManager.isEditable(request, user, item);
        if (!isEditable) {
            throw new AccessRightsException("User has no edit permission for " + item);
        }

        final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);

        // Select the fields specified in the tracker layout
        final TrackerLayoutDto layout = resolver.filterFields(resolver.getItemLayout(item), item, 1);

        request.setAttribute("TrackerItemEditingContextURL", "/item/" + item.getId() + "/edit");

        // A clone is handed out so that the context cannot change the loaded item. The
        // permissions, however, are evaluated on the original item.
        return new TrackerItemEditingContext(item.clone(), null, layout, resolver.getFieldAccessPermissions(user, item, layout));
    }

    /**
     * Retrieves the choice options of a selection field if a tracker item is being edited.
     * 
     * @param request the current HttpServletRequest instance
     * @param itemId the id of the modified tracker item
     * @param fieldIdOrName the ID or name of the choice field
     * @param filter filter text to select the options with
     * @return the matching choice options
     * @see #getTrackerItemFieldChoiceOptions(HttpServletRequest, Integer, String, String)
     */
    @RequestMapping(value = "/item/{itemId}/edit/field/{fieldIdOrName}/options", method = RequestMethod.GET)
    @ResponseView
    public List<NamedDto> getTrackerItemEditFieldChoiceOptions(HttpServletRequest request, @PathVariable("itemId") Integer itemId, @PathVariable("fieldIdOrName") String fieldIdOrName, @RequestParam(value = "filter", required = false) String filter) throws AccessRightsException {
        return getTrackerItemFieldChoiceOptions(request, itemId, fieldIdOrName, filter);
    }

    /**
     * Retrieves the possible values for a choice field if a tracker item is being edited.
     * 
     * @param request the current HttpServletRequest instance
     * @param itemId the id of the modified tracker item
     * @param fieldIdOrName the ID or name of the choice field
     * @param context the modified field values sent to the server as JSON data
     * @return the possible values of the choice field
     * @see #getPossibleTrackerItemFieldValues(HttpServletRequest, Integer, String, TrackerItemDto)
     */
    @RequestMapping(value = "/item/{itemId}/edit/field/{fieldIdOrName}/options", method = RequestMethod.POST)
    @ResponseView
    public List<?> getPossibleTrackerItemEditFieldValues(HttpServletRequest request, @PathVariable("itemId") Integer itemId, @PathVariable("fieldIdOrName") String fieldIdOrName, @RequestView("TrackerItemDto") TrackerItemDto context) throws AccessRightsException {
        return getPossibleTrackerItemFieldValues(request, itemId, fieldIdOrName, context);
    }

    /**
     * Retrieves a context data with the initial values of a new child item of the specified tracker item.
     */
    @RequestMapping(value = "/item/{itemId}/newChild", method = RequestMethod.GET)
    @ResponseView
    public TrackerItemEditingContext initializeNewChildItem(HttpServletRequest request, @PathVariable("itemId") Integer itemId) throws IllegalArgumentException, AccessRightsException {
        final UserDto user = ControllerUtils.getCurrentUser(request);
        final TrackerItemDto parent = getTrackerItem(request, itemId);

        // This URL points back at the parent item, because the new child does not have an id yet.
        request.setAttribute("TrackerItemEditingContextURL", "/item/" + parent.getId() + "/newChild");

        // The parent's tracker is used, so a new child is always created in the same tracker as
        // its parent.
        return initializeNewTrackerItem(request, user, parent.getTracker(), parent);
    }

    /**
     * Retrieves the choice options for a selection field if a new child item is created.
     * 
     * @param request the current HttpServletRequest instance
     * @param itemId the id of the parent item
     * @param fieldIdOrName the ID or name of the choice field
     * @param filter filter text to select the options with
     * @return the matching choice options
     * @see #getTrackerItemFieldChoiceOptions(HttpServletRequest, Integer, String, String)
     * @see #getPossibleNewChildItemFieldValues(HttpServletRequest, Integer, String, TrackerItemDto)
     */
    @RequestMapping(value = "/item/{itemId}/newChild/field/{fieldIdOrName}/options", method = RequestMethod.GET)
    @ResponseView
    public List<NamedDto> getNewChildItemReferenceFieldValues(HttpServletRequest request, @PathVariable("itemId") Integer itemId, @PathVariable("fieldIdOrName") String fieldIdOrName, @RequestParam(value = "filter", required = false) String filter) throws AccessRightsException {
        // initialize
        final TrackerItemEditingContext context = initializeNewChildItem(request, itemId);

        // The whole new child context is initialized again on every options request. The options
        // therefore reflect the initial values of a fresh child item, not what the user has
        // already entered.
        return getTrackerItemFieldChoiceOptions(request, context.getItem().getTracker(), context.getItem(), context.getTransition(), fieldIdOrName, filter);
    }

    /**
     * Retrieves the possible values for a choice field if a new child item is created.
     * 
     * @param request the current HttpServletRequest instance
     * @param itemId the id of the parent item
     * @param fieldIdOrName the ID or name of the choice field
     * @param dependsOn the modified field values sent to the server as JSON data
     * @return the possible values of the choice field
     * @see #getPossibleTrackerItemFieldValues(HttpServletRequest, TrackerDto, TrackerItemDto, WorkflowTransitionDto, String, TrackerItemDto)
     */
    @RequestMapping(value = "/item/{itemId}/newChild/field/{fieldIdOrName}/options", method = RequestMethod.POST)
    @ResponseView
    public List<?> getPossibleNewChildItemFieldValues(HttpServletRequest request, @PathVariable("itemId") Integer itemId, @PathVariable("fieldIdOrName") String fieldIdOrName, @RequestView("TrackerItemDto") TrackerItemDto dependsOn) throws AccessRightsException {
        // initialize
        final TrackerItemEditingContext context = initializeNewChildItem(request, itemId);

        // The values sent by the client are passed as the dependency values. The base item is
        // still the freshly initialized child.
        return getPossibleTrackerItemFieldValues(request, context.getItem().getTracker(), context.getItem(), context.getTransition(), fieldIdOrName, dependsOn);
    }

    /**
     * Retrieves the choice options for a selection field of the specified tracker.
     * 
     * @param request the current HttpServletRequest instance
     * @param trackerId the id of the tracker
     * @param fieldIdOrName the ID or name of the choice field
     * @param filter filter text to select the options with
     * @return the matching choice options
     * @see #getTrackerItemFieldChoiceOptions(HttpServletRequest, TrackerDto, TrackerItemDto, WorkflowTransitionDto, String, String)
     */
    @RequestMapping(value = "/tracker/{trackerId}/field/{fieldIdOrName}/options", method = RequestMethod.GET)
    @ResponseView
    public List<NamedDto> getTrackerFieldChoiceOptions(HttpServletRequest request, @PathVariable("trackerId") Integer trackerId, @PathVariable("fieldIdOrName") String fieldIdOrName, @RequestParam(value = "filter", required = false) String filter) throws AccessRightsException {
        final TrackerDto tracker = trackerController.getTracker(request, trackerId);

        // With no item and no transition, the options are resolved for the tracker alone.
        return getTrackerItemFieldChoiceOptions(request, tracker, /*item*/null, /*transition*/null, fieldIdOrName, filter);
    }

    /**
     * Retrieves the possible values for a choice field of the specified tracker.
     * 
     * @param request the current HttpServletRequest instance
     * @param trackerId the id of the tracker
     * @param fieldIdOrName the ID or name of the choice field
     * @param context the modified field values sent to the server as JSON data
     * @return the possible values of the choice field
     * @see #getPossibleTrackerItemFieldValues(HttpServletRequest, TrackerDto, TrackerItemDto, WorkflowTransitionDto, String, TrackerItemDto)
     */
    @RequestMapping(value = "/tracker/{trackerId}/field/{fieldIdOrName}/options", method = RequestMethod.POST)
    @ResponseView
    public List<?> getPossibleTrackerFieldValues(HttpServletRequest request, @PathVariable("trackerId") Integer trackerId, @PathVariable("fieldIdOrName") String fieldIdOrName, @RequestView("TrackerItemDto") TrackerItemDto context) throws AccessRightsException {
        final TrackerDto tracker = trackerController.getTracker(request, trackerId);

        // No item and no transition are given, so the possible values depend only on the tracker
        // and on the values the client sent.
        return getPossibleTrackerItemFieldValues(request, tracker, /*item*/null, /*transition*/null, fieldIdOrName, context);
    }

    /**
     * Retrieves a context data with the initial values of a new item in the specified tracker.
     */
    @RequestMapping(value = "/tracker/{trackerId}/newItem", method = RequestMethod.GET)
    @ResponseView
    public TrackerItemEditingContext initializeNewTrackerItem(HttpServletRequest request, @PathVariable("trackerId") Integer trackerId) throws IllegalArgumentException, AccessRightsException {
        final UserDto user = ControllerUtils.getCurrentUser(request);
        final TrackerDto tracker = trackerController.getTracker(request, trackerId);

        // The URL is recorded before the new item is initialized, so it is set even if
        // initialization then fails.
        request.setAttribute("TrackerItemEditingContextURL", "/tracker/" + tracker.getId() + "/newItem");

        // A null parent means a top-level item.
        return initializeNewTrackerItem(request, user, tracker, null);
    }

    /**
     * Retrieves the choice options for a selection field if a new item is created in the specified tracker.
     * 
     * @param request the current HttpServletRequest instance
     * @param trackerId the id of the tracker where the item is being added
     * @param fieldIdOrName the ID or name of the choice field
     * @param filter filter text to select the options with
     * @return the matching choice options
     * @see #getTrackerItemFieldChoiceOptions(HttpServletRequest, TrackerDto, TrackerItemDto, WorkflowTransitionDto, String, String)
     * @see #getPossibleTrackerFieldValues(HttpServletRequest, Integer, String, TrackerItemDto)
     */
    @RequestMapping(value = "/tracker/{trackerId}/newItem/field/{fieldIdOrName}/options", method = RequestMethod.GET)
    @ResponseView
    public List<NamedDto> getNewTrackerItemFieldChoiceOptions(HttpServletRequest request, @PathVariable("trackerId") Integer trackerId, @PathVariable("fieldIdOrName") String fieldIdOrName, @RequestParam(value = "filter", required = false) String filter) throws AccessRightsException {
        // initialize
        final TrackerItemEditingContext context = initializeNewTrackerItem(request, trackerId);

        // The context is rebuilt on each request, as for new child items, and its initial item is
        // used as the base for the options.
        return getTrackerItemFieldChoiceOptions(request, context.getItem().getTracker(), context.getItem(), context.getTransition(), fieldIdOrName, filter);
    }
}
