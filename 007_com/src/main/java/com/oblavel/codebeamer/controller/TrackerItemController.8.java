package com.oblavel.codebeamer.controller;
import com.oblavel.codebeamer.controller.support.RequestView;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEditingContext;
import com.oblavel.codebeamer.persistence.dto.TrackerItemStatsDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.MatrixVariable;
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

    /**
     * Returns available options for a category field.
     * @param httpServletRequest
     * @param categoryId - category ID
     * @param fieldIdOrName
     * @param context - item (base) with the field values the options depend on
     * @throws AccessRightsException
     */
    @RequestMapping(value = "/category/{categoryId}/field/{fieldIdOrName}/options", method = RequestMethod.POST)
    @ResponseView
    public List<?> getPossibleCategoryFieldValues(
            HttpServletRequest httpServletRequest,
            @PathVariable("categoryId") Integer categoryId,
            @PathVariable("fieldIdOrName") String fieldIdOrName,
            @RequestView("TrackerItemDto") TrackerItemDto context) throws AccessRightsException {
        TrackerDto category = trackerController.getCategory(httpServletRequest, categoryId);
        // There is no item or transition here. The options depend only on the category and on the
        // field values in the posted context.
        return getPossibleTrackerItemFieldValues(httpServletRequest, category, null, null, fieldIdOrName, context);
    }

    @RequestMapping(value = "/category/{categoryId}/newItem", method = RequestMethod.GET)
    @ResponseView
    public TrackerItemEditingContext initializeNewCategoryItem(HttpServletRequest httpServletRequest,
            @PathVariable("categoryId") Integer categoryId) throws IllegalArgumentException, AccessRightsException {
        UserDto currentUser = ControllerUtils.getCurrentUser(httpServletRequest);
        TrackerDto category = trackerController.getCategory(httpServletRequest, categoryId);
        // The editing context URL always uses the /category/{id} form, even when the request came
        // in through the project path. A URL recorded there therefore stays valid whatever project
        // or category name was used.
        httpServletRequest.setAttribute("TrackerItemEditingContextURL", "/category/"+category.getId()+"/newItem");
        return initializeNewTrackerItem(httpServletRequest, currentUser, category, null);
    }

    @RequestMapping(value = "/category/{categoryId}/newItem/field/{fieldIdOrName}/options", method = RequestMethod.GET)
    @ResponseView
    public List<NamedDto> getNewCategoryItemFieldChoiceOptions(HttpServletRequest httpServletRequest,
            @PathVariable("categoryId") Integer categoryId,
            @PathVariable("fieldIdOrName") String fieldIdOrName,
            @RequestParam(value = "filter", required = false) String filter) throws AccessRightsException {

        // Rebuilds the same editing context that /newItem returns, so the choice options are
        // computed against the defaulted new item, its tracker and its transition. Options for an
        // existing item or for the bare category come from other endpoints.
        TrackerItemEditingContext context = initializeNewCategoryItem(httpServletRequest, categoryId);
        return getTrackerItemFieldChoiceOptions(httpServletRequest, context.getItem().getTracker(), context.getItem(), context.getTransition(),
                fieldIdOrName, filter);
    }

    @RequestMapping(value = "/category/{categoryId}/newItem/field/{fieldIdOrName}/options", method = RequestMethod.POST)
    @ResponseView
    public List<?> getPossibleNewCategoryItemFieldValues(HttpServletRequest httpServletRequest,
            @PathVariable("categoryId") Integer categoryId,
            @PathVariable("fieldIdOrName") String fieldIdOrName,
            @RequestView("TrackerItemDto") TrackerItemDto dependsOn) throws AccessRightsException {

        // The client sends dependsOn with field values. The new item and its transition come from
        // the server-side initialization, not from the request body.
        TrackerItemEditingContext context = initializeNewCategoryItem(httpServletRequest, categoryId);
        return getPossibleTrackerItemFieldValues(httpServletRequest, context.getItem().getTracker(), context.getItem(), context.getTransition(),
                fieldIdOrName, dependsOn);
    }

    @RequestMapping(value = "/category/{categoryId}/outline", method = RequestMethod.GET)
    @ResponseView("TrackerOutline")
    public List<OutlineNode> getCategoryOutline(HttpServletRequest httpServletRequest,
            @PathVariable("categoryId") Integer categoryId, @RequestParam(value = "paragraph", required = false) Boolean paragraph,
            @RequestParam(value = "flat", required = false) Boolean flat,
            @RequestParam(value = "depth", required = false) Integer depth) {
        TrackerDto category = trackerController.getCategory(httpServletRequest, categoryId);
        // Missing paragraph or flat flags count as false, because Boolean.TRUE.equals(null) is
        // false. A null depth is passed through unchanged.
        return getTrackerOutline(category, Boolean.TRUE.equals(paragraph), Boolean.TRUE.equals(flat), depth);
    }

    @RequestMapping(value = "/category/{categoryId}/item/summary", method = RequestMethod.GET)
    @ResponseView
    public TrackerItemStatsDto getCategoryItemStats(HttpServletRequest httpServletRequest,
            @PathVariable("categoryId") Integer categoryId) {

        TrackerDto category = trackerController.getCategory(httpServletRequest, categoryId);
        // The stats request always passes false for the third argument of getTrackerItemStats.
        return getTrackerItemStats(httpServletRequest, category, false);
    }

    @RequestMapping(value = "/category/{categoryId}/items", method = RequestMethod.GET)
    @ResponseView("TrackerItemsPage")
    public PaginatedDtoList<TrackerItemDto> getCategoryItems(HttpServletRequest httpServletRequest,
            @PathVariable("categoryId") Integer categoryId,
            @RequestParam(value = "status", required = false) String status,
            @RequestParam(value = "newerThen", required = false) String newerThen) {

        // The non-paged listing is page 1 with a page size of 500. Items past the first 500 are
        // left out, and a client that needs all of them has to use the /page/{pageNo} endpoint.
        return getCategoryItemsPage(httpServletRequest, categoryId, 1, 500, status, newerThen);
    }

    @RequestMapping(value = "/category/{categoryId}/items/page/{pageNo}", method = RequestMethod.GET)
    @ResponseView("TrackerItemsPage")
    public PaginatedDtoList<TrackerItemDto> getCategoryItemsPage(HttpServletRequest httpServletRequest,
            @PathVariable("categoryId") Integer categoryId,
            @PathVariable("pageNo") int pageNo,
            @RequestParam(value = "pagesize", required = false) Integer pageSize,
            @RequestParam(value = "status", required = false) String status,
            @RequestParam(value = "newerThen", required = false) String newerThen) {

        TrackerDto category = trackerController.getCategory(httpServletRequest, categoryId);
        // Page size defaults and limits for this path are applied by getTrackerItemsPage, not
        // here. A null pagesize is passed through as null.
        return getTrackerItemsPage(httpServletRequest, category, status, newerThen, pageNo, pageSize);
    }

    @RequestMapping(value = "/category/{categoryId}/items/and/{criteria}/page/{pageNo}", method = RequestMethod.GET)
    @ResponseView("TrackerItemsPage")
    public PaginatedDtoList<TrackerItemDto> findCategoryItemsByAndCriteria(HttpServletRequest httpServletRequest,
            @PathVariable("categoryId") Integer categoryId,
            @MatrixVariable(pathVar="criteria") Map<String, List<String>> criteria,
            @PathVariable("pageNo") int pageNo,
            @RequestParam(value = "pagesize", required = false) Integer pageSize,
            @RequestParam(value = "newerThen", required = false) String newerThen) {

        TrackerDto category = trackerController.getCategory(httpServletRequest, categoryId);
        // Only the matrix variables on the /and/ segment are given, as the AND criteria, and the
        // OR criteria are null. For example, /items/and/status=Open;priority=High/page/1 arrives
        // as {status=[Open], priority=[High]}.
        return findTrackerItemsByFilters(httpServletRequest, category, criteria, null, newerThen, pageNo, pageSize);
    }

    @RequestMapping(value = "/category/{categoryId}/items/or/{criteria}/page/{pageNo}", method = RequestMethod.GET)
    @ResponseView("TrackerItemsPage")
    public PaginatedDtoList<TrackerItemDto> findCategoryItemsByOrCriteria(HttpServletRequest httpServletRequest,
            @PathVariable("categoryId") Integer categoryId,
            @MatrixVariable(pathVar="criteria") Map<String, List<String>> criteria,
            @PathVariable("pageNo") int pageNo,
            @RequestParam(value = "pagesize", required = false) Integer pageSize,
            @RequestParam(value = "newerThen", required = false) String newerThen) {

        TrackerDto category = trackerController.getCategory(httpServletRequest, categoryId);
        // Matrix variables on the /or/ segment go in as OR criteria, and the AND criteria are
        // null.
        return findTrackerItemsByFilters(httpServletRequest, category, null, criteria, newerThen, pageNo, pageSize);
    }

    @RequestMapping(value = "/category/{categoryId}/items/and/{andCriteria}/or/{orCriteria}/page/{pageNo}", method = RequestMethod.GET)
    @ResponseView("TrackerItemsPage")
    public PaginatedDtoList<TrackerItemDto> findCategoryItemsByCriteria(HttpServletRequest httpServletRequest,
            @PathVariable("categoryId") Integer categoryId,
            @MatrixVariable(pathVar="andCriteria") Map<String, List<String>> andCriteria,
            @MatrixVariable(pathVar="orCriteria") Map<String, List<String>> orCriteria,
            @PathVariable("pageNo") int pageNo,
            @RequestParam(value = "pagesize", required = false) Integer pageSize,
            @RequestParam(value = "newerThen", required = false) String newerThen) {

        TrackerDto category = trackerController.getCategory(httpServletRequest, categoryId);
        // Both matrix segments are passed. The andCriteria map comes from the segment after /and/
        // and the orCriteria map from the segment after /or/.
        return findTrackerItemsByFilters(httpServletRequest, category, andCriteria, orCriteria, newerThen, pageNo, pageSize);
    }

    @RequestMapping(value = "/category/{categoryId}/view/{viewIdOrName}/items", method = RequestMethod.GET)
    @ResponseView("TrackerItemDto")
    public List<TrackerItemDto> getCategoryViewItems(HttpServletRequest httpServletRequest,
            @PathVariable("categoryId") Integer categoryId,
            @PathVariable("viewIdOrName") String viewIdOrName) {

        UserDto currentUser = ControllerUtils.getCurrentUser(httpServletRequest);
        TrackerDto category = trackerController.getCategory(httpServletRequest, categoryId);
        // The view name or ID is resolved relative to the category found above, so the category
        // has to be looked up first.
        TrackerViewDto view = trackerController.getTrackerView(httpServletRequest, category, viewIdOrName);
        // This is the unpaged form of the view query. It is not bounded by the 1..500 page size
        // that applies to the /page/{pageNo} variant.
        return trackerItemManager.findByTrackerAndView(currentUser, category, view);
    }

    @RequestMapping(value = "/category/{categoryId}/view/{viewIdOrName}/items/page/{pageNo}", method = RequestMethod.GET)
    @ResponseView("TrackerItemsPage")
    public PaginatedDtoList<TrackerItemDto> getCategoryViewItemsPage(HttpServletRequest httpServletRequest,
            @PathVariable("categoryId") Integer categoryId,
            @PathVariable("viewIdOrName") String viewIdOrName,
            @PathVariable("pageNo") int pageNo,
            @RequestParam(value = "pagesize", required = false) Integer pageSize) {

        UserDto currentUser = ControllerUtils.getCurrentUser(httpServletRequest);
        TrackerDto category = trackerController.getCategory(httpServletRequest, categoryId);
        TrackerViewDto view = trackerController.getTrackerView(httpServletRequest, category, viewIdOrName);
        // page size is clamped to 1..500, defaulting to 100
        PaginatedDtoList<TrackerItemDto> searchResult = new PaginatedDtoList<TrackerItemDto>(pageNo, pageSize != null ? Math.max(1, Math.min(pageSize.intValue(), 500)) : 100, null, 0);
        // The manager returns the page to send back, so the reassigned result is returned rather
        // than the empty list built above.
        searchResult = trackerItemManager.findByTrackerAndView(currentUser, category, view, searchResult);
        return searchResult;
    }

    /**
     * Returns available options for a project[/category] field.
     * @param httpServletRequest
     * @param projIdOrName - project ID or name
     * @param categoryIdOrName - category ID or name
     * @param fieldIdOrName
     * @throws AccessRightsException
     */
    @RequestMapping(value = "/project/{projIdOrName}/category/{categoryIdOrName}/field/{fieldIdOrName}/options", method = RequestMethod.GET)
    @ResponseView
    public List<NamedDto> getProjectCategoryFieldChoiceOptions(HttpServletRequest httpServletRequest,
            @PathVariable("projIdOrName") String projIdOrName, @PathVariable("categoryIdOrName") String categoryIdOrName,
                                                               @PathVariable("fieldIdOrName") String fieldIdOrName,
            @RequestParam(value = "filter", required = false) String filter) throws AccessRightsException {
        TrackerDto category = trackerController.getProjectCategory(httpServletRequest, projIdOrName, categoryIdOrName);
        // There is no item or transition and no posted values, so the options come from the
        // category definition alone, narrowed by the optional filter text.
        return getTrackerItemFieldChoiceOptions(httpServletRequest, category, null, null, fieldIdOrName, filter);
    }

    /**
     * Returns available options for a project[/category] field.
     * @param httpServletRequest
     * @param projIdOrName - project ID or name
     * @param categoryIdOrName - category ID or name
     * @param fieldIdOrName
     * @param context - item (base) with the field values the options depend on
     * @throws AccessRightsException
     */
    @RequestMapping(value = "/project/{projIdOrName}/category/{categoryIdOrName}/field/{fieldIdOrName}/options", method = RequestMethod.POST)
    @ResponseView
    public List<?> getPossibleProjectCategoryFieldValues(
            HttpServletRequest httpServletRequest,
            @PathVariable("projIdOrName") String projIdOrName,
            @PathVariable("categoryIdOrName") String categoryIdOrName,
            @PathVariable("fieldIdOrName") String fieldIdOrName,
            @RequestView("TrackerItemDto") TrackerItemDto context) throws AccessRightsException {
        TrackerDto category = trackerController.getProjectCategory(httpServletRequest, projIdOrName, categoryIdOrName);
        // Like the category-id variant, this passes no item or transition. Only the posted context
        // values narrow the result.
        return getPossibleTrackerItemFieldValues(httpServletRequest, category, null, null, fieldIdOrName, context);
    }

    @RequestMapping(value = "/project/{projIdOrName}/category/{categoryIdOrName}/newItem", method = RequestMethod.GET)
    @ResponseView
    public TrackerItemEditingContext initializeNewProjectCategoryItem(HttpServletRequest httpServletRequest,
            @PathVariable("projIdOrName") String projIdOrName,
            @PathVariable("categoryIdOrName") String categoryIdOrName) throws IllegalArgumentException, AccessRightsException {
        UserDto currentUser = ControllerUtils.getCurrentUser(httpServletRequest);
        TrackerDto category = trackerController.getProjectCategory(httpServletRequest, projIdOrName, categoryIdOrName);
        // Records the category-id form of the URL, the same as initializeNewCategoryItem, so both
        // entry points give the same TrackerItemEditingContextURL for one category.
        httpServletRequest.setAttribute("TrackerItemEditingContextURL", "/category/"+category.getId()+"/newItem");
        return initializeNewTrackerItem(httpServletRequest, currentUser, category, null);
    }

    @RequestMapping(value = "/project/{projIdOrName}/category/{categoryIdOrName}/newItem/field/{fieldIdOrName}/options", method = RequestMethod.GET)
    @ResponseView
    public List<NamedDto> getNewProjectCategoryItemFieldChoiceOptions(HttpServletRequest httpServletRequest,
            @PathVariable("projIdOrName") String projIdOrName,
            @PathVariable("categoryIdOrName") String categoryIdOrName,
            @PathVariable("fieldIdOrName") String fieldIdOrName,
            @RequestParam(value = "filter", required = false) String filter) throws AccessRightsException {

        // Reuses initializeNewProjectCategoryItem so the options depend on the freshly initialized
        // item and its transition. The project and category lookup, including its access checks,
        // runs again on every options request.
        TrackerItemEditingContext context = initializeNewProjectCategoryItem(httpServletRequest, projIdOrName, categoryIdOrName);
        return getTrackerItemFieldChoiceOptions(httpServletRequest, context.getItem().getTracker(), context.getItem(), context.getTransition(),
                fieldIdOrName, filter);
    }

    @RequestMapping(value = "/project/{projIdOrName}/category/{categoryIdOrName}/newItem/field/{fieldIdOrName}/options", method = RequestMethod.POST)
    @ResponseView
    public List<?> getPossibleNewProjectCategoryItemFieldValues(
            HttpServletRequest httpServletRequest,
            @PathVariable("projIdOrName") String projIdOrName,
            @PathVariable("categoryIdOrName") String categoryIdOrName,
            @PathVariable("fieldIdOrName") String fieldIdOrName,
            @RequestView("TrackerItemDto") TrackerItemDto dependsOn) throws AccessRightsException {
        // The new item and its transition come from the server-side initialization. Only dependsOn
        // carries client-supplied field values.
        TrackerItemEditingContext context = initializeNewProjectCategoryItem(httpServletRequest, projIdOrName, categoryIdOrName);
        return getPossibleTrackerItemFieldValues(httpServletRequest, context.getItem().getTracker(), context.getItem(), context.getTransition(),
                fieldIdOrName, dependsOn);
    }

    @RequestMapping(value = "/project/{projIdOrName}/category/{categoryIdOrName}/outline", method = RequestMethod.GET)
    @ResponseView("TrackerOutline")
    public List<OutlineNode> getProjectCategoryOutline(HttpServletRequest httpServletRequest,
            @PathVariable("projIdOrName") String projIdOrName, @PathVariable("categoryIdOrName") String categoryIdOrName,
            @RequestParam(value = "paragraph", required = false) Boolean paragraph,
            @RequestParam(value = "flat", required = false) Boolean flat,
            @RequestParam(value = "depth", required = false) Integer depth) {
        TrackerDto category = trackerController.getProjectCategory(httpServletRequest, projIdOrName, categoryIdOrName);
        // Absent paragraph or flat parameters become false. A missing depth stays null.
        return getTrackerOutline(category, Boolean.TRUE.equals(paragraph), Boolean.TRUE.equals(flat), depth);
    }

    @RequestMapping(value = "/project/{projIdOrName}/category/{categoryIdOrName}/item/summary", method = RequestMethod.GET)
    @ResponseView
    public TrackerItemStatsDto getProjectCategoryItemStats(HttpServletRequest httpServletRequest,
            @PathVariable("projIdOrName") String projIdOrName, @PathVariable("categoryIdOrName") String categoryIdOrName) {

        TrackerDto category = trackerController.getProjectCategory(httpServletRequest, projIdOrName, categoryIdOrName);
        // Passes false for the third argument, the same as the category-id stats endpoint.
        return getTrackerItemStats(httpServletRequest, category, false);
    }

    @RequestMapping(value = "/project/{projIdOrName}/category/{categoryIdOrName}/items", method = RequestMethod.GET)
    @ResponseView("TrackerItemsPage")
    public PaginatedDtoList<TrackerItemDto> getProjectCategoryItems(HttpServletRequest httpServletRequest,
            @PathVariable("projIdOrName") String projIdOrName, @PathVariable("categoryIdOrName") String categoryIdOrName,
            @RequestParam(value = "status", required = false) String status,
            @RequestParam(value = "newerThen", required = false) String newerThen) {

        // The non-paged listing is page 1 with a page size of 500, as in getCategoryItems. Items
        // past the first 500 need the /page/{pageNo} endpoint.
        return getProjectCategoryItemsPage(httpServletRequest, projIdOrName, categoryIdOrName, 1, 500, status, newerThen);
    }

    @RequestMapping(value = "/project/{projIdOrName}/category/{categoryIdOrName}/items/page/{pageNo}", method = RequestMethod.GET)
    @ResponseView("TrackerItemsPage")
    public PaginatedDtoList<TrackerItemDto> getProjectCategoryItemsPage(HttpServletRequest httpServletRequest,
            @PathVariable("projIdOrName") String projIdOrName, @PathVariable("categoryIdOrName") String categoryIdOrName,
            @PathVariable("pageNo") int pageNo,
            @RequestParam(value = "pagesize", required = false) Integer pageSize,
            @RequestParam(value = "status", required = false) String status,
            @RequestParam(value = "newerThen", required = false) String newerThen) {

        TrackerDto category = trackerController.getProjectCategory(httpServletRequest, projIdOrName, categoryIdOrName);
        // A null pagesize is passed through unchanged, and getTrackerItemsPage decides the
        // default.
        return getTrackerItemsPage(httpServletRequest, category, status, newerThen, pageNo, pageSize);
    }

    @RequestMapping(value = "/project/{projIdOrName}/category/{categoryIdOrName}/items/and/{criteria}/page/{pageNo}", method = RequestMethod.GET)
    @ResponseView("TrackerItemsPage")
    public PaginatedDtoList<TrackerItemDto> findProjectCategoryItemsByAndCriteria(HttpServletRequest httpServletRequest,
            @PathVariable("projIdOrName") String projIdOrName,
            @PathVariable("categoryIdOrName") String categoryIdOrName,
            @MatrixVariable(pathVar="criteria") Map<String, List<String>> criteria,
            @PathVariable("pageNo") int pageNo,
            @RequestParam(value = "pagesize", required = false) Integer pageSize,
            @RequestParam(value = "newerThen", required = false) String newerThen) {

        TrackerDto category = trackerController.getProjectCategory(httpServletRequest, projIdOrName, categoryIdOrName);
        // Only AND criteria are given here. The OR argument is null.
        return findTrackerItemsByFilters(httpServletRequest, category, criteria, null, newerThen, pageNo, pageSize);
    }

    @RequestMapping(value = "/project/{projIdOrName}/category/{categoryIdOrName}/items/or/{criteria}/page/{pageNo}", method = RequestMethod.GET)
    @ResponseView("TrackerItemsPage")
    public PaginatedDtoList<TrackerItemDto> findProjectCategoryItemsByOrCriteria(HttpServletRequest httpServletRequest,
            @PathVariable("projIdOrName") String projIdOrName,
            @PathVariable("categoryIdOrName") String categoryIdOrName,
            @MatrixVariable(pathVar="criteria") Map<String, List<String>> criteria,
            @PathVariable("pageNo") int pageNo,
            @RequestParam(value = "pagesize", required = false) Integer pageSize,
            @RequestParam(value = "newerThen", required = false) String newerThen) {

        TrackerDto category = trackerController.getProjectCategory(httpServletRequest, projIdOrName, categoryIdOrName);
        // Only OR criteria are given here. The AND argument is null.
        return findTrackerItemsByFilters(httpServletRequest, category, null, criteria, newerThen, pageNo, pageSize);
    }

    @RequestMapping(value = "/project/{projIdOrName}/category/{categoryIdOrName}/items/and/{andCriteria}/or/{orCriteria}/page/{pageNo}", method = RequestMethod.GET)
    @ResponseView("TrackerItemsPage")
    public PaginatedDtoList<TrackerItemDto> findProjectCategoryItemsByCriteria(HttpServletRequest httpServletRequest,
            @PathVariable("projIdOrName") String projIdOrName,
            @PathVariable("categoryIdOrName") String categoryIdOrName,
            @MatrixVariable(pathVar="andCriteria") Map<String, List<String>> andCriteria,
            @MatrixVariable(pathVar="orCriteria") Map<String, List<String>> orCriteria,
            @PathVariable("pageNo") int pageNo,
            @RequestParam(value = "pagesize", required = false) Integer pageSize,
            @RequestParam(value = "newerThen", required = false) String newerThen) {

        TrackerDto category = trackerController.getProjectCategory(httpServletRequest, projIdOrName, categoryIdOrName);
        // Both criteria maps are passed, each taken from the matrix variables of its own path
        // segment.
        return findTrackerItemsByFilters(httpServletRequest, category, andCriteria, orCriteria, newerThen, pageNo, pageSize);
    }

    @RequestMapping(value = "/project/{projIdOrName}/category/{categoryIdOrName}/view/{viewIdOrName}/items", method = RequestMethod.GET)
    @ResponseView("TrackerItemDto")
    public List<TrackerItemDto> getProjectCategoryViewItems(HttpServletRequest httpServletRequest,
            @PathVariable("projIdOrName") String projIdOrName, @PathVariable("categoryIdOrName") String categoryIdOrName,
            @PathVariable("viewIdOrName") String viewIdOrName) {

        UserDto currentUser = ControllerUtils.getCurrentUser(httpServletRequest);
        TrackerDto category = trackerController.getProjectCategory(httpServletRequest, projIdOrName, categoryIdOrName);
        TrackerViewDto view = trackerController.getTrackerView(httpServletRequest, category, viewIdOrName);
        // This is the unpaged view query, so it has no page size limit. The view is looked up
        // within the resolved category.
        return trackerItemManager.findByTrackerAndView(currentUser, category, view);
    }
}
