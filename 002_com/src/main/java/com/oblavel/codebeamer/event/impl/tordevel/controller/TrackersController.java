/*
 * Serves tracker lists and tracker configurations for a project as JSON, built from tracker
 * managers, DAOs and the v2 working set controller. Both endpoints pass each tracker reference
 * through processTracker, which loads the tracker with the request's user and attaches an item
 * count. Both log and skip any tracker that throws, so one bad tracker does not fail the response.
 * The configuration endpoint tries the configuration manager first; if that throws, it rebuilds a
 * partial configuration from basic information and a legacy layout model assembled by
 * getLegacyModel, extractDefaultsPerStatusAndField and extractField.
 */
package com.oblavel.codebeamer.event.impl.tordevel.controller;

import com.oblavel.codebeamer.controller.rest.v2.WorkingSetRestController;
import com.oblavel.codebeamer.controller.rest.v2.exception.BadRequestException;
import com.oblavel.codebeamer.controller.rest.v2.exception.InternalServerErrorException;
import com.oblavel.codebeamer.controller.rest.v2.exception.ResourceForbiddenException;
import com.oblavel.codebeamer.controller.rest.v2.exception.ResourceNotFoundException;
import com.oblavel.codebeamer.controller.rest.v2.exception.ResourceUnauthorizedException;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.TrackerReferenceModel;
import com.oblavel.codebeamer.controller.rest.v2.model.tracker.TrackerBasicInformationModel;
import com.oblavel.codebeamer.controller.rest.v2.model.tracker.TrackerConfigurationModel;
import com.oblavel.codebeamer.controller.rest.v2.model.tracker.TrackerFieldModel;
import com.oblavel.codebeamer.controller.rest.v2.model.workingset.WorkingSetMinimalModel;
import com.oblavel.codebeamer.controller.rest.v2.model.workingset.WorkingSetTrackerModel;
import com.oblavel.codebeamer.event.impl.tordevel.compatiblity.CodebeamerBackwardsCompatibilityService;
import com.oblavel.codebeamer.event.impl.tordevel.model.TordevelTrackerReferenceModel;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.tracker.configuration.TrackerConfigurationManager;
import com.oblavel.codebeamer.manager.tracker.configuration.TrackerConfigurationManager.LegacyTrackerLayoutModel;
import com.oblavel.codebeamer.manager.tracker.configuration.converter.impl.LegacyTrackerModelConverterSupport;
import com.oblavel.codebeamer.persistence.dao.TrackerFieldDao;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerLayoutDaoImpl;
import com.oblavel.codebeamer.persistence.dto.BasicLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;

import io.swagger.v3.oas.annotations.Parameter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Validated
@RequestMapping("/v3")
public class TrackersController {

    private static final Logger log = LogManager.getLogger(TrackersController.class);

    @Autowired
    private TrackerItemManager trackerItemManager;

    @Autowired
    private TrackerConfigurationManager trackerConfigurationManager;

    @Autowired
    private TrackerManager trackerManager;

    @Autowired
    private WorkingSetRestController workingSetRestController;

    @Autowired
    private CodebeamerBackwardsCompatibilityService backwardsCompatibilityService;

    @Autowired
    private LegacyTrackerModelConverterSupport legacyTrackerModelConverterSupport;

    @Autowired
    private TrackerLayoutDaoImpl trackerLayoutDao;

    @Autowired
    private TrackerFieldDao trackerFieldDao;

