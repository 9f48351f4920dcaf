/*
 * Exposes read-only REST endpoints that list a tracker's fields, return one field, and return one
 * option of a choice field. Each endpoint checks the caller's permission for the request path,
 * loads the tracker for that user, and then resolves fields from the layout that
 * TrackerItemFieldHandler supplies for the user. Visibility is decided in one place,
 * getVisibleFields, which combines AccessChecker read access with an input-type rule and a
 * table-column test. Single-field lookups reuse it, so a field left out of the list is also
 * reported as not found. Fields become API models through a TrackerItemFieldDetailConverter
 * created per request.
 */
package com.oblavel.codebeamer.controller.rest.v2;

import com.oblavel.codebeamer.controller.rest.v2.converter.AccessChecker;
import com.oblavel.codebeamer.controller.rest.v2.converter.TrackerItemFieldConverter;
import com.oblavel.codebeamer.controller.rest.v2.converter.TrackerItemFieldDetailConverter;
import com.oblavel.codebeamer.controller.rest.v2.exception.ResourceForbiddenException;
import com.oblavel.codebeamer.controller.rest.v2.exception.ResourceNotFoundException;
import com.oblavel.codebeamer.controller.rest.v2.exception.ResourceUnauthorizedException;
import com.oblavel.codebeamer.controller.rest.v2.model.fields.AbstractFieldModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.ChoiceOptionReferenceModel;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.utils.MessageFormatterUtil;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Controller to work with tracker fields.
 */
@Controller
@OpenAPIDefinition
public class TrackerFieldRestController extends AbstractRestController {

    @Autowired
    private TrackerDao trackerDao;

    @Autowired
    protected TrackerLayoutDao trackerLayoutDao;

    @Autowired
    protected TrackerItemFieldConverter itemFieldConverter;

