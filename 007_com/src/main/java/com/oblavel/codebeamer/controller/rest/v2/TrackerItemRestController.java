/*
 * Exposes the v2 REST endpoints that search, read, create, update and delete tracker items.
 * Request models become TrackerItemDto objects, and the results become TrackerItemModel responses.
 * Each handler except the POST search, which delegates to the GET one, starts with
 * checkUserHasPermission to get the acting user. It then loads data through the DAOs or
 * TrackerItemManager, applies changes through the converters and field value resolver, and
 * persists through TrackerItemManager. Manager exceptions are turned into REST exceptions for 400,
 * 403 and 500 responses. Creating under a parent can also move the new item next to a sibling, in
 * a separate transaction after the create.
 */
package com.oblavel.codebeamer.controller.rest.v2;

import static com.oblavel.codebeamer.utils.MessageFormatterUtil.format;

import com.oblavel.codebeamer.controller.QueriesResult;
import com.oblavel.codebeamer.controller.rest.v2.converter.AccessChecker;
import com.oblavel.codebeamer.controller.rest.v2.converter.TrackerItemConverter;
import com.oblavel.codebeamer.controller.rest.v2.converter.TrackerItemFieldConverter;
import com.oblavel.codebeamer.controller.rest.v2.converter.TrackerItemFieldValueResolver;
import com.oblavel.codebeamer.controller.rest.v2.exception.BadRequestException;
import com.oblavel.codebeamer.controller.rest.v2.exception.InternalServerErrorException;
import com.oblavel.codebeamer.controller.rest.v2.exception.ResourceForbiddenException;
import com.oblavel.codebeamer.controller.rest.v2.exception.ResourceNotFoundException;
import com.oblavel.codebeamer.controller.rest.v2.exception.ResourceUnauthorizedException;
import com.oblavel.codebeamer.controller.rest.v2.model.CreateTrackerItemModel;
import com.oblavel.codebeamer.controller.rest.v2.model.TrackerItemModel;
import com.oblavel.codebeamer.controller.rest.v2.model.TrackerItemSearchRequestModel;
import com.oblavel.codebeamer.controller.rest.v2.model.TrackerItemSearchResultModel;
import com.oblavel.codebeamer.controller.rest.v2.model.UpdateTrackerItemFieldModel;
import com.oblavel.codebeamer.controller.rest.v2.model.UpdateTrackerItemModel;
import com.oblavel.codebeamer.controller.rest.v2.model.UpdateTrackerItemTableFieldModel;
import com.oblavel.codebeamer.controller.rest.v2.model.fields.value.AbstractFieldValueModel;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.CbQLManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.Position;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TransactionSupport;

import io.swagger.v3.oas.annotations.ExternalDocumentation;
import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;
import javax.validation.ValidationException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@OpenAPIDefinition
@Controller
public class TrackerItemRestController extends AbstractRestController {

    /**
     * Written to only when the ordinal update after a parented create fails.
     */
    public static final Logger logger = Logger.getLogger(TrackerItemRestController.class);

    /**
     * Resolves trackers by id, with the user, for both create endpoints.
     */
    @Autowired
    private TrackerDao trackerDao;
    /**
     * Used for reference item lookups and ordinal calculation and storage; unlike the manager
     * lookups, these calls take no user.
     */
    @Autowired
    private TrackerItemDao trackerItemDao;

    /**
     * User-aware lookup plus the create, update and delete operations that all write handlers
     * persist through.
     */
    @Autowired
    private TrackerItemManager trackerItemManager;

    /**
     * Executes cbQL query strings for both search endpoints.
     */
    @Autowired
    private CbQLManager cbqlManager;

    /**
     * Builds or modifies DTOs from request models; response conversion instead goes through the
     * converter store.
     */
    @Autowired
    private TrackerItemConverter trackerItemConverter;

    /**
     * Looks up a field of a tracker by id; used to validate custom field ids and the table field
     * id.
     */
    @Autowired
    private TrackerItemFieldConverter trackerItemFieldConverter;

    /**
     * Copies field and table values from request models onto an item, subject to an AccessChecker.
     */
    @Autowired
    private TrackerItemFieldValueResolver trackerItemFieldValueResolver;

    /**
     * Wraps the ordinal recomputation that follows a create with a parent.
     */
    @Autowired
    private TransactionSupport transactionSupport;