    /**
     * Returns the project's trackers, followed, when includeWorkingSets is true, by the trackers
     * of each of the project's working sets.
     */
    @RequestMapping(value = "tordevel/projects/{projectId}/trackers", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public List<TordevelTrackerReferenceModel> getTrackers(@Parameter(hidden = true) HttpServletRequest request,
                                    @Parameter(description = "Project id to get trackers") @PathVariable("projectId") Integer projectId,
                                    @Parameter(description = "Indicates if working sets should be included") @RequestParam(value = "includeWorkingSets", required = true) Boolean includeWorkingSets)
            throws ResourceUnauthorizedException, ResourceForbiddenException, ResourceNotFoundException {

        // Failures while listing trackers propagate out of the method; only the per-tracker
        // processing below is guarded.
        List<TrackerReferenceModel> initialData = backwardsCompatibilityService.fetchTrackers(projectId);
        // The cast assumes the authenticated principal is a UserDto; a principal of any other type
        // throws ClassCastException here, before any tracker is read.
        UserDto user = (UserDto) request.getUserPrincipal();

        ArrayList<TordevelTrackerReferenceModel> items = new ArrayList<>();
        for (TrackerReferenceModel tracker : initialData) {
            // Elapsed time is logged in the finally block, so it is recorded for skipped trackers
            // as well as successful ones.
            long startTime = System.currentTimeMillis();
            try {
                items.add(processTracker(tracker, user));
            } catch (Exception e) {
                log.warn("Tracker {} could not be processed, skipping it", tracker.getId(), e);
            } finally {
                log.debug("Processing tracker {} took {} ms", tracker.getId(), System.currentTimeMillis() - startTime);
            }
        }

        // Nested try blocks contain each failure at the narrowest level: a bad tracker skips only
        // that tracker, a failing tracker listing skips only that working set, and a failing
        // working-set listing skips all working sets while keeping the project trackers already
        // collected.
        if (includeWorkingSets) {
            try {
                List<WorkingSetMinimalModel> workingSets = workingSetRestController.listWorkingSetsOfProject(projectId, false);
                for (WorkingSetMinimalModel set : workingSets) {
                    try {
                        List<WorkingSetTrackerModel> trackers = workingSetRestController.getWorkingSetTrackers(set.getId(), false);
                        for (WorkingSetTrackerModel tracker : trackers) {
                            long startTime = System.currentTimeMillis();
                            try {
                                TordevelTrackerReferenceModel processedTracker = processTracker(tracker, user);
                                // A working-set tracker is kept only when its built model reports
                                // a working set; others are dropped without a log line. The list
                                // is not de-duplicated against the project trackers added above.
                                if (processedTracker.getWorkingSet() != null) {
                                    items.add(processedTracker);
                                }
                            } catch (Exception e) {
                                log.warn("Tracker {} in working set {} could not be processed, skipping it", tracker.getId(), set.getId(), e);
                            } finally {
                                log.debug("Processing tracker {} in working set {} took {} ms", tracker.getId(), set.getId(), System.currentTimeMillis() - startTime);
                            }
                        }
                    } catch (Exception e) {
                        log.warn("Working set {} trackers could not be retrieved, skipping it", set.getId(), e);
                    }
                }
            } catch (Exception e) {
                log.warn("Working sets for project {} could not be retrieved, skipping them", projectId, e);
            }
        }
        return items;
    }


    /**
     * Returns trackers for a comma-separated id list, each with a full configuration, a partial
     * one, or none, depending on which retrieval succeeds.
     */
    @GetMapping(value = "tordevel/trackers/configuration", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public List<TordevelTrackerReferenceModel> getTrackersConfiguration(@RequestParam("trackerIds") String trackerIds, @Parameter(hidden = true) HttpServletRequest request)
            throws ResourceUnauthorizedException, ResourceForbiddenException, ResourceNotFoundException, InternalServerErrorException, BadRequestException {

        // Null or blank input is rejected before parsing with IllegalArgumentException rather than
        // one of the declared REST exceptions.
        if (trackerIds == null || trackerIds.trim().isEmpty()) {
            throw new IllegalArgumentException("The 'trackerIds' parameter cannot be empty.");
        }
        // For " 5, ,7 " the split yields " 5", " " and "7 "; trimming gives 5, an empty part that
        // is skipped, and 7, so two references are built. A single non-numeric part such as "x"
        // aborts the whole request.
        String[] rawParts = trackerIds.split(",");
        List<TrackerReferenceModel> validTrackerIds = new ArrayList<>();
        for (String part : rawParts) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) {
                try {
                    validTrackerIds.add(new TrackerReferenceModel(Integer.parseInt(trimmed)));
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Invalid tracker id format: '" + trimmed + "'");
                }
            }
        }

        // Reached when the input holds only separators and spaces, such as ",,".
        if (validTrackerIds.isEmpty()) {
            throw new IllegalArgumentException("No valid tracker ids provided.");
        }

        ArrayList<TordevelTrackerReferenceModel> items = new ArrayList<>();
        UserDto user = (UserDto) request.getUserPrincipal();
        // Ids are processed in the order given, and a repeated id is processed and returned again.
        for (TrackerReferenceModel tracker : validTrackerIds) {
            long startTime = System.currentTimeMillis();
            try {
                // If processTracker throws, for instance because the tracker lookup fails, the
                // outer catch skips this id and no configuration is attempted.
                TordevelTrackerReferenceModel referenceModel = processTracker(tracker, user);
                try {
                    // Any exception from the configuration manager falls through to the partial
                    // rebuild below instead of dropping the tracker.
                    referenceModel.setConfiguration(trackerConfigurationManager.getTrackerConfiguration(request, user, tracker.getId()));
                } catch (Exception e) {
                    log.warn("Tracker {} configuration could not be retrieved, trying to retrieve it partially...", tracker.getId(), e);
                    try {
                        // The partial rebuild reloads the tracker and assembles only basic
                        // information and fields.
                        TrackerDto trackerDto = trackerManager.findById(user, tracker.getId());
                        TrackerBasicInformationModel basicInfo = legacyTrackerModelConverterSupport.convertBasicInfo(user, trackerDto);
                        // The description is filled in from the tracker manager, using the request
                        // locale, only when the converted basic information has none.
                        if (basicInfo.description() == null) {
                            basicInfo = new TrackerBasicInformationModel.Builder(basicInfo)
                                    .setDescription(trackerManager.getDescription(request.getLocale(), trackerDto))
                                    .build();
                        }
                        // getLegacyModel turns the tracker's basic layout into the legacy model
                        // that convertFields consumes.
                        TrackerConfigurationManager.LegacyTrackerLayoutModel legacyTrackerLayoutModel = getLegacyModel(trackerManager.getBasicLayout(tracker.getId()), trackerDto);
                        List<TrackerFieldModel> convertedFields = legacyTrackerModelConverterSupport.convertFields(user, legacyTrackerLayoutModel);

                        referenceModel.setConfiguration(new TrackerConfigurationModel.Builder()
                                .setBasicInformation(basicInfo)
                                .setFields(convertedFields)
                                .build());
                    } catch (Exception e1) {
                        // If the partial rebuild also fails, the tracker is still added below,
                        // just without a configuration set by this method.
                        log.warn("Tracker {} configuration could not be retrieved, continuing without it", tracker.getId(), e1);
                    }
                }
                items.add(referenceModel);
            } catch (Exception e) {
                log.warn("Tracker {} could not be processed, skipping it", tracker.getId(), e);
            } finally {
                log.debug("Processing configuration tracker {} took {} ms", tracker.getId(), System.currentTimeMillis() - startTime);
            }
        }

        return items;
    }