    /**
     * Returns every visible field converted to its detail model, ordered by id. A tracker with no
     * readable fields yields an empty list rather than an error.
     */
    @Operation(
            summary = "Get fields of tracker",
            tags = {"Tracker"})
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Field by id"),
            @ApiResponse(responseCode = "401", description = "Authentication is required"),
            @ApiResponse(responseCode = "403", description = "Authentication is required"),
            @ApiResponse(responseCode = "404", description = "Field not found"),
    })
    @RequestMapping(value = "/v2/tracker/{trackerId}/field", method = RequestMethod.GET, produces = {MediaType.APPLICATION_JSON_VALUE})
    @ResponseBody
    public List<AbstractFieldModel> getTrackerFields(@PathVariable(value = "trackerId") Integer trackerId) throws ResourceNotFoundException, ResourceForbiddenException, ResourceUnauthorizedException {
        // The user returned by the permission check is passed to every later lookup, so the
        // tracker, layout and access checks all run in that user's scope.
        UserDto user = checkUserHasPermission(MessageFormatterUtil.format("/tracker/{}/field", trackerId));
        TrackerDto tracker = findTracker(trackerId, user);
        // One converter is created per request and reused for each field in the stream below.
        TrackerItemFieldDetailConverter converter = new TrackerItemFieldDetailConverter(trackerLayoutDao, itemFieldConverter);
        // Sorting runs after conversion on the model id, so the response order does not depend on
        // the iteration order of the layout map.
        return getVisibleFields(user, tracker).stream().map(converter::convert)
                .sorted(Comparator.comparing(AbstractFieldModel::getId))
                .collect(Collectors.toList());
    }

    @Operation(
            summary = "Get field of tracker",
            tags = {"Tracker"})
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Field by id"),
            @ApiResponse(responseCode = "401", description = "Authentication is required"),
            @ApiResponse(responseCode = "403", description = "Authentication is required"),
            @ApiResponse(responseCode = "404", description = "Field not found"),
    })
    @RequestMapping(value = "/v2/tracker/{trackerId}/field/{fieldId}", method = RequestMethod.GET, produces = {MediaType.APPLICATION_JSON_VALUE})
    @ResponseBody
    public AbstractFieldModel getTrackerField(@PathVariable(value = "trackerId") Integer trackerId,
                                              @PathVariable(value = "fieldId") Integer fieldId) throws ResourceNotFoundException, ResourceForbiddenException, ResourceUnauthorizedException {
        UserDto user = checkUserHasPermission(MessageFormatterUtil.format("/tracker/{}/field/{}", trackerId, fieldId));
        TrackerDto tracker = findTracker(trackerId, user);
        // getField throws not-found for a field that is absent or not visible, and this happens
        // before the separate read-access check below can yield a 403.
        TrackerLayoutLabelDto field = getField(user, tracker, fieldId);
        // Uses the id-based hasReadAccess on a fresh checker, whereas the visibility filter calls
        // it with the field object.
        if(! getAccessChecker(user, tracker).hasReadAccess(fieldId)) {
            throw new ResourceForbiddenException("Field is not available", "/tracker/{}/field/{}", trackerId, fieldId);
        }
        return new TrackerItemFieldDetailConverter(trackerLayoutDao, itemFieldConverter).convert(field);
    }

    /**
     * Applies the same tracker, field and access checks as getTrackerField, then asks the
     * converter for the option by id. An empty result becomes a 404 whose path carries all three
     * ids.
     */
    @Operation(
            summary = "Get option of a choice field of tracker",
            tags = {"Tracker"})
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Option by id"),
            @ApiResponse(responseCode = "401", description = "Authentication is required"),
            @ApiResponse(responseCode = "403", description = "Authentication is required"),
            @ApiResponse(responseCode = "404", description = "Option not found"),
    })
    @RequestMapping(value = "/v2/tracker/{trackerId}/field/{fieldId}/option/{optionId}", method = RequestMethod.GET, produces = {MediaType.APPLICATION_JSON_VALUE})
    @ResponseBody
    public ChoiceOptionReferenceModel getChoiceOption(@PathVariable(value = "trackerId") Integer trackerId,
                                                      @PathVariable(value = "fieldId") Integer fieldId,
                                                      @PathVariable(value = "optionId") Integer optionId) throws ResourceNotFoundException, ResourceForbiddenException, ResourceUnauthorizedException {
        UserDto user = checkUserHasPermission(MessageFormatterUtil.format("/tracker/{}/field/{}/option/{}", trackerId, fieldId, optionId));
        TrackerDto tracker = findTracker(trackerId, user);
        TrackerLayoutLabelDto field = getField(user, tracker, fieldId);
        if(! getAccessChecker(user, tracker).hasReadAccess(fieldId)) {
            throw new ResourceForbiddenException("Field is not available", "/tracker/{}/field/{}/option/{}", trackerId, fieldId, optionId);
        }
        Optional<ChoiceOptionReferenceModel> optionOptinal = new TrackerItemFieldDetailConverter(trackerLayoutDao, itemFieldConverter).getOption(field, optionId);
        if(! optionOptinal.isPresent()) {
            throw new ResourceNotFoundException("Option is not found", "/tracker/{}/field/{}/option/{}", trackerId, fieldId, optionId);
        }
        return optionOptinal.get();
    }

    /**
     * Both failures throw the same not-found error, so the caller cannot tell a hidden field from
     * a missing one. The visibility test fetches the layout again through getFields, so the layout
     * is read twice per call.
     */
    private TrackerLayoutLabelDto getField(UserDto user, TrackerDto tracker, Integer fieldId) throws ResourceNotFoundException {
        TrackerLayoutDto layout = getTrackerLayoutDto(user, tracker);
        TrackerLayoutLabelDto field = layout.getField(fieldId);
        if(field == null) {
            throw new ResourceNotFoundException("Field is not found", "/tracker/{}/field/{}", tracker.getId(), fieldId);
        }
        if(!isVisibleField(user, tracker, fieldId)) {
            throw new ResourceNotFoundException("Field is not found", "/tracker/{}/field/{}", tracker.getId(), fieldId);
        }
        return field;
    }

    /**
     * Returns the values of the layout's map table in the map's own order. Callers that need a
     * stable order sort afterwards.
     */
    private Collection<TrackerLayoutLabelDto> getFields(UserDto user, TrackerDto tracker) {
        return getTrackerLayoutDto(user, tracker).getMapTable().values();
    }

    /**
     * The layout comes from the handler instance for this user and is looked up by tracker id.
     */
    private TrackerLayoutDto getTrackerLayoutDto(UserDto user, TrackerDto tracker) {
        return TrackerItemFieldHandler.getInstance(user).getTrackerLayout(tracker.getId());
    }

    /**
     * A null from the DAO for this user becomes a 404 with the path /tracker/{id}.
     */
    private TrackerDto findTracker(Integer trackerId, UserDto user) throws ResourceNotFoundException {
        TrackerDto tracker = trackerDao.findById(user, trackerId);
        if(tracker == null) {
            throw new ResourceNotFoundException("Tracker is not found", "/tracker/{}", trackerId);
        }
        return tracker;
    }

    /**
     * Creates a new checker on every call; this class does not cache it between calls.
     */
    private AccessChecker getAccessChecker(UserDto user, TrackerDto tracker) {
        return new AccessChecker(user, tracker, TrackerItemFieldHandler.getInstance(user));
    }

    /**
     * Builds the full visible list and scans it for a matching id, so each single-field request
     * costs as much as listing all fields.
     */
    private boolean isVisibleField(UserDto user, TrackerDto tracker, Integer fieldId) {
        return getVisibleFields(user, tracker).stream()
                .map(IdentifiableDto::getId)
                .filter(id -> id.equals(fieldId))
                .findFirst().isPresent();
    }

    /**
     * A field is visible only when all three filters pass. For example, a field of input type 7
     * with id 900 is dropped, while input type 7 with id 1000, or any other type with id 900, is
     * kept.
     */
    private List<TrackerLayoutLabelDto> getVisibleFields(UserDto user, TrackerDto tracker) {
        AccessChecker checker = getAccessChecker(user, tracker);
        // The filters run in order: read access first, then the input-type rule, then the
        // table-column test on the id. Without the last filter, table column ids would reach both
        // the list and the single-field lookups.
        return getFields(user, tracker).stream()
                .filter(checker::hasReadAccess)
                // skip fields of input type 7 with an id below 1000
                .filter(f -> f.getInputType() != 7 || f.getId() >= 1000)
                .filter(f -> !TrackerLayoutLabelDto.isTableColumn(f.getId()))
                .collect(Collectors.toList());
    }
}