    /**
     * Runs a cbQL query and returns one page of matching items. The API page is 1-based and the
     * manager's is 0-based, so page=1, pageSize=25 becomes PagingParams(25, 0). Query errors come
     * back inside the result, not as exceptions, and are turned into a 400.
     */
    @Operation(summary = "Get tracker items by cbQL query string", //
            description = "API can be called with a complex cbQL string to find tracker items", //
            tags = "Tracker item", //
            externalDocs = @ExternalDocumentation(description = "Documentation of cbQL", url = "https://docs.example/wiki/871101"))
    @ApiResponses(value = { //
            @ApiResponse(responseCode = "200", description = "List tracker items by cbQL"), //
            @ApiResponse(responseCode = "400", description = "Request cannot be processed"), //
            @ApiResponse(responseCode = "403", description = "Authentication is required") })
    @RequestMapping(value = "/v2/item", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public TrackerItemSearchResultModel findTrackerItems(@Parameter(hidden = true) HttpServletRequest request, //
            @RequestParam(value = "page", defaultValue = "1") Integer page, //
            @RequestParam(value = "pageSize", required = false, defaultValue = "25") Integer pageSize, //
            @Parameter(example = "priority='Normal'") @RequestParam(value = "queryString", required = true) String queryString) //
            throws ResourceForbiddenException, BadRequestException, ResourceUnauthorizedException {
        // The permission check also returns the user that scopes the query and the conversion.
        UserDto user = checkUserHasPermission("/item");

        // The page size is clamped before paging, so pageSize=1000 is run as 25 per page.
        QueriesResult result = cbqlManager.runQuery(request, user, queryString, new CbQLManager.PagingParams(getValidPageSize(pageSize), page - 1));
        // Any non-blank error message aborts with 400 before the item list is touched.
        if (StringUtils.isNotBlank(result.getErrorMessage())) {
            throw new BadRequestException(result.getErrorMessage(), "/item");
        }

        PaginatedDtoList<TrackerItemDto> trackerItems = result.getTrackerItems();

        // The total is the full match count across all pages, while items holds only this page.
        // Page and page size are read back from the paginated list, not the request, so they
        // report what was actually applied.
        TrackerItemSearchResultModel searchResult = new TrackerItemSearchResultModel();
        searchResult.setItems(converterStore.getTrackerItemConverter().convert(user, trackerItems.getList()));
        searchResult.setTotal(trackerItems.getFullListSize());
        searchResult.setPage(trackerItems.getPageNumber());
        searchResult.setPageSize(trackerItems.getObjectsPerPage());

        return searchResult;
    }

    @Operation(summary = "Get tracker items by cbQL query string", //
            description = "API can be called with a complex cbQL string to find tracker items", //
            tags = "Tracker item", //
            externalDocs = @ExternalDocumentation(description = "Documentation of cbQL", url = "https://docs.example/wiki/871101"))
    @ApiResponses(value = { //
            @ApiResponse(responseCode = "200", description = "List tracker items by cbQL"), //
            @ApiResponse(responseCode = "400", description = "Request cannot be processed"), //
            @ApiResponse(responseCode = "403", description = "Authentication is required") })
    @RequestMapping(value = "/v2/item", method = RequestMethod.POST, consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public TrackerItemSearchResultModel findTrackerItems(@Parameter(hidden = true) HttpServletRequest request, //
            @Valid @RequestBody TrackerItemSearchRequestModel trackerItemSearchRequestModel, //
            BindingResult bindingResult) throws ResourceForbiddenException, BadRequestException, ResourceUnauthorizedException {
        // Only field errors are inspected, and the first one throws a ValidationException out of
        // the lambda, so just its message surfaces.
        bindingResult.getFieldErrors().forEach(fieldError -> {
            throw new ValidationException(fieldError.getDefaultMessage());
        });

        // Delegates to the GET handler, so the permission check, page size clamp and error mapping
        // are shared.
        return findTrackerItems(request, trackerItemSearchRequestModel.getPage(), //
                trackerItemSearchRequestModel.getPageSize(), //
                trackerItemSearchRequestModel.getQueryString());
    }

    /**
     * Fetches one item by id for the current user; a missing item becomes 404 through
     * findTrackerItem.
     */
    @Operation(summary = "Get basic tracker item", //
            description = "API can be used for fetching basic information of a tracker item", //
            tags = "Tracker item")
    @ApiResponses(value = { //
            @ApiResponse(responseCode = "200", description = "Basic tracker item by id"), //
            @ApiResponse(responseCode = "403", description = "Authentication is required"), //
            @ApiResponse(responseCode = "404", description = "Tracker not found") })
    @RequestMapping(value = "/v2/item/{itemId}", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public TrackerItemModel getTrackerItem(@Parameter @PathVariable("itemId") Integer itemId) //
            throws ResourceNotFoundException, ResourceForbiddenException, ResourceUnauthorizedException {
        // Builds a resource path such as "/item/42" for the permission check.
        UserDto user = checkUserHasPermission(format("/item/{}", itemId));

        TrackerItemDto trackerItem = findTrackerItem(user, itemId);
        // Conversion uses the user's field handler, so the response is shaped by what this user
        // may see.
        return converterStore.getTrackerItemConverter().convert(user, trackerItem, TrackerItemFieldHandler.getInstance(user));
    }

    /**
     * Deletes an item and returns how it looked just before deletion.
     */
    @Operation(summary = "Delete tracker item", //
            tags = "Tracker item")
    @ApiResponses(value = { //
            @ApiResponse(responseCode = "200", description = "Basic tracker item by id"), //
            @ApiResponse(responseCode = "403", description = "Authentication is required"), //
            @ApiResponse(responseCode = "404", description = "Tracker not found"), //
            @ApiResponse(responseCode = "500", description = "Unexpected error") })
    @RequestMapping(value = "/v2/item/{itemId}", method = RequestMethod.DELETE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public TrackerItemModel deleteTrackerItem(@PathVariable("itemId") Integer itemId) //
            throws ResourceNotFoundException, ResourceForbiddenException, ResourceUnauthorizedException, InternalServerErrorException {
        UserDto user = checkUserHasPermission(format("/item/{}", itemId));

        // The item is loaded and cloned before the delete, and that clone is what the response
        // converts, because the item is gone afterwards.
        TrackerItemDto trackerItem = findTrackerItem(user, itemId).clone();

        try {
            trackerItemManager.delete(user, itemId, null);
            return converterStore.getTrackerItemConverter().convert(user, trackerItem, TrackerItemFieldHandler.getInstance(user));
        } catch (IllegalArgumentException | AccessRightsException | ChangeVetoedException e) {
            throw new ResourceForbiddenException(e.getMessage(), "/item/{}", itemId);
        } catch (TimeoutException e) {
            throw new InternalServerErrorException(e.getMessage(), "/item/{}", itemId);
        }
    }

    /**
     * Creates a top-level item in a tracker. Order: tracker lookup (404), custom field id check
     * (404), DTO build, create, then a reload for the response.
     */
    @Operation(summary = "Create a tracker item", tags = "Tracker item", description = "ext:createTrackerItem.wiki")
    @ApiResponses(value = { //
            @ApiResponse(responseCode = "200", description = "Basic tracker item by id"), //
            @ApiResponse(responseCode = "400", description = "Request cannot be processed"), //
            @ApiResponse(responseCode = "403", description = "Authentication is required"), //
            @ApiResponse(responseCode = "404", description = "Tracker / Field not found"), //
            @ApiResponse(responseCode = "500", description = "Unexpected error") })
    @RequestMapping(value = "/v2/tracker/{trackerId}/item", method = RequestMethod.POST, consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public TrackerItemModel createTrackerItem(@PathVariable("trackerId") Integer trackerId, //
            @RequestBody CreateTrackerItemModel createTrackerItemModel) //
            throws ResourceNotFoundException, ResourceForbiddenException, ResourceUnauthorizedException, BadRequestException,
            InternalServerErrorException {
        UserDto user = checkUserHasPermission("/item");

        // The tracker must exist for this user before any field validation runs.
        TrackerDto tracker = trackerDao.findById(user, trackerId);
        if (tracker == null) {
            throw new ResourceNotFoundException("Tracker is not found", "/tracker/{}/item", trackerId);
        }

        // Unknown custom field ids are rejected with 404 before a DTO is built.
        validateCustomFields(user, tracker, createTrackerItemModel);

        AccessChecker accessChecker = getAccessChecker(user, tracker);
        // A null parent makes the new item top-level.
        TrackerItemDto trackerItem = trackerItemConverter.initializeTrackerItem(user, null, tracker, accessChecker, createTrackerItemModel);

        try {
            trackerItemManager.create(user, trackerItem, null);
            // The id set by create is used to reload the item, so the response shows stored values
            // rather than the request's.
            return converterStore.getTrackerItemConverter().convert(user, findTrackerItem(user, trackerItem.getId()), TrackerItemFieldHandler.getInstance(user));
        } catch (IllegalArgumentException e) {
            throw new BadRequestException(e.getMessage(), "/");
        } catch (AccessRightsException | ChangeVetoedException e) {
            throw new ResourceForbiddenException(e.getMessage(), "/");
        } catch (TimeoutException e) {
            throw new InternalServerErrorException(e.getMessage(), "/");
        }
    }

    /**
     * Creates an item under a parent and can place it before or after a sibling given by
     * referenceItemId. Parent, reference and field checks all happen before the create. Ordering
     * is a separate, best-effort transaction afterwards.
     */
    @Operation(summary = "Create a tracker item with parent", tags = "Tracker item", description = "ext:createTrackerItemWithParent.wiki")
    @ApiResponses(value = { //
            @ApiResponse(responseCode = "200", description = "Basic tracker item by id"), //
            @ApiResponse(responseCode = "400", description = "Request cannot be processed"), //
            @ApiResponse(responseCode = "403", description = "Authentication is required"), //
            @ApiResponse(responseCode = "404", description = "Tracker / Field not found"), //
            @ApiResponse(responseCode = "500", description = "Unexpected error") })
    @RequestMapping(value = "/v2/tracker/{trackerId}/item/{parentItemId}", method = RequestMethod.POST, consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public TrackerItemModel createTrackerItem(@PathVariable("trackerId") Integer trackerId, //
            @PathVariable("parentItemId") Integer parentItemId, //
            @RequestParam(value = "referenceItemId", required = false) Integer referenceItemId, //
            @RequestParam(value = "position", required = false) TrackerItemInsertPosition position, //
            @RequestBody CreateTrackerItemModel createTrackerItemModel) //
            throws ResourceNotFoundException, ResourceForbiddenException, ResourceUnauthorizedException, BadRequestException,
            InternalServerErrorException {
        UserDto user = checkUserHasPermission("/item");

        TrackerDto tracker = trackerDao.findById(user, trackerId);
        if (tracker == null) {
            throw new ResourceNotFoundException("Tracker is not found", "/tracker/{}/item", trackerId);
        }

        // findTrackerItem already throws 404 for a missing parent.
        TrackerItemDto parentTrackerItem = findTrackerItem(user, parentItemId);
        if (parentTrackerItem == null) {
            throw new ResourceNotFoundException("Tracker item is not found", "/tracker/{}/item/{}", trackerId, parentItemId);
        }

        // Returns null when no referenceItemId is given; it throws 404 when an id is given but not
        // found.
        TrackerItemDto referenceItem = getReferenceItem(trackerId, parentItemId, referenceItemId);
        if (referenceItem != null) {
            // The reference must be a direct child of the parent. For example, parent 10 with a
            // reference item whose parent is 12 gives 400.
            if (!parentTrackerItem.equals(referenceItem.getParent())) {
                throw new BadRequestException("Reference tracker item must be the child of the given tracker item",
                    "/tracker/{}/item/{}?referenceItemId={}", trackerId, parentItemId, referenceItemId);
            }
        }

        // Field ids are validated only after the parent and reference checks, so those errors take
        // precedence.
        validateCustomFields(user, tracker, createTrackerItemModel);

        // Same checker as getAccessChecker(user, tracker), built inline.
        AccessChecker accessChecker = new AccessChecker(user, tracker, TrackerItemFieldHandler.getInstance(user));
        TrackerItemDto trackerItem = trackerItemConverter.initializeTrackerItem(user, parentTrackerItem, tracker, accessChecker, createTrackerItemModel);
        // Unlike the top-level create, every exception other than access and veto errors maps to
        // 500, including IllegalArgumentException.
        try {
            trackerItemManager.create(user, trackerItem, null);
        } catch (AccessRightsException | ChangeVetoedException e) {
            throw new ResourceForbiddenException(e.getMessage(), "/");
        } catch (Exception e) {
            throw new InternalServerErrorException(e.getMessage(), "/");
        }

        // Runs after the item is already created. Any exception in here is caught and only logged,
        // so a failed reordering still returns the created item in the order create gave it.
        try {
            transactionSupport.doInTransaction(transaction -> {
                if (referenceItem != null) {
                    // The ordinal is null when the DAO returns no entry for the new item's id. The
                    // thrown error then ends up in the log below, not in the response.
                    Integer ordinal = updateOrdinalOfChilren(position, tracker, trackerItem, referenceItem);
                    if (ordinal == null) {
                        throw new InternalServerErrorException("Ordinal cannot be null", "/tracker/{}/item/{}?referenceItemId={}", trackerId, parentItemId,
                            referenceItemId);
                    }

                    trackerItem.setOrdinal(ordinal);
                    trackerItemDao.updateOrdinal(trackerItem);
                }
                // The transaction callback produces no result.
                return null;
            });
        } catch (Exception e) {
            logger.error("Ordinal of tracker item cannot be updated");
        }

        // Reloaded so the response includes the ordinal and any values set on save.
        TrackerItemDto reloadedItem = findTrackerItem(user, trackerItem.getId());
        return converterStore.getTrackerItemConverter().convert(user, reloadedItem, TrackerItemFieldHandler.getInstance(user));
    }

    /**
     * Applies an UpdateTrackerItemModel to an existing item and saves it. Changes go onto a clone
     * of the loaded item, and the response reloads the item by id instead of converting the edited
     * clone.
     */
    @Operation(summary = "Update tracker item", tags = "Tracker item", description = "ext:updateTrackerItem.wiki")
    @ApiResponses(value = { //
            @ApiResponse(responseCode = "200", description = "Basic tracker item by id"), //
            @ApiResponse(responseCode = "400", description = "Request cannot be processed"), //
            @ApiResponse(responseCode = "403", description = "Authentication is required"), //
            @ApiResponse(responseCode = "404", description = "Tracker / Field not found"), //
            @ApiResponse(responseCode = "500", description = "Unexpected error") })
    @RequestMapping(value = "/v2/item/{itemId}", method = RequestMethod.PUT, consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public TrackerItemModel updateTrackerItem(@PathVariable("itemId") Integer itemId, //
            @RequestBody UpdateTrackerItemModel updateTrackerItemModel) //
            throws ResourceNotFoundException, ResourceForbiddenException, ResourceUnauthorizedException, BadRequestException,
            InternalServerErrorException {
        UserDto user = checkUserHasPermission(format("/item/{}", itemId));

        TrackerItemDto trackerItem = findTrackerItem(user, itemId).clone();
        TrackerDto tracker = trackerItem.getTracker();

        try {
            // The checker is built from the item, not the tracker, so item-level access rules
            // apply to the edit.
            AccessChecker accessChecker = getAccessChecker(user, trackerItem);
            // All model changes are applied before the single update call, so validation and veto
            // happen once for the whole change.
            trackerItemConverter.updateTrackerItem(user, tracker, trackerItem, accessChecker, updateTrackerItemModel);
            trackerItemManager.update(user, trackerItem, null);

            return converterStore.getTrackerItemConverter().convert(user, findTrackerItem(user, itemId), TrackerItemFieldHandler.getInstance(user));
        } catch (IllegalArgumentException e) {
            throw new BadRequestException(e.getMessage(), "/");
        } catch (AccessRightsException | ChangeVetoedException e) {
            throw new ResourceForbiddenException(e.getMessage(), "/");
        } catch (TimeoutException e) {
            throw new InternalServerErrorException(e.getMessage(), "/");
        }
    }

    /**
     * Sets plain field values and table values from one request. Both resolver calls change the
     * same clone before one update.
     */
    @Operation(summary = "Update field of tracker item", tags = "Tracker item", description = "ext:updateTrackerItemField.wiki")
    @ApiResponses(value = { //
            @ApiResponse(responseCode = "200", description = "Basic tracker item by id"), //
            @ApiResponse(responseCode = "400", description = "Request cannot be processed"), //
            @ApiResponse(responseCode = "403", description = "Authentication is required"), //
            @ApiResponse(responseCode = "404", description = "Tracker / Field not found"), //
            @ApiResponse(responseCode = "500", description = "Unexpected error") })
    @RequestMapping(value = "/v2/item/{itemId}/field", method = RequestMethod.PUT, consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public TrackerItemModel updateCustomFieldTrackerItem(@PathVariable("itemId") Integer itemId, //
            @RequestBody UpdateTrackerItemFieldModel fieldValues) //
            throws ResourceNotFoundException, ResourceForbiddenException, ResourceUnauthorizedException, BadRequestException,
            InternalServerErrorException {
        UserDto user = checkUserHasPermission(format("/item/{}", itemId));

        TrackerItemDto trackerItem = findTrackerItem(user, itemId).clone();

        try {
            AccessChecker accessChecker = new AccessChecker(user, trackerItem, TrackerItemFieldHandler.getInstance(user));
            // Plain field values are applied first, then table values; both go through the same
            // checker.
            trackerItemFieldValueResolver.setFieldValuesOf(user, trackerItem, accessChecker, fieldValues.getFieldValues());
            trackerItemFieldValueResolver.setTableFieldValuesOf(user, trackerItem, accessChecker, fieldValues.getTableValues());
            trackerItemManager.update(user, trackerItem, null);

            return converterStore.getTrackerItemConverter().convert(user, findTrackerItem(user, itemId), TrackerItemFieldHandler.getInstance(user));
        } catch (IllegalArgumentException e) {
            throw new BadRequestException(e.getMessage(), "/");
        } catch (AccessRightsException | ChangeVetoedException e) {
            throw new ResourceForbiddenException(e.getMessage(), "/");
        } catch (TimeoutException e) {
            throw new InternalServerErrorException(e.getMessage(), "/");
        }
    }

    /**
     * Replaces the rows of one table field of an item. The table field id must belong to the
     * item's tracker, or the handler answers 404 before any change is applied.
     */
    @Operation(summary = "Update table field of tracker item", tags = "Tracker item")
    @ApiResponses(value = { //
            @ApiResponse(responseCode = "200", description = "Basic tracker item by id"), //
            @ApiResponse(responseCode = "400", description = "Request cannot be processed"), //
            @ApiResponse(responseCode = "403", description = "Authentication is required"), //
            @ApiResponse(responseCode = "404", description = "Tracker / Field not found"), //
            @ApiResponse(responseCode = "500", description = "Unexpected error") })
    @RequestMapping(value = "/v2/item/{itemId}/field/table/{tableFieldId}", method = RequestMethod.PUT, consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public TrackerItemModel updateTableFieldTrackerItem(@PathVariable("itemId") Integer itemId, //
            @PathVariable("tableFieldId") Integer tableFieldId, //
            @RequestBody UpdateTrackerItemTableFieldModel fieldValues) //
            throws ResourceNotFoundException, ResourceForbiddenException, ResourceUnauthorizedException, BadRequestException,
            InternalServerErrorException {
        UserDto user = checkUserHasPermission(format("/item/{}", itemId));

        TrackerItemDto trackerItem = findTrackerItem(user, itemId).clone();

        // The lookup is scoped to the item's tracker, so a field id from another tracker is not
        // found.
        Optional<TrackerLayoutLabelDto> tableFieldOptional = trackerItemFieldConverter.getField(user, trackerItem.getTracker(), tableFieldId);
        if (!tableFieldOptional.isPresent()) {
            throw new ResourceNotFoundException("Table field of tracker item is not found", "/item/{itemId}/field/table/{tableFieldId}",
                itemId, tableFieldId);
        }

        try {
            AccessChecker accessChecker = new AccessChecker(user, trackerItem, TrackerItemFieldHandler.getInstance(user));
            // The rows are applied only to the given table field id.
            trackerItemFieldValueResolver.setFieldValuesOf(user, trackerItem, accessChecker, tableFieldId, fieldValues.getRows());
            trackerItemManager.update(user, trackerItem, null);

            // Reloaded through the manager directly, not through findTrackerItem.
            TrackerItemDto updatedItem = trackerItemManager.findById(user, itemId);
            return converterStore.getTrackerItemConverter().convert(user, updatedItem, TrackerItemFieldHandler.getInstance(user));
        } catch (IllegalArgumentException e) {
            throw new BadRequestException(e.getMessage(), format("/item/{itemId}/field/table/{tableFieldId}", itemId, tableFieldId));
        } catch (AccessRightsException | ChangeVetoedException e) {
            throw new ResourceForbiddenException(e.getMessage(), format("/item/{itemId}/field/table/{tableFieldId}", itemId, tableFieldId));
        } catch (TimeoutException e) {
            throw new InternalServerErrorException(e.getMessage(), format("/item/{itemId}/field/table/{tableFieldId}", itemId, tableFieldId));
        }
    }

    /**
     * Tracker-scoped checker, used when an item is created and does not exist yet.
     */
    private AccessChecker getAccessChecker(UserDto user, TrackerDto tracker) {
        return new AccessChecker(user, tracker, TrackerItemFieldHandler.getInstance(user));
    }

    /**
     * Item-scoped checker, used when an existing item is edited.
     */
    private AccessChecker getAccessChecker(UserDto user, TrackerItemDto trackerItem) {
        return new AccessChecker(user, trackerItem, TrackerItemFieldHandler.getInstance(user));
    }

    /**
     * Resolves the optional sibling used for positioning. A null id means no positioning and
     * returns null; an unknown id gives 404. The lookup goes through the DAO and takes no user.
     */
    private TrackerItemDto getReferenceItem(Integer trackerId, Integer parentItemId, Integer referenceItemId) throws ResourceNotFoundException {
        if (referenceItemId == null) {
            return null;
        }

        TrackerItemDto referenceItem = trackerItemDao.findById(referenceItemId);
        if (referenceItem == null) {
            throw new ResourceNotFoundException("Reference tracker item is not found", "/tracker/{}/item/{}?referenceItemId={}", trackerId,
                parentItemId, referenceItemId);
        }

        return referenceItem;
    }

    /**
     * Only checks that each custom field id exists in the tracker; the values are left to the
     * converter. A null or empty list passes. The first unknown id stops the loop with a 404
     * naming that id.
     */
    private void validateCustomFields(UserDto user, TrackerDto tracker, CreateTrackerItemModel createTrackerItemModel) throws ResourceNotFoundException {
        if (CollectionUtils.isEmpty(createTrackerItemModel.getCustomFieldValues())) {
            return;
        }

        for (AbstractFieldValueModel fieldValue : createTrackerItemModel.getCustomFieldValues()) {
            trackerItemFieldConverter.getField(user, tracker, fieldValue.getFieldId())
                    .orElseThrow(() -> new ResourceNotFoundException(format("Field({}) is not found by id", fieldValue.getFieldId()), "/"));
        }
    }

    /**
     * Shared user-aware lookup that turns a null result into 404, so callers can use the result
     * without a null check.
     */
    private TrackerItemDto findTrackerItem(UserDto user, Integer itemId) throws ResourceNotFoundException {
        TrackerItemDto trackerItem = trackerItemManager.findById(user, itemId);
        if (trackerItem == null) {
            throw new ResourceNotFoundException("Tracker item is not found", "/item/{}", itemId);
        }

        return trackerItem;
    }

    // Page sizes above 500 fall back to the default of 25
    private int getValidPageSize(Integer pageSize) {
        // A value of exactly 500 is kept; 501 becomes 25.
        return pageSize > 500 ? 25 : pageSize;
    }

    /**
     * Asks the DAO for ordinals that place a one-item list next to the reference item. It returns
     * the new item's ordinal, or null when the map has no entry for its id.
     */
    private Integer updateOrdinalOfChilren(TrackerItemInsertPosition position, TrackerDto tracker, TrackerItemDto trackerItem,
            TrackerItemDto referenceItem) {
        Map<Integer, Integer> ordinals = trackerItemDao.getOrdinals(tracker, referenceItem, resolvePosition(position),
                Collections.singletonList(trackerItem));

        return ordinals.get(trackerItem.getId());
    }

    /**
     * Only BEFORE maps to Position.Before; AFTER and an omitted (null) position both give
     * Position.After.
     */
    private Position resolvePosition(TrackerItemInsertPosition position) {
        if (position == TrackerItemInsertPosition.BEFORE) {
            return Position.Before;
        }

        return Position.After;
    }

}