    /**
     * Builds the response model from the tracker loaded for the user plus the incoming reference.
     * A failure in findById propagates to the caller, which skips the tracker. A failure while
     * counting items is absorbed and recorded as an item count of -1, so the tracker is still
     * returned.
     */
    private TordevelTrackerReferenceModel processTracker(TrackerReferenceModel tracker, UserDto user) {
        TrackerDto trackerDto = trackerManager.findById(user, tracker.getId());
        TordevelTrackerReferenceModel tordevelTrackerReferenceModel = new TordevelTrackerReferenceModel(trackerDto, tracker);

        try {
            long startTime = System.currentTimeMillis();
            // The count is restricted to this single tracker id.
            int itemCount = trackerItemManager.getTrackerItemDao().countByCriteria(user, List.of(tracker.getId()), null, null);
            log.debug("Retrieving tracker items for tracker {} took {} ms", tracker.getId(), System.currentTimeMillis() - startTime);
            tordevelTrackerReferenceModel.setItemsCount(itemCount);
        } catch (Exception e) {
            log.warn("Tracker {} item count could not be retrieved, setting it to -1", tracker.getId(), e);
            tordevelTrackerReferenceModel.setItemsCount(-1);
        }

        return tordevelTrackerReferenceModel;
    }


    /**
     * Fills one new legacy model in a fixed order: global types, then per-status defaults and
     * permissions when the layout has any, then each field of the flat list through extractField.
     */
    private LegacyTrackerLayoutModel getLegacyModel(BasicLayoutDto layout, TrackerDto tracker) {
        LegacyTrackerLayoutModel legacyModel = new LegacyTrackerLayoutModel();

        legacyModel.globalTypesPerField().putAll(layout.getGlobalTypes());

        // MapUtils.isNotEmpty treats null as empty, so a layout without per-status defaults skips
        // the nested walk.
        if (MapUtils.isNotEmpty(layout.getDefaultsPerStatusAndField())) {
            extractDefaultsPerStatusAndField(layout, legacyModel);
        }

        for (TrackerLayoutLabelDto field : layout.getFlatFieldList()) {
            extractField(tracker, legacyModel, field);
        }

        return legacyModel;
    }

    /**
     * Adds one layout field to the legacy model together with its current choice options. When the
     * field depends on another field, it also adds the stored value combinations for that pair.
     */
    private void extractField(TrackerDto tracker, LegacyTrackerLayoutModel legacyModel, TrackerLayoutLabelDto field) {
        Integer accessCtrl = field.getAccessCtrl();
        // A null access control value is accepted. A value above 3 leaves the field out of fields,
        // choice options and value combinations; for example, 4 is skipped and 3 is kept.
        if (accessCtrl != null && accessCtrl > 3) {
            log.warn("On tracker {} field {} has invalid access control value {}, skipping it", tracker.getId(), field.getId(), accessCtrl);
            return;
        }

        // Choice options are read as of the current time.
        Map<Object, TrackerChoiceOptionDto> fieldChoiceOptions = trackerLayoutDao.getFieldChoiceOptionsAt(tracker, field.getId(), new Date());
        if (MapUtils.isNotEmpty(fieldChoiceOptions)) {
            // Options with a null offset are left out of the stored list; they appear only in the
            // warning, by id.
            List<TrackerChoiceOptionDto> skipped = fieldChoiceOptions.values().stream()
                    .filter(o -> o.getOffset() == null)
                    .toList();
            if (!skipped.isEmpty()) {
                log.warn("Tracker {} field {} skipped {} choice options due to null offset: {}",
                        tracker.getId(), field.getId(), skipped.size(), skipped.stream().map(IdentifiableDto::getId).toList());
            }
            // If every option has a null offset, an empty list is still stored for the field,
            // because the map itself was non-empty.
            legacyModel.choiceOptions().put(field, fieldChoiceOptions.values().stream().filter(o -> o.getOffset() != null).toList());
        }
        // The field is added even when it has no choice options.
        legacyModel.fields().add(field);

        // Nothing is queried when getDependsOn is null. Otherwise combinations for the pair
        // (dependsOn, field) are looked up and stored under the field id, but only if the result
        // is non-empty.
        Optional.ofNullable(field.getDependsOn())
                .map(dependsOn -> trackerFieldDao.getValueCombinations(tracker.getId(), List.of(dependsOn, field.getId())))
                .filter(CollectionUtils::isNotEmpty)
                .ifPresent(valueCombination -> legacyModel.valueCombinations().put(field.getId(), valueCombination));
    }


    /**
     * Walks the status-to-field-to-label map and splits it into two parts of the legacy model.
     * Labels with access permissions become permission entries, each a fresh label carrying only
     * field id, status id and permissions. Labels with a default value or filter go into a
     * field-to-status-to-label map. One entry can feed both parts.
     */
    private void extractDefaultsPerStatusAndField(BasicLayoutDto layout, LegacyTrackerLayoutModel legacyModel) {
        for (Map.Entry<Integer, Map<Integer, TrackerLayoutLabelDto>> statusEntry : layout.getDefaultsPerStatusAndField().entrySet()) {
            for (Map.Entry<Integer, TrackerLayoutLabelDto> fieldEntry : statusEntry.getValue().entrySet()) {
                // field access permissions
                if (CollectionUtils.isNotEmpty(fieldEntry.getValue().getAccessPermissions())) {
                    TrackerLayoutLabelDto result = new TrackerLayoutLabelDto();
                    result.setId(fieldEntry.getKey());
                    result.setStatusId(statusEntry.getKey());
                    result.setAccessPermissions(fieldEntry.getValue().getAccessPermissions());
                    legacyModel.fieldPerms().add(result);
                }
                // field default value and filter depending on status
                if (fieldEntry.getValue().getDefaultValue() != null || fieldEntry.getValue().getFilter() != null) {
                    // Example: a label for field 10 in status 2 with a default value ends up at
                    // statusSpecific[10][2]; a later status for field 10 adds to the same inner
                    // map, while a second label for the same status would replace the first.
                    Map<Integer, TrackerLayoutLabelDto> defaultValues = legacyModel.statusSpecific().computeIfAbsent(fieldEntry.getKey(), (key) -> new HashMap<>());
                    defaultValues.put(statusEntry.getKey(), fieldEntry.getValue());
                }
            }
        }
    }
}
