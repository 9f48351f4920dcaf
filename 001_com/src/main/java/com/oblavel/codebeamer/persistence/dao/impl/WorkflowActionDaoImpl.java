/*
 * Maps workflow actions, which are children of state transitions, between their DTO form and a
 * stored attribute map or JSON object, and keeps them in step with their parent transitions.
 * addAttributes and bind translate ordinal, condition, foreign-item reference, field updates,
 * parameters, executor, reference settings and tags in each direction, while createCacheEntry and
 * finishFieldUpdates resolve users and layout fields before actions are cached read-only.
 * setTransitionActions reconciles the actions a transition carries with the stored ones and
 * creates, updates and deletes through the artifact DAO. mergeWorkflowActions and addAction
 * overlay inherited actions, diff and actionsDiff reduce an override to its deviations, redirect
 * rewrites tracker references through a replacement mapping, and WorkflowActionChange replays one
 * action's changes onto overrides.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.support.ResponseViewHandler;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.workflow.WorkFlowActionReferenceSettings;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.EntityLabelDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerViewDao;
import com.oblavel.codebeamer.persistence.dao.WorkflowActionDao;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactStatusDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.FieldUpdateOp;
import com.oblavel.codebeamer.persistence.dto.ForeignTrackerItemFilterDto;
import com.oblavel.codebeamer.persistence.dto.LabelDto;
import com.oblavel.codebeamer.persistence.dto.LinkedLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyUserDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyWorkflowActionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserPermission;
import com.oblavel.codebeamer.persistence.dto.WorkflowActionDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowActionDto.AlternateKey;
import com.oblavel.codebeamer.persistence.dto.WorkflowActionHolder;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyNamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.NodeHierarchy;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.ReferenceReplacements;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.utils.RegexpUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.transaction.TransactionStatus;

/**
 * WorkflowActionDao implementation.
 *
 */
public class WorkflowActionDaoImpl extends AbstractReferableDaoImpl<WorkflowActionDto> implements WorkflowActionDao, ArtifactDao.Extension<WorkflowActionDto> {

    private static final Logger logger = Logger.getLogger(WorkflowActionDaoImpl.class);
    /**
     * Shared instance returned by getInstance; it is built eagerly with the protected constructor,
     * so its DAO fields stay null until the setters or autowiring fill them in.
     */
    private static final WorkflowActionDaoImpl instance = new WorkflowActionDaoImpl();

    /**
     * Sentinel executor with id 0. diff writes it into an override whose template has an executor
     * but the override has none, and addAction turns it back into an explicit null, so "no
     * executor" can be told apart from "inherit the executor".
     */
    public static final UserDto NULL_USER = new ReadOnlyUserDto(new UserDto(Integer.valueOf(0), null));
    /**
     * Sentinel condition with id -2. actionsDiff puts it on copies of inherited actions that a
     * transition no longer has, and addAction in merge mode drops the inherited action under that
     * key when it meets it.
     */
    public static final NamedDto NULL_ACTION = new ReadOnlyNamedDto(Integer.valueOf(-2), null);
    /**
     * Sentinel condition with id -1. diff sets it when the override has no condition but its
     * template has one, and addAction replaces it with null after merging so the inherited
     * condition is cleared rather than kept.
     */
    public static final NamedDto NULL_CONDITION = new ReadOnlyNamedDto(Integer.valueOf(-1), null);

    /**
     * Attribute keys shared by addAttributes, bind and needsNewRevision; the tracker, status,
     * field and outgoing keys live inside the nested reference map, not at the top level.
     */
    public static final String ATTR_ORDINAL = "ordinal";
    public static final String ATTR_CONDITION = "condition";
    public static final String ATTR_REFERENCE = "reference";
    public static final String ATTR_TRACKER_ID = "tracker";
    public static final String ATTR_STATUS_ID = "status";
    public static final String ATTR_FIELD_ID = "field";
    public static final String ATTR_OUTGOING = "outgoing";
    public static final String ATTR_PARAMETERS = "parameters";
    public static final String ATTR_FIELD_UPDATES = "fields";
    public static final String ATTR_EXECUTE_AS = "executor";
    public static final String ATTR_REF_SETTINGS = "refSettings";
    public static final String ATTR_TAGS = "tags";
    public static final String ATTR_STATUS_FOR_TAGGED_SPRINTS = "statusForTaggedSprints";

    /**
     * Held as the concrete class because this code calls registerExtension,
     * setExtendedDescription, create, update and delete on it; every action lookup and write in
     * this class goes through it.
     */
    private ArtifactDaoImpl artifactDao;
    private TrackerDao trackerDao;

    /**
     * Used only by setTransitionActions to look up tags by name and to create the ones not found.
     */
    @Autowired
    private EntityLabelDao entityLabelDao;

    /**
     * Supplies the localized text of the warning and exception thrown when a user may not create
     * public tags.
     */
    @Autowired
    private MessageSource messageSource;

    /**
     * Resolves an integer condition in bind to a tracker view by id.
     */
    private TrackerViewDao trackerViewDao;

    protected WorkflowActionDaoImpl() {
        // The base class receives the artifact cache type together with the editable and read-only
        // DTO classes, so cached entries can be wrapped as ReadOnlyWorkflowActionDto.
        super(EntityCache.ARTIFACT_TYPE, WorkflowActionDto.class, ReadOnlyWorkflowActionDto.class);
    }

    public static WorkflowActionDaoImpl getInstance() {
        return instance;
    }

    public int getArtifactType() {
        return 28;
    }

    /**
     * Returns null, so no further extension is chained above this one.
     */
    public ArtifactDao.Extension<? super WorkflowActionDto> getSuperExtension() {
        return null;
    }

    public void setArtifactDao(ArtifactDaoImpl artifactDao) {
        // Registering here makes this object an extension of the given artifact DAO; passing null
        // only clears the field.
        this.artifactDao = artifactDao;
        if (artifactDao != null) {
            artifactDao.registerExtension(this);
        }
    }

    public void setTrackerDao(TrackerDao trackerDao) {
        this.trackerDao = trackerDao;
    }

    public void setTrackerViewDao(TrackerViewDao trackerViewDao) {
        this.trackerViewDao = trackerViewDao;
    }

    /**
     * Writes each property of the action into the map, or removes its key when the property is
     * unset, so a map reused across calls never keeps a stale entry. Status for tagged sprints is
     * the exception: its key is always written, with null when the value is blank. As a side
     * effect the action's status is set to mirror the foreign tracker id, or cleared; read-only
     * actions are never changed and only produce a warning. A null action or map makes the call
     * return without effect.
     */
    @Deprecated
    public void addAttributes(WorkflowActionDto workflowAction, Map<String, Object> attributes) {
        if (workflowAction == null || attributes == null) {
            return;
        }

        Integer ordinal = workflowAction.getOrdinal();

        if (ordinal != null) {
            attributes.put(ATTR_ORDINAL, ordinal);
        } else {
            attributes.remove(ATTR_ORDINAL);
        }

        NamedDto condition = workflowAction.getCondition();

        // A condition counts only when it has an id or a name; it is copied into a plain NamedDto
        // rather than stored as the action's own object.
        if (condition != null && (condition.getId() != null || condition.getName() != null)) {
            attributes.put(ATTR_CONDITION, new NamedDto(condition));
        } else {
            attributes.remove(ATTR_CONDITION);
        }

        ForeignTrackerItemFilterDto foreignItemFilter = workflowAction.getForeignItemFilter();

        if (foreignItemFilter != null && foreignItemFilter.getId() != null) {
            // A LinkedHashMap keeps the keys in tracker, status, field, outgoing order, and
            // optional keys appear only when set. Example: tracker 5, no status, field 7, not
            // outgoing gives {tracker: 5, field: 7}; outgoing is written only when true.
            Map<String, Object> reference = new LinkedHashMap<String, Object>(4);
            attributes.put(ATTR_REFERENCE, reference);

            reference.put(ATTR_TRACKER_ID, foreignItemFilter.getId());

            Integer statusId = foreignItemFilter.getStatusId();

            if (statusId != null) {
                reference.put(ATTR_STATUS_ID, statusId);
            }

            Integer fieldId = foreignItemFilter.getFieldId();

            if (fieldId != null) {
                reference.put(ATTR_FIELD_ID, fieldId);
            }

            boolean outgoing = foreignItemFilter.isOutgoing();

            if (outgoing) {
                reference.put(ATTR_OUTGOING, outgoing);
            }

            // The foreign tracker id is also kept as the action's status; bind clears that status
            // again and needsNewRevision drops "status" from the dirty fields, so this mirror
            // never counts as a change.
            if (!IdentifiableDto.equals(workflowAction.getStatus(), foreignItemFilter)) {
                if (workflowAction instanceof ReadOnlyDto) {
                    logger.warn("Could not store foreign tracker id in status of read-only " + workflowAction);
                } else {
                    workflowAction.setStatus(new ArtifactStatusDto(foreignItemFilter.getId(), null));
                }
            }
        } else {
            attributes.remove(ATTR_REFERENCE);
            // Still remove the old dependent dtos from the model
            if (!(workflowAction instanceof ReadOnlyDto)) {
                workflowAction.setStatus(null);
            }
        }

        List<TrackerLayoutLabelDto> updates = workflowAction.getFieldUpdates();

        if (updates != null && updates.size() > 0) {
            // Field updates and parameters are stored in the form produced by the named response
            // views, and only when the list has at least one entry.
            attributes.put(ATTR_FIELD_UPDATES, ResponseViewHandler.prepare(updates, "WorkflowActionFieldUpdate", null, null, null, null));
        } else {
            attributes.remove(ATTR_FIELD_UPDATES);
        }

        List<TrackerLayoutLabelDto> parameters = workflowAction.getParameters();

        if (parameters != null && parameters.size() > 0) {
            attributes.put(ATTR_PARAMETERS, ResponseViewHandler.prepare(parameters, "WorkflowActionParameter", null, null, null, null));
        } else {
            attributes.remove(ATTR_PARAMETERS);
        }

        UserDto executeAs = workflowAction.getExecuteAs();

        // Only the executor's id is stored; createCacheEntry later resolves it back to a full user
        // through the entity cache.
        if (executeAs != null && executeAs.getId() != null) {
            attributes.put(ATTR_EXECUTE_AS, executeAs.getId());
        } else {
            attributes.remove(ATTR_EXECUTE_AS);
        }

        WorkFlowActionReferenceSettings referenceSettings = workflowAction.getReferenceSettings();
        if (referenceSettings != null) {
            // Flattened into a plain map with five keys; bind reads back the same key names, and
            // requires propagateSuspects, reverseSuspect and version to be present.
            Map<String, Object> referenceSettingsMap = new HashMap<String, Object>();
            referenceSettingsMap.put("propagateSuspects", referenceSettings.isPropagateSuspects());
            referenceSettingsMap.put("reverseSuspect", referenceSettings.isReverseSuspect());
            referenceSettingsMap.put("bidirectionalSuspect", referenceSettings.isBidirectionalSuspect());
            referenceSettingsMap.put("propagateDependencies", referenceSettings.isPropagateDependencies());
            referenceSettingsMap.put("version", referenceSettings.getVersion());

            attributes.put(ATTR_REF_SETTINGS, referenceSettingsMap);

        } else {
            attributes.remove(ATTR_REF_SETTINGS);
        }

        List<LabelDto> tags = workflowAction.getTags();
        if (tags != null && !tags.isEmpty()) {
            // Tags are stored as their names only, not as label objects.
            attributes.put(ATTR_TAGS, PersistenceUtils.grabNames(tags));
        } else {
            attributes.remove(ATTR_TAGS);
        }

        String statusForTaggedSprints = workflowAction.getStatusForTaggedSprints();
        if (StringUtils.isNotBlank(statusForTaggedSprints)) {
            attributes.put(ATTR_STATUS_FOR_TAGGED_SPRINTS, statusForTaggedSprints);
        } else {
            attributes.put(ATTR_STATUS_FOR_TAGGED_SPRINTS, null);
        }
    }

    @Deprecated
    public void bind(WorkflowActionDto workflowAction, ObjectNode attributes) {
        if (workflowAction == null || attributes == null) {
            return;
        }

        // Each known key is removed from the JSON object as it is read, so only keys this method
        // does not handle remain for the caller. Values of the wrong JSON type are ignored and the
        // action keeps its previous value for that property; for example an ordinal sent as the
        // string "3" leaves the ordinal unchanged.
        JsonNode ordinal = attributes.remove(ATTR_ORDINAL);

        if (ordinal != null && ordinal.isInt()) {
            workflowAction.setOrdinal(Integer.valueOf(ordinal.asInt()));
        }

        JsonNode condition = attributes.remove(ATTR_CONDITION);

        if (condition != null) {
            // An object is read as a NamedDto and wrapped read-only; an object with neither id nor
            // name clears the condition, and a parse failure is logged and leaves the condition as
            // it was. An integer is treated as the id of a tracker view.
            if (condition.isObject()) {
                try {
                    NamedDto conditionDto = ArtifactDaoImpl.jsonMapper.treeToValue(condition, NamedDto.class);

                    if (conditionDto != null && (conditionDto.getId() != null || conditionDto.getName() != null)) {
                        conditionDto = new ReadOnlyNamedDto(conditionDto);
                    } else {
                        conditionDto = null;
                    }

                    workflowAction.setCondition(conditionDto);
                } catch (Throwable ex) {
                    logger.warn("Could not read action " + workflowAction + " condition " + condition, ex);
                }
            } else if (condition.isInt()) {
                workflowAction.setCondition(trackerViewDao.findById(Integer.valueOf(condition.asInt())));
            }
        }

        JsonNode foreignReference = attributes.remove(ATTR_REFERENCE);

        if (foreignReference != null && foreignReference.isObject()) {
            JsonNode trackerId = foreignReference.get(ATTR_TRACKER_ID);

            // The reference is applied only when it carries an integer tracker id; otherwise the
            // existing foreign filter stays. The field is wrapped read-only with just its id,
            // status is optional, and outgoing defaults to false unless it is a JSON boolean.
            if (trackerId != null && trackerId.isInt()) {
                IdentifiableDto tracker = new IdentifiableDto(Integer.valueOf(trackerId.asInt()));
                TrackerLayoutLabelDto field = null;
                Integer status = null;

                JsonNode fieldId = foreignReference.get(ATTR_FIELD_ID);

                if (fieldId != null && fieldId.isInt()) {
                    field = new ReadOnlyLayoutLabelDto(new TrackerLayoutLabelDto(fieldId.asInt()));
                }

                JsonNode statusId = foreignReference.get(ATTR_STATUS_ID);

                if (statusId != null && statusId.isInt()) {
                    status = Integer.valueOf(statusId.asInt());
                }

                JsonNode outgoing = foreignReference.get(ATTR_OUTGOING);

                workflowAction.setForeignItemFilter(
                    new ForeignTrackerItemFilterDto(tracker, status, field, outgoing != null && outgoing.isBoolean() ? outgoing.asBoolean() : false));
            }
        }

        // Remove an old dependent DTO possibly set by an earlier call of addAttributes()
        workflowAction.setStatus(null);

        JsonNode updates = attributes.remove(ATTR_FIELD_UPDATES);

        // Each element must be an object with an integer "id"; others are skipped. JSON keys map
        // onto label properties: offset to offset (default 0), value to defaultValue, copyFrom to
        // rows, computeAs to formula, separator to filter, plus flags and required. Example:
        // {"id": 12, "value": "x"} gives a label with id 12, offset 0 and default value "x".
        if (updates != null && updates.isArray() && updates.size() > 0) {
            List<TrackerLayoutLabelDto> fieldUpdates = new ArrayList<TrackerLayoutLabelDto>(updates.size());

            for (Iterator<JsonNode> it = updates.elements(); it.hasNext(); ) {
                JsonNode update = it.next();

                if (update != null && update.isObject()) {
                    JsonNode fieldId = update.get("id");

                    if (fieldId != null && fieldId.isInt()) {
                        TrackerLayoutLabelDto fieldUpdate = new TrackerLayoutLabelDto(fieldId.asInt());

                        // An update of the staff field is valid only with an integer role, which
                        // is kept in the cols property; without it the whole entry is dropped.
                        if (TrackerItemFieldHandler.STAFF_LABEL_ID.equals(fieldUpdate.getId())) {
                            JsonNode role = update.get("role");

                            if (role == null || !role.isInt()) {
                                // Skip invalid updater staff fields
                                continue;
                            }

                            fieldUpdate.setCols(Integer.valueOf(role.asInt()));
                        }

                        JsonNode offset = update.get("offset");

                        // Offset is always set, defaulting to 0, so merge and diff code can look
                        // the entry up by offset.
                        fieldUpdate.setOffset(offset != null && offset.isInt() ? Integer.valueOf(offset.asInt()) : Integer.valueOf(0));

                        JsonNode value = update.get("value");

                        if (value != null && value.isTextual()) {
                            fieldUpdate.setDefaultValue(value.asText());
                        }

                        JsonNode copyForm = update.get("copyFrom");

                        if (copyForm != null && copyForm.isInt()) {
                            fieldUpdate.setRows(Integer.valueOf(copyForm.asInt()));
                        }

                        JsonNode computeAs = update.get("computeAs");

                        if (computeAs != null && computeAs.isTextual()) {
                            fieldUpdate.setFormula(computeAs.asText());
                        }

                        JsonNode separator = update.get("separator");

                        if (separator != null && separator.isTextual()) {
                            fieldUpdate.setFilter(separator.asText());
                        }

                        JsonNode flags = update.get("flags");

                        if (flags != null && flags.isInt()) {
                            fieldUpdate.setFlags(Integer.valueOf(flags.asInt()));
                        }

                        JsonNode required = update.get("required");

                        if (required != null && required.isBoolean()) {
                            fieldUpdate.setRequired(Boolean.valueOf(required.asBoolean()));
                        }

                        fieldUpdates.add(fieldUpdate);
                    }
                }
            }

            // The list replaces the existing one only if at least one entry was valid; an array of
            // only invalid entries leaves the previous field updates in place.
            if (fieldUpdates.size() > 0) {
                workflowAction.setFieldUpdates(fieldUpdates);
            }
        }

        JsonNode paramArray = attributes.remove(ATTR_PARAMETERS);

        // Parameters are keyed by a textual "name" instead of a field id and use the same property
        // mapping as field updates, except that role and required are not read; each is wrapped
        // read-only.
        if (paramArray != null && paramArray.isArray() && paramArray.size() > 0) {
            List<TrackerLayoutLabelDto> parameters = new ArrayList<TrackerLayoutLabelDto>(paramArray.size());

            for (Iterator<JsonNode> it = paramArray.elements(); it.hasNext(); ) {
                JsonNode paramNode = it.next();

                if (paramNode != null && paramNode.isObject()) {
                    JsonNode name = paramNode.get("name");

                    if (name != null && name.isTextual()) {
                        TrackerLayoutLabelDto parameter = new TrackerLayoutLabelDto();
                        parameter.setName(name.asText());

                        JsonNode offset = paramNode.get("offset");

                        parameter.setOffset(offset != null && offset.isInt() ? Integer.valueOf(offset.asInt()) : Integer.valueOf(0));

                        JsonNode value = paramNode.get("value");

                        if (value != null && value.isTextual()) {
                            parameter.setDefaultValue(value.asText());
                        }

                        JsonNode copyForm = paramNode.get("copyFrom");

                        if (copyForm != null && copyForm.isInt()) {
                            parameter.setRows(Integer.valueOf(copyForm.asInt()));
                        }

                        JsonNode computeAs = paramNode.get("computeAs");

                        if (computeAs != null && computeAs.isTextual()) {
                            parameter.setFormula(computeAs.asText());
                        }

                        JsonNode separator = paramNode.get("separator");

                        if (separator != null && separator.isTextual()) {
                            parameter.setFilter(separator.asText());
                        }

                        JsonNode flags = paramNode.get("flags");

                        if (flags != null && flags.isInt()) {
                            parameter.setFlags(Integer.valueOf(flags.asInt()));
                        }

                        parameters.add(new ReadOnlyLayoutLabelDto(parameter));
                    }
                }
            }

            // As with field updates, an array with no valid entry keeps the previous parameters.
            if (parameters.size() > 0) {
                workflowAction.setParameters(parameters);
            }
        }

        JsonNode executeAs = attributes.remove(ATTR_EXECUTE_AS);

        if (executeAs != null && executeAs.isInt()) {
            // Only the id is known here; the user's name stays null until createCacheEntry looks
            // the user up.
            workflowAction.setExecuteAs(new UserDto(Integer.valueOf(executeAs.asInt()), null));
        }

        JsonNode referenceSettings = attributes.remove(ATTR_REF_SETTINGS);
        if (referenceSettings != null) {
            try {
                // propagateSuspects, reverseSuspect and version are read without a null check, so
                // a missing one throws and the catch falls back to default settings; the other two
                // flags default to false when absent. Unlike most properties above, a missing key
                // also resets the settings to defaults.
                workflowAction.setReferenceSettings(new WorkFlowActionReferenceSettings(
                    referenceSettings.get("propagateSuspects").asBoolean(), referenceSettings.get("reverseSuspect").asBoolean(),
                    referenceSettings.get("bidirectionalSuspect") != null ? referenceSettings.get("bidirectionalSuspect").asBoolean() : false,
                    referenceSettings.get("propagateDependencies") != null ? referenceSettings.get("propagateDependencies").asBoolean() : false,
                    referenceSettings.get("version").asText()));
            } catch (Throwable e) {
                workflowAction.setReferenceSettings(new WorkFlowActionReferenceSettings());
            }
        } else {
            workflowAction.setReferenceSettings(new WorkFlowActionReferenceSettings());
        }

        JsonNode tagSettings = attributes.remove(ATTR_TAGS);
        // An array gives one label per non-blank text element, carrying only a display name; any
        // other node type becomes a single label from its text, even when blank. A missing key or
        // any failure leaves an empty tag list rather than the previous tags.
        if (tagSettings != null) {
            try {
                List<LabelDto> labels = new ArrayList<>();
                if (tagSettings.isArray()) {
                    for (int i = 0; i < tagSettings.size(); i++) {
                        String name = tagSettings.get(i).asText();
                        if (!StringUtils.isBlank(name)) {
                            LabelDto label = new LabelDto();
                            label.setDisplayName(name);
                            labels.add(label);
                        }
                    }
                } else {
                    LabelDto label = new LabelDto();
                    label.setDisplayName(tagSettings.asText());
                    labels.add(label);
                }
                workflowAction.setTags(labels);
            } catch (Throwable e) {
                workflowAction.setTags(new ArrayList<>());
            }
        } else {
            workflowAction.setTags(new ArrayList<>());
        }

        JsonNode statusForTaggedSprints = attributes.remove(ATTR_STATUS_FOR_TAGGED_SPRINTS);
        if (statusForTaggedSprints != null) {
            workflowAction.setStatusForTaggedSprints(statusForTaggedSprints.asText());
        } else {
            // A missing key is stored as the literal text "--" rather than null.
            workflowAction.setStatusForTaggedSprints("--");
        }
    }

    /**
     * Check that the workflow action is child of a state transition.
     */
    @Deprecated
    public void prepare(WorkflowActionDto dto, BinaryStreamDto content, boolean writeVersion) {
        ArtifactDto parent = dto.getParent();

        // Rejects the action before anything is stored when its parent is absent, has no id, or
        // fails parent.isA(23), throwing an IllegalArgumentException.
        if (parent == null || parent.getId() == null || !parent.isA(23)) {
            throw new IllegalArgumentException("A workflow action must be child of a state transition");
        }
    }

    /**
     * Stub: Create workflow action specific part.
     */
    @Deprecated
    public void create(TransactionStatus status, WorkflowActionDto newWorkflowAction, BinaryStreamDto content) throws Exception {
    }

    /**
     * Stub: Copy workflow action specific part.
     */
    @Deprecated
    public void copy(TransactionStatus status, VersionReferenceDto<? extends WorkflowActionDto> oldWorkflowAction, WorkflowActionDto newWorkflowAction) throws Exception {
    }

    /**
     * Stub: Remove from cache.
     */
    @Deprecated
    public void removeFromCache(Integer artifactId) {
    }

    /**
     * Check if action specific part has changed.
     */
    @Deprecated
    public void needsNewRevision(WorkflowActionDto head, WorkflowActionDto newVersion, List<String> dirtyFields) {
        // Ignore dependent parts
        dirtyFields.remove("status");

        // Compare attributes
        if (IdentifiableDto.compareInteger(head.getOrdinal(), newVersion.getOrdinal()) != 0) {
            // Each compared group adds its attribute key to the dirty field list, so the caller
            // sees these names next to the generic ones it already collected.
            dirtyFields.add(ATTR_ORDINAL);
        }

        // The condition is dirty when its id or its name differs, so renaming a condition with the
        // same id still counts.
        if (IdentifiableDto.compare(head.getCondition(), newVersion.getCondition()) != 0
            || NamedDto.compareNames(head.getCondition(), newVersion.getCondition()) != 0) {
            dirtyFields.add(ATTR_CONDITION);
        }

        ForeignTrackerItemFilterDto itemFilter = newVersion.getForeignItemFilter();

        // The same object on both sides, including both null, is clean; otherwise the filter is
        // dirty unless the new one equals the head one. Example: head without filter, new with
        // one, gives dirty.
        if (itemFilter != head.getForeignItemFilter() && (itemFilter == null || !itemFilter.equals(head.getForeignItemFilter()))) {
            dirtyFields.add(ATTR_REFERENCE);
        }

        if (!WorkflowActionDto.equalParameters(newVersion.getParameters(), head.getParameters())) {
            dirtyFields.add(ATTR_PARAMETERS);
        }

        if (!WorkflowActionDto.equalFieldUpdates(newVersion.getFieldUpdates(), head.getFieldUpdates())) {
            dirtyFields.add(ATTR_FIELD_UPDATES);
        }

        if (!IdentifiableDto.equals(head.getExecuteAs(), newVersion.getExecuteAs())) {
            dirtyFields.add(ATTR_EXECUTE_AS);
        }

        if (head.getReferenceSettings() != newVersion.getReferenceSettings()) {
            dirtyFields.add(ATTR_REF_SETTINGS);
        }

        // Tags are dirty when exactly one side is null, or when the name collections differ with
        // duplicates counted. Example: [a, b] against [b, a] is clean, [a] against [a, a] is
        // dirty.
        if ((head.getTags() == null && newVersion.getTags() != null)
            || (head.getTags() != null && newVersion.getTags() == null)
            || (!CollectionUtils.isEqualCollection(PersistenceUtils.grabNames(head.getTags()), PersistenceUtils.grabNames(newVersion.getTags())))) {
            dirtyFields.add(ATTR_TAGS);
        }
        // Compared ignoring case, so "Done" against "done" does not make the field dirty.
        if (!StringUtils.equalsIgnoreCase(head.getStatusForTaggedSprints(), newVersion.getStatusForTaggedSprints())) {
            dirtyFields.add(ATTR_STATUS_FOR_TAGGED_SPRINTS);
        }
    }

    /**
     * Stub: Update workflow action specific part.
     */
    @Deprecated
    public void update(TransactionStatus status, WorkflowActionDto headWorkflowAction, WorkflowActionDto newWorkflowAction, BinaryStreamDto content) throws Exception {
        // Update and create share the same action-specific handling by delegation.
        create(status, newWorkflowAction, content);
    }

    /**
     * Stub: Remove from database.
     */
    @Deprecated
    public void remove(TransactionStatus status, Collection<Integer> workflowActionIds) throws Exception {
    }

    /**
     * Stub: Restore from database.
     */
    @Deprecated
    public void restore(TransactionStatus status, Collection<Integer> workflowActionIds) throws Exception {
    }

    /**
     * Stub: Delete from database.
     */
    @Deprecated
    public void delete(TransactionStatus status, Collection<Integer> workflowActionIds) throws Exception {
    }

    /**
     * Stub: Access rights are inherited from parent.
     */
    @Deprecated
    public List<AccessPermissionDto> prepareAccessPermissions(Integer artifactType, List<AccessPermissionDto> artifactPermissions, Set<Integer> objectIds) {
        // Returned unchanged: the permissions passed in are used as they are for workflow actions.
        return artifactPermissions;
    }

    /**
     * Stub: Do not read access rights of workflow actions.
     */
    @Deprecated
    public void getAccessPermissions(Set<Integer> objectIds, Map<Integer, Map<Integer, List<AccessPermissionDto>>> accessPermissions) {
    }

    /**
     * Looks up the action's parent id in the given map; on a hit the action's parent is replaced
     * by the map's DTO, its project is copied from that parent and its extended description is
     * rebuilt through the artifact DAO. The found reference is returned so callers can group
     * actions by it; null means the parent is unknown and the action is left untouched.
     */
    protected <T extends ArtifactDto> ReferenceDto<T> prepareWorkflowAction(Map<Integer, ReferenceDto<T>> parents, WorkflowActionDto action) {
        if (action != null && action.getParent() != null) {
            ReferenceDto<T> parentRef = parents.get(action.getParent().getId());

            if (parentRef != null) {
                action.setParent(parentRef.getDto());
                action.setProject(parentRef.getDto().getProject());
                artifactDao.setExtendedDescription(action, this);

                return parentRef;
            }
        }

        return null;
    }

    /**
     * Prepares each action in place and returns the very same list, which may be null or empty.
     */
    protected <T extends ArtifactDto> List<WorkflowActionDto> prepareWorkflowActions(Map<Integer, ReferenceDto<T>> transitions, List<WorkflowActionDto> actions) {
        if (actions != null && actions.size() > 0) {
            for (WorkflowActionDto action : actions) {
                prepareWorkflowAction(transitions, action);
            }
        }

        return actions;
    }

    /**
     * Get the reference of an artifact, using the alternate key of transitions.
     */
    public static <T extends ArtifactDto> ReferenceDto<T> alternateKeyOf(T artifact) {
        // Transitions are keyed by their own alternate key and all other artifacts by
        // ReferenceDto.of; the double cast through the raw type is needed because the alternate
        // key's static type is not ReferenceDto<T>.
        if (artifact instanceof WorkflowTransitionDto) {
            return (ReferenceDto<T>) (ReferenceDto) ((WorkflowTransitionDto) artifact).alternateKey();
        }

        return ReferenceDto.of(artifact);
    }

    /**
     * Maps artifact id to alternate-key reference, skipping null artifacts and artifacts without
     * an id. Empty or null input returns an immutable empty map, so callers must not add to the
     * result.
     */
    public static <T extends ArtifactDto> Map<Integer, ReferenceDto<T>> alternateKeyLookupMap(Collection<T> artifacts) {
        Map<Integer, ReferenceDto<T>> result = Collections.emptyMap();

        if (artifacts != null && artifacts.size() > 0) {
            result = new HashMap<Integer, ReferenceDto<T>>(artifacts.size());
            for (T artifact : artifacts) {
                if (artifact != null && artifact.getId() != null) {
                    result.put(artifact.getId(), alternateKeyOf(artifact));
                }
            }
        }

        return result;
    }

    public void preparePermissionCheck(EntityCache entityCache, Collection<WorkflowActionDto> workflowActions) {
        // Parents that already have their own parent loaded are keyed directly; the rest are
        // collected by id and loaded in one batch from the entity cache. Every action is then
        // linked to its parent reference; an action whose parent could not be found stays
        // unlinked.
        if (workflowActions != null && workflowActions.size() > 0) {
            // Collect the alternate keys of the parents, loading parents that are not yet complete

            Set<Integer> parentIds = new TreeSet<Integer>();
            Map<Integer, ReferenceDto<ArtifactDto>> parentRefs = new TreeMap<Integer, ReferenceDto<ArtifactDto>>();

            for (WorkflowActionDto action : workflowActions) {
                if (action != null) {
                    ArtifactDto parent = action.getParent();

                    if (parent != null && parent.getId() != null) {
                        if (parent.getParent() != null && parent.getParent().getId() != null) {
                            parentRefs.put(parent.getId(), alternateKeyOf(parent));
                        } else {
                            parentIds.add(parent.getId());
                        }
                    }
                }
            }

            if (parentIds.size() > 0) {
                List<ArtifactDto> found = entityCache.get(ArtifactDto.class, EntityCache.ARTIFACT_TYPE, parentIds);

                if (found != null && found.size() > 0) {
                    for (ArtifactDto parent : found) {
                        parentRefs.put(parent.getId(), alternateKeyOf(parent));
                    }
                }
            }

            for (WorkflowActionDto action : workflowActions) {
                prepareWorkflowAction(parentRefs, action);
            }
        }
    }

    public WorkflowActionDto checkPermissions(EntityCache entityCache, WorkflowActionDto workflowAction) {
        // For a request with a user, a stored action whose parent or grandparent is missing is
        // hidden by returning null. Otherwise a deleted action is hidden unless the cache has the
        // IgnoreDeletedFlag option; without a cache or user any non-null action passes.
        if (entityCache != null && entityCache.getUser() != null
            && workflowAction != null && workflowAction.getId() != null && (workflowAction.getParent() == null || workflowAction.getParent().getParent() == null)) {
            return null;
        }

        return workflowAction != null && (entityCache == null || entityCache.getUser() == null || !workflowAction.isDeleted()
            || entityCache.hasOption(EntityCache.ARTIFACT_TYPE, EntityCache.Option.IgnoreDeletedFlag)) ? workflowAction : null;
    }

    /**
     * Replaces owner, last modifier and executor with the users known to the entity cache, keeping
     * the original object when the cache has none. Field updates are completed only when the
     * parent is a WorkflowActionHolder. The result is a new read-only wrapper, so callers must use
     * the returned object instead of the argument.
     */
    public WorkflowActionDto createCacheEntry(EntityCache entityCache, WorkflowActionDto workflowAction) {
        if (entityCache != null && workflowAction != null) {
            UserDto owner = entityCache.getUser(workflowAction.getOwner());
            if (owner != null) {
                workflowAction.setOwner(owner);
            }

            UserDto modifier = entityCache.getUser(workflowAction.getLastModifiedBy());
            if (modifier != null) {
                workflowAction.setLastModifiedBy(modifier);
            }

            UserDto executeAs = entityCache.getUser(workflowAction.getExecuteAs());
            if (executeAs != null) {
                workflowAction.setExecuteAs(executeAs);
            }

            if (workflowAction.getParent() instanceof WorkflowActionHolder) {  // Transitions as parent
                workflowAction.setFieldUpdates(finishFieldUpdates(entityCache, workflowAction));
            }

            workflowAction = new ReadOnlyWorkflowActionDto(workflowAction);
        }

        return workflowAction;
    }

    /**
     * Works in two phases. First the reference field is resolved: for an outgoing reference it is
     * looked up in the tracker of the action's grandparent, otherwise in the foreign tracker, and
     * the filter is rebuilt with the full field. Then each field update is matched against the
     * status layout of the target tracker, which is the foreign tracker with its status if there
     * is a filter, else the grandparent tracker with a null status. Example: filter on tracker 10
     * with status 3 uses tracker 10's layout for status 3.
     */
    protected List<TrackerLayoutLabelDto> finishFieldUpdates(EntityCache entityCache, WorkflowActionDto workflowAction) {
        List<TrackerLayoutLabelDto> result = null;
        ForeignTrackerItemFilterDto foreignItems = workflowAction.getForeignItemFilter();

        if (foreignItems != null && foreignItems.getId() != null && foreignItems.getFieldId() != null) {
            Integer trackerId = foreignItems.isOutgoing() ?
                (workflowAction.getParent() != null && workflowAction.getParent().getParent() != null ? workflowAction.getParent().getParent().getId() : null) :
                foreignItems.getId();

            if (trackerId != null) {
                TrackerLayoutLabelDto field = TrackerItemFieldHandler.getInstance().getBasicLayout(trackerId).getField(foreignItems.getFieldId());

                if (field != null) {
                    foreignItems = new ForeignTrackerItemFilterDto(foreignItems, foreignItems.getStatusId(), field, foreignItems.isOutgoing());
                    workflowAction.setForeignItemFilter(foreignItems);
                } else {
                    logger.warn("Action " + workflowAction + ": Reference field " + foreignItems.getFieldId() + " not found in tracker " + trackerId);
                }
            } else {
                logger.warn("Action " + workflowAction + " does not have a transition parent");
            }
        }

        List<TrackerLayoutLabelDto> fieldUpdates = workflowAction.getFieldUpdates();

        if (fieldUpdates != null && fieldUpdates.size() > 0) {
            Integer targetId = null;
            Integer statusId = null;

            if (foreignItems != null) {
                targetId = foreignItems.getId();
                statusId = foreignItems.getStatusId();
            } else if (workflowAction.getParent() != null && workflowAction.getParent().getParent() != null) {
                targetId = workflowAction.getParent().getParent().getId();
            } else {
                logger.warn("Action " + workflowAction + " does not have a transition parent");
            }

            // targetId can still be null here when the action has no transition parent; the
            // tracker lookup result decides whether any updates survive.
            TrackerDto tracker = trackerDao.findById(targetId);

            if (tracker != null) {
                TrackerLayoutDto layout = TrackerItemFieldHandler.getInstance().getStatusLayout(tracker.getId(), statusId);
                result = new ArrayList<TrackerLayoutLabelDto>(fieldUpdates.size());

                for (TrackerLayoutLabelDto fieldUpdate : fieldUpdates) {
                    // Entries without an id, and updates whose field is not in the layout, are
                    // dropped from the result.
                    if (fieldUpdate == null || fieldUpdate.getId() == null) {
                        continue;
                    }

                    TrackerLayoutLabelDto field = layout.getField(fieldUpdate.getId());

                    if (field != null) {
                        // The update objects are changed in place: they get the tracker and
                        // status, then defaults for every unset property before being layered over
                        // the layout field.
                        fieldUpdate.setTracker(tracker);
                        fieldUpdate.setStatusId(statusId);

                        // Unset flags default to the Set operation's ordinal, and blank value and
                        // formula become the literal text "null".
                        if (fieldUpdate.getFlags() == null) {
                            fieldUpdate.setFlags(Integer.valueOf(FieldUpdateOp.Set.ordinal()));
                        }

                        if (StringUtils.isBlank(fieldUpdate.getDefaultValue())) {
                            fieldUpdate.setDefaultValue("null");
                        }

                        if (StringUtils.isBlank(fieldUpdate.getFormula())) {
                            fieldUpdate.setFormula("null");
                        }

                        // The filter uses isEmpty rather than isBlank, so a whitespace-only
                        // separator is kept as it is.
                        if (StringUtils.isEmpty(fieldUpdate.getFilter())) {
                            fieldUpdate.setFilter("null");
                        }

                        // Unset cols and rows default to NULL_RULE, unset offset to 0 and unset
                        // required to false, so every cached update carries a value in each of
                        // these properties.
                        if (fieldUpdate.getCols() == null) {
                            fieldUpdate.setCols(Integer.valueOf(LinkedLayoutLabelDto.NULL_RULE));
                        }

                        if (fieldUpdate.getOffset() == null) {
                            fieldUpdate.setOffset(Integer.valueOf(0));
                        }

                        if (fieldUpdate.getRows() == null) {
                            fieldUpdate.setRows(Integer.valueOf(LinkedLayoutLabelDto.NULL_RULE));
                        }

                        if (fieldUpdate.getRequired() == null) {
                            fieldUpdate.setRequired(Boolean.FALSE);
                        }

                        result.add(new LinkedLayoutLabelDto(fieldUpdate, field));
                    }
                }
            } else {
                // When the target tracker is not found, every field update is dropped and an empty
                // list is returned.
                result = Collections.emptyList();
            }
        } else {
            result = Collections.emptyList();
        }

        return result;
    }

    /**
     * Each element is replaced in the caller's list by its read-only cache entry, the list is
     * sorted by ordinal when it has more than one element, and an unmodifiable view of that same
     * list is returned. A null or empty list gives an immutable empty list.
     */
    protected List<WorkflowActionDto> finishWorkflowActions(EntityCache entityCache, List<WorkflowActionDto> workflowActions) {
        if (workflowActions != null && workflowActions.size() > 0) {
            for (ListIterator<WorkflowActionDto> it = workflowActions.listIterator(); it.hasNext(); ) {
                WorkflowActionDto action = it.next();

                it.set(createCacheEntry(entityCache, action));
            }

            if (workflowActions.size() > 1) {
                Collections.sort(workflowActions, WorkflowActionDto.OrdinalComparator);
            }

            return Collections.unmodifiableList(workflowActions);
        }

        return Collections.emptyList();
    }

    /**
     * Always returns an empty list and logs a warning; actions are looked up through the artifact
     * DAO or the named-query overloads instead.
     */
    protected List<WorkflowActionDto> findListByIds(UserDto user, Collection<Integer> actionIds) {
        logger.warn("findListByIds() should not be called");

        return Collections.emptyList();
    }

    /**
     * Find workflow action by identifier.
     *
     * @param user              the current user.
     * @param workflowActionId  the workflow action identifier.
     *
     * @return  the workflow action with the requested identifier.
     */
    public WorkflowActionDto findById(UserDto user, Integer workflowActionId) {
        // Delegates to the artifact DAO and returns null when the id belongs to an artifact that
        // is not a workflow action.
        ArtifactDto found = artifactDao.findById(user, workflowActionId);

        return found instanceof WorkflowActionDto ? (WorkflowActionDto) found : null;
    }

    /**
     * Find workflow actions by identifier.
     *
     * @param user    the current user.
     * @param objIds  the workflow action identifiers of interest.
     *
     * @return  the filtered list of workflow actions.
     */
    public List<WorkflowActionDto> findById(UserDto user, Collection<?> objIds) {
        // Keeps only workflow action instances, in the order the artifact DAO returned them.
        List<WorkflowActionDto> result = Collections.emptyList();
        List<ArtifactDto> found = artifactDao.findById(user, objIds);

        if (found != null && found.size() > 0) {
            result = new ArrayList<WorkflowActionDto>(found.size());

            for (ArtifactDto artifact : found) {
                if (artifact instanceof WorkflowActionDto) {
                    result.add((WorkflowActionDto) artifact);
                }
            }
        }

        return result;
    }

    /**
     * Find workflow actions of transitons.
     *
     * @param hierarchy           the node hierarchy of all tracker transitions.
     * @param node                the current node to find the inherited actions for.
     * @param parentAltKeyById    the alternate keys of the parents to find the actions for.
     *
     * @return  the merged actions of the parents.
     */
    protected <T extends ArtifactDto> Map<ReferenceDto<T>, Map<AlternateKey, WorkflowActionDto>> findByTransitions(
            NodeHierarchy hierarchy, NodeHierarchy.Node node, Map<Integer, ReferenceDto<T>> parentAltKeyById) {
        // Loads every action of the given parent ids with the named query, then merges them per
        // the hierarchy; no stored actions gives an immutable empty map.
        Map<ReferenceDto<T>, Map<AlternateKey, WorkflowActionDto>> result = Collections.emptyMap();
        List<WorkflowActionDto> actions = findListByIds("findTransitionsActions", parentAltKeyById.keySet());

        if (actions != null && actions.size() > 0) {
            result = mergeWorkflowActions(hierarchy, node, parentAltKeyById, actions);
        }

        return result;
    }

    protected <T extends ArtifactDto> Map<ReferenceDto<T>, List<WorkflowActionDto>> findByTransitions(
            NodeHierarchy hierarchy, NodeHierarchy.Node node, Collection<T> parents, EntityCache entityCache) {
        // Builds the alternate-key map from the parents, merges their actions, then turns each
        // merged group into a finished, sorted, read-only list.
        Map<ReferenceDto<T>, List<WorkflowActionDto>> result = Collections.emptyMap();

        if (parents != null && parents.size() > 0) {
            result = finishMerge(entityCache,
                findByTransitions(hierarchy, node, alternateKeyLookupMap(parents)));
        }

        return result;
    }

    /**
     * Set the actions of transitions: update existing, create new and delete no longer present actions.
     */
    public <T extends ArtifactDto & WorkflowActionHolder> void setTransitionActions(
            TransactionStatus transaction, UserDto user, Integer trackerId, Collection<T> parents)
                throws AccessRightsException {
        // Nothing happens without a tracker id or parents. existById starts with every stored
        // action of these transitions and shrinks as incoming actions are matched; whatever is
        // left at the end is deleted. headsById is an immutable snapshot of the stored versions,
        // passed to the update as the previous state.
        if (trackerId == null || parents == null || parents.size() <= 0) {
            return;
        }

        Map<Integer, List<WorkflowActionDto>> parentActions = new HashMap<Integer, List<WorkflowActionDto>>(parents.size());
        Map<Integer, ReferenceDto<T>> parentAltKeyById = alternateKeyLookupMap(parents);
        List<WorkflowActionDto> existing = findListByIds("findTransitionsActions", parentAltKeyById.keySet());
        Map<Integer, WorkflowActionDto> existById = PersistenceUtils.createLookupMap(prepareWorkflowActions(parentAltKeyById, existing));
        Map<Integer, WorkflowActionDto> headsById = existById.isEmpty() ? Collections.emptyMap() : Collections.unmodifiableMap(new HashMap<Integer, WorkflowActionDto>(existById));
        Map<Integer, WorkflowActionDto> toUpdate = new HashMap<Integer, WorkflowActionDto>(existing.size());

        for (T parent : parents) {
            List<WorkflowActionDto> actions = parent.getActions();

            if (actions != null && actions.size() > 0) {
                // The parent's list is copied so the transition itself is not altered, and
                // read-only actions are cloned so they can be edited below.
                actions = new ArrayList<WorkflowActionDto>(actions);
                for (ListIterator<WorkflowActionDto> it = actions.listIterator(); it.hasNext(); ) {
                    WorkflowActionDto action = it.next();

                    if (action == null) {
                        it.remove();
                    } else {
                        if (action instanceof ReadOnlyDto) {
                            it.set(action = action.clone());
                        }

                        // An id that matches a stored action schedules an update and takes the
                        // stored action out of the deletion set; an id that matches nothing is
                        // cleared, so the action is later matched by alternate key or created.
                        if (action.getId() != null) {
                            WorkflowActionDto exists = existById.isEmpty() ? null : existById.remove(action.getId());

                            if (exists != null) {
                                toUpdate.put(action.getId(), action);
                            } else {
                                action.setId(null);
                            }
                        }
                    }
                }

                if (actions.size() > 0) {
                    parentActions.put(parent.getId(), actions);
                }
            }
        }

        Map<Integer, Map<AlternateKey, WorkflowActionDto>> existByTransAndAk = Collections.emptyMap();
        List<WorkflowActionDto> tagged = new ArrayList<WorkflowActionDto>();

        // Stored actions not yet claimed by id are indexed by parent id and alternate key, so
        // incoming actions without an id can take over a stored action with the same key.
        if (existById.size() > 0) {
            existByTransAndAk = new HashMap<Integer, Map<AlternateKey, WorkflowActionDto>>(parents.size());
            for (WorkflowActionDto action : existById.values()) {
                Map<AlternateKey, WorkflowActionDto> existByAk = existByTransAndAk.get(action.getParent().getId());

                if (existByAk == null) {
                    existByTransAndAk.put(action.getParent().getId(), existByAk = new HashMap<AlternateKey, WorkflowActionDto>());
                }

                existByAk.put(action.alternateKey(), action);
            }
        }

        for (T parent : parents) {
            Map<AlternateKey, WorkflowActionDto> existByAk = existByTransAndAk.get(parent.getId());
            List<WorkflowActionDto> actions = parentActions.get(parent.getId());

            if (actions != null && actions.size() > 0) {
                WorkflowActionDto exists;
                Set<AlternateKey> unique = new HashSet<AlternateKey>(actions.size());

                for (WorkflowActionDto action : actions) {
                    AlternateKey ak = null;

                    // Null actions, unnamed actions and a second action with the same alternate
                    // key in one transition are skipped with a warning; the first one with a given
                    // key wins.
                    if (action == null || action.getName() == null || !unique.add(ak = action.alternateKey())) {
                        logger.warn("Invalid/Duplicate action " + action + " for transition " + parent);
                        continue;
                    }

                    // Every action takes project, modification data and deleted level from its
                    // transition, and its comment is cleared.
                    action.setParent(parent);
                    action.setProject(parent.getProject());
                    action.setLastModifiedAt(parent.getLastModifiedAt());
                    action.setLastModifiedBy(parent.getLastModifiedBy());
                    action.setDeletedLevel(parent.getDeletedLevel());
                    action.setComment(null);

                    // An action with an id finds its own entry in toUpdate; one without an id
                    // claims the stored action with the same key, which is removed so it cannot be
                    // claimed twice. Example: stored action id 5 with key K under transition 1,
                    // incoming key K without id, gives an update of id 5 with the stored version,
                    // owner and creation time; a stored id 6 left unclaimed is deleted at the end.
                    exists = action.getId() != null ? toUpdate.get(action.getId()) : (existByAk != null && existByAk.size() > 0 ? existByAk.remove(ak) : null);

                    if (exists != null) {
                        action.setId(exists.getId());
                        action.setVersion(exists.getVersion());
                        action.setOwner(exists.getOwner());
                        action.setCreatedAt(exists.getCreatedAt());
                        toUpdate.put(action.getId(), action);
                        existById.remove(action.getId());
                    } else {
                        // Unmatched actions are created at once, owned by the transition's last
                        // modifier and dated with its modification time.
                        action.setCreatedAt(parent.getLastModifiedAt());
                        action.setOwner(parent.getLastModifiedBy());
                        artifactDao.create(action);
                        tagged.add(action);
                    }
                }
            }
        }

        // Tags of created and updated actions are gathered by name; the same name from several
        // actions keeps the last label seen.
        Map<String, LabelDto> actionTags = new HashMap<>();
        tagged.addAll(toUpdate.values());

        for (WorkflowActionDto workflowActionDto : tagged) {

            if (workflowActionDto.getTags() != null) {
                for (LabelDto tag : workflowActionDto.getTags()) {
                    if (StringUtils.isNotBlank(tag.getName())) {
                        actionTags.put(tag.getName(), tag);
                    }
                }
            }
        }

        // Create new entity labels for tags
        if (!actionTags.isEmpty()) {
            // fetch tags that already exists
            List<LabelDto> found = entityLabelDao.findTagsByName(null, PersistenceUtils.grabNames(actionTags.values()));

            // and remove these elements from the map
            for (LabelDto labelDto : found) {
                actionTags.remove(labelDto.getName());
            }

            // if there are any more, then create them
            if (!actionTags.isEmpty()) {
                // Tags are checked on updated and newly created actions. Checking happens before
                // artifactDao.update/delete, so a missing permission leaves the existing stored
                // actions untouched.
                if (Config.isAnonymousUser(user) || !EntityCache.getInstance(user).hasPermission(UserPermission.label_public_admin)) {

                    String msg = messageSource.getMessage("tag.admin.public.permission.missing.warning", new Object[]{user.getName()}, user.getLocale());
                    logger.warn(msg);

                    throw new AccessRightsException(msg);
                }
                // New labels are created public, with the current user as creator.
                for (LabelDto labelDto : actionTags.values()) {
                    labelDto.setCreatedBy(user);
                    labelDto.setPrivateLabel(false);
                    entityLabelDao.createLabel(labelDto);
                }
            }

        }

        // Updates are written against the snapshot of stored versions, then stored actions never
        // claimed by any incoming action are deleted.
        artifactDao.update(toUpdate.values(), headsById);
        artifactDao.delete(user, existById.keySet());
    }

    public List<Integer> getTrackersWithActionReferencesToTracker(Integer trackerId) {
        // A null tracker id returns an immutable empty list without running the query.
        List<Integer> result = Collections.emptyList();

        if (trackerId != null) {
            result = findListById("getTrackersWithActionReferencesToTracker", trackerId);
        }

        return result;
    }

    /**
     * Returns a new list of the actions merged under that parent reference, or an immutable empty
     * list when there are none.
     */
    protected <T extends ArtifactDto> List<WorkflowActionDto> getWorkflowActions(
            ReferenceDto<T> parent, Map<ReferenceDto<T>, Map<AlternateKey, WorkflowActionDto>> actionsPerParent) {
        List<WorkflowActionDto> result = Collections.emptyList();

        if (parent != null && actionsPerParent != null && actionsPerParent.size() > 0) {
            Map<AlternateKey, WorkflowActionDto> actions = actionsPerParent.get(parent);

            if (actions != null && actions.size() > 0) {
                result = new ArrayList<WorkflowActionDto>(actions.values());
            }
        }

        return result;
    }

    /**
     * Merge actions of inherited artifacts.
     *
     * @param hierarchy   the hierarchy of the parents (optional).
     * @param node        the parents of the actions (in case of inherited artifacts).
     * @param parents     the alternate keys referencing the parents of the actions.
     * @param actions     the actions that have to be merged.
     *
     * @return  the actions merged by their name and parent.
     */
    protected <T extends ArtifactDto> Map<ReferenceDto<T>, Map<AlternateKey, WorkflowActionDto>> mergeWorkflowActions(
            NodeHierarchy hierarchy, NodeHierarchy.Node node,
            Map<Integer, ReferenceDto<T>> parents, List<WorkflowActionDto> actions) {
        Map<ReferenceDto<T>, Map<AlternateKey, WorkflowActionDto>> result = Collections.emptyMap();

        if (actions != null && actions.size() > 0) {
            // With more than one action and a node deeper than level 1, actions are sorted by the
            // hierarchy level of their transition's parent, so addAction meets them in level order
            // and later ones overwrite earlier ones with the same key. Merge mode is on whenever a
            // node is given.
            if (actions.size() > 1 && node != null && node.getLevel() > 1) {
                Collections.sort(actions, new WorkflowActionDaoImpl.ActionTransitionLevelComparator<T>(hierarchy, parents));
            }

            result = new HashMap<ReferenceDto<T>, Map<AlternateKey, WorkflowActionDto>>(parents.size());

            for (WorkflowActionDto action : actions) {
                addAction(prepareWorkflowAction(parents, action), action, result, node != null);
            }
        }

        return result;
    }

    /**
     * Groups actions by parent reference and alternate key; an action whose parent reference is
     * null is dropped and null is returned. Without merge a later action simply replaces an
     * earlier one with the same key. With merge, NULL_ACTION removes the inherited entry;
     * otherwise the new action replaces it but takes over any ordinal, condition, attributes,
     * parameters, field updates and executor it leaves unset. Example: inherited ordinal 2 with
     * condition C, override without ordinal and with NULL_CONDITION, gives ordinal 2 and no
     * condition.
     */
    protected static <T extends ArtifactDto> WorkflowActionDto.AlternateKey addAction(
            ReferenceDto<T> parentRef, WorkflowActionDto action, Map<ReferenceDto<T>, Map<AlternateKey, WorkflowActionDto>> result, boolean merge) {
        if (parentRef != null && action != null) {
            Map<AlternateKey, WorkflowActionDto> transActions = result.get(parentRef);

            if (transActions == null) {
                result.put(parentRef, transActions = new HashMap<AlternateKey, WorkflowActionDto>());
            }

            AlternateKey actionKey = action.alternateKey();

            if (merge) {
                if (NULL_ACTION.equals(action.getCondition())) {
                    transActions.remove(actionKey);
                } else {
                    WorkflowActionDto overwritten = transActions.put(actionKey, action);

                    if (overwritten != null) {
                        // Keep inherited values unless overwritten
                        if (action.getOrdinal() == null) {
                            action.setOrdinal(overwritten.getOrdinal());
                        }

                        if (action.getCondition() == null) {
                            action.setCondition(overwritten.getCondition());
                        } else if (NULL_CONDITION.equals(action.getCondition())) {
                            action.setCondition(null);
                        }

                        mergeAttributes(action, overwritten.getAttributes());
                        mergeParameters(action, overwritten.getParameters());
                        mergeFieldUpdates(action, overwritten.getFieldUpdates());

                        if (action.getExecuteAs() == null) {
                            action.setExecuteAs(overwritten.getExecuteAs());
                        } else if (IdentifiableDto.equals(action.getExecuteAs(), NULL_USER)) {
                            action.setExecuteAs(null);
                        }
                    } else if (NULL_CONDITION.equals(action.getCondition())) {
                        action.setCondition(null);
                    }
                }
            } else {
                transActions.put(actionKey, action);
            }

            return actionKey;
        }

        return null;
    }

    /**
     * Each non-empty key map becomes a finished, sorted, read-only list; parents whose map is
     * empty are left out of the result.
     */
    protected <T extends ArtifactDto> Map<ReferenceDto<T>, List<WorkflowActionDto>> finishMerge(
             EntityCache entityCache, Map<ReferenceDto<T>, Map<AlternateKey, WorkflowActionDto>> merged) {
        Map<ReferenceDto<T>, List<WorkflowActionDto>> result = Collections.emptyMap();

        if (merged != null && merged.size() > 0) {
            result = new HashMap<ReferenceDto<T>, List<WorkflowActionDto>>(merged.size());

            for (Map.Entry<ReferenceDto<T>, Map<AlternateKey, WorkflowActionDto>> transition : merged.entrySet()) {
                Map<AlternateKey, WorkflowActionDto> transActions = transition.getValue();

                if (transActions != null && transActions.size() > 0) {
                    result.put(transition.getKey(),
                        finishWorkflowActions(entityCache, new ArrayList<WorkflowActionDto>(transActions.values())));
                }
            }
        }

        return result;
    }

    /**
     * An override value of null or the text "null" deletes the attribute from the action, and
     * every key the override mentions is withheld from inheritance; the remaining inherited
     * attributes are copied onto the action. Both maps are copied first so clearing and removing
     * while iterating touch neither source. Example: inherited {a: 1, b: 2}, override {b: "null",
     * c: 3} gives {a: 1, c: 3}.
     */
    protected static void mergeAttributes(WorkflowActionDto action, Map<String, Object> inheritedAttrs) {
        Map<String, Object> overwrittenAttrs = action.getAttributes();

        if (overwrittenAttrs != null && overwrittenAttrs.size() > 0) {
            overwrittenAttrs = new HashMap<String, Object>(overwrittenAttrs);

            if (inheritedAttrs != null && inheritedAttrs.size() > 0) {
                inheritedAttrs = new HashMap<String, Object>(inheritedAttrs);
            }

            for (Map.Entry<String, Object> overwrite : overwrittenAttrs.entrySet()) {
                if (overwrite.getValue() == null || "null".equals(overwrite.getValue())) {
                    action.clearAttribute(overwrite.getKey());
                }

                if (inheritedAttrs != null && inheritedAttrs.size() > 0) {
                    inheritedAttrs.remove(overwrite.getKey());
                }
            }
        }

        if (inheritedAttrs != null && inheritedAttrs.size() > 0) {
            for (Map.Entry<String, Object> inherited : inheritedAttrs.entrySet()) {
                action.setAttribute(inherited.getKey(), inherited.getValue());
            }
        }
    }

    /**
     * The inverse of mergeAttributes: override values equal to the inherited ones are cleared,
     * differing ones are kept, and inherited keys the override lacks are written as "null" so a
     * later merge deletes them. Example: inherited {a: 1, b: 2}, action {a: 1, c: 3} gives {c: 3,
     * b: "null"} and returns true.
     */
    protected static boolean diffAttributes(WorkflowActionDto action, Map<String, Object> inheritedAttrs) {
        boolean different = false;
        Map<String, Object> overwrittenAttrs = action.getAttributes();

        if (overwrittenAttrs != null && overwrittenAttrs.size() > 0) {
            overwrittenAttrs = new HashMap<String, Object>(overwrittenAttrs);

            if (inheritedAttrs != null && inheritedAttrs.size() > 0) {
                inheritedAttrs = new HashMap<String, Object>(inheritedAttrs);
            }

            for (Map.Entry<String, Object> overwrite : overwrittenAttrs.entrySet()) {
                if (overwrite.getKey() == null || overwrite.getValue() == null) {
                    continue;
                }

                Object inheritedValue = inheritedAttrs != null ? inheritedAttrs.remove(overwrite.getKey()) : null;

                if (inheritedValue != null && inheritedValue.equals(overwrite.getValue())) {
                    action.clearAttribute(overwrite.getKey());
                } else {
                    different = true;
                }
            }
        }

        if (inheritedAttrs != null && inheritedAttrs.size() > 0) {
            for (Map.Entry<String, Object> inherited : inheritedAttrs.entrySet()) {
                action.setAttribute(inherited.getKey(), "null");
            }

            different = true;
        }

        return different;
    }

    /**
     * Parameters are keyed by name and then offset, starting from the inherited ones. An override
     * with a default value, formula or rows replaces that slot; one with none of these removes it,
     * which is the form diffParameters writes for dropped parameters. Example: inherited p@0 = "x"
     * and p@1 = "y", override p@1 with no value, gives only p@0 = "x". No overrides leaves the
     * inherited list as is, and an empty result becomes null.
     */
    protected static void mergeParameters(WorkflowActionDto action, List<TrackerLayoutLabelDto> inherited) {
        List<TrackerLayoutLabelDto> parameters = inherited;
        List<TrackerLayoutLabelDto> overwritten = action.getParameters();

        if (overwritten != null && overwritten.size() > 0) {
            Map<String, Map<Integer, TrackerLayoutLabelDto>> merged = new TreeMap<String, Map<Integer, TrackerLayoutLabelDto>>();
            merged.putAll(WorkflowActionDto.parameterLookupMap(inherited));

            for (TrackerLayoutLabelDto parameter : overwritten) {
                if (parameter == null || parameter.getName() == null) {
                    continue;
                }

                Integer offset = parameter.getOffset() != null ? parameter.getOffset() : Integer.valueOf(0);
                Map<Integer, TrackerLayoutLabelDto> values = merged.get(parameter.getName());

                if (values == null) {
                    merged.put(parameter.getName(), values = new TreeMap<Integer, TrackerLayoutLabelDto>());
                }

                if (parameter.getDefaultValue() != null || parameter.getFormula() != null || parameter.getRows() != null) {
                    values.put(offset, parameter);
                    continue;
                }

                values.remove(offset);
            }

            if (merged.size() > 0) {
                parameters = WorkflowActionDto.fieldList(merged.values());

                if (parameters.isEmpty()) {
                    parameters = null;
                }
            } else {
                parameters = null;
            }
        }

        action.setParameters(parameters);
    }

    /**
     * The inverse of mergeParameters: override entries equal to the inherited entry at the same
     * name and offset are dropped, differing or new ones are kept, and inherited entries the
     * override lacks become entries with only name and offset, which mergeParameters reads as
     * removals. Returns false and sets null parameters when nothing deviates.
     */
    protected static boolean diffParameters(WorkflowActionDto action, List<TrackerLayoutLabelDto> inherited) {
        Map<String, Map<Integer, TrackerLayoutLabelDto>> templates = WorkflowActionDto.parameterLookupMap(inherited);
        List<TrackerLayoutLabelDto> delta = null;
        List<TrackerLayoutLabelDto> overwritten = action.getParameters();

        if (overwritten != null && overwritten.size() > 0) {
            delta = new ArrayList<TrackerLayoutLabelDto>(overwritten.size());
            for (TrackerLayoutLabelDto parameter : overwritten) {
                if (parameter == null || parameter.getName() == null) {
                    continue;
                }

                TrackerLayoutLabelDto template = null;
                Map<Integer, TrackerLayoutLabelDto> values = templates.get(parameter.getName());

                if (values != null) {
                    template = values.remove(parameter.getOffset() != null ? parameter.getOffset() : Integer.valueOf(0));

                    if (values.isEmpty()) {
                        templates.remove(parameter.getName());
                    }
                }

                if (template == null || !WorkflowActionDto.equalFieldUpdate(parameter, template)) {
                    delta.add(parameter);
                    continue;
                }
            }
        }

        if (templates.size() > 0) {
            if (delta == null) {
                delta = new ArrayList<TrackerLayoutLabelDto>(templates.size());
            }

            for (Map<Integer, TrackerLayoutLabelDto> parameter : templates.values()) {
                for (TrackerLayoutLabelDto value : parameter.values()) {
                    TrackerLayoutLabelDto ignore = new TrackerLayoutLabelDto();
                    ignore.setName(value.getName());
                    ignore.setOffset(value.getOffset());
                    delta.add(ignore);
                }
            }
        }

        if (delta != null && delta.size() > 0) {
            action.setParameters(delta);
            return true;
        }

        action.setParameters(null);
        return false;
    }

    /**
     * Like mergeParameters, but keyed by WorkflowActionDto.fieldUpdateId and offset; an override
     * counts as a value when any of flags, rows, default value, formula or required is set, and
     * otherwise removes the inherited entry at that slot. An empty result becomes null.
     */
    protected static void mergeFieldUpdates(WorkflowActionDto action, List<TrackerLayoutLabelDto> inherited) {
        List<TrackerLayoutLabelDto> fieldUpdates = inherited;
        List<TrackerLayoutLabelDto> overwritten = action.getFieldUpdates();

        if (overwritten != null && overwritten.size() > 0) {
            Map<Integer, Map<Integer, TrackerLayoutLabelDto>> merged = new TreeMap<Integer, Map<Integer, TrackerLayoutLabelDto>>();
            merged.putAll(WorkflowActionDto.fieldUpdateLookupMap(inherited));

            for (TrackerLayoutLabelDto field : overwritten) {
                if (field == null || field.getId() == null) {
                    continue;
                }

                Integer updateId = WorkflowActionDto.fieldUpdateId(field);
                Integer offset = field.getOffset() != null ? field.getOffset() : Integer.valueOf(0);
                Map<Integer, TrackerLayoutLabelDto> values = merged.get(updateId);

                if (values == null) {
                    merged.put(updateId, values = new TreeMap<Integer, TrackerLayoutLabelDto>());
                }

                if (field.getFlags() != null || field.getRows() != null || field.getDefaultValue() != null || field.getFormula() != null || field.getRequired() != null) {
                    values.put(offset, field);
                    continue;
                }

                values.remove(offset);
            }

            if (merged.size() > 0) {
                fieldUpdates = WorkflowActionDto.fieldList(merged.values());

                if (fieldUpdates.isEmpty()) {
                    fieldUpdates = null;
                }
            } else {
                fieldUpdates = null;
            }
        }

        action.setFieldUpdates(fieldUpdates);
    }

    /**
     * Keeps field updates that differ from the inherited entry with the same key and offset, and
     * turns inherited entries that the override lacks into entries carrying only id, cols and
     * offset, which match the removal case of mergeFieldUpdates. Returns false and clears the list
     * when nothing deviates.
     */
    protected static boolean diffFieldUpdates(WorkflowActionDto action, List<TrackerLayoutLabelDto> inherited) {
        Map<Integer, Map<Integer, TrackerLayoutLabelDto>> templates = WorkflowActionDto.fieldUpdateLookupMap(inherited);
        List<TrackerLayoutLabelDto> delta = null;
        List<TrackerLayoutLabelDto> overwritten = action.getFieldUpdates();

        if (overwritten != null && overwritten.size() > 0) {
            delta = new ArrayList<TrackerLayoutLabelDto>(overwritten.size());
            for (TrackerLayoutLabelDto field : overwritten) {
                if (field == null || field.getId() == null) {
                    continue;
                }

                Integer updateId = WorkflowActionDto.fieldUpdateId(field);
                TrackerLayoutLabelDto template = null;
                Map<Integer, TrackerLayoutLabelDto> values = templates.get(updateId);

                if (values != null) {
                    template = values.remove(field.getOffset() != null ? field.getOffset() : Integer.valueOf(0));

                    if (values.isEmpty()) {
                        templates.remove(updateId);
                    }
                }

                if (template == null || !WorkflowActionDto.equalFieldUpdate(field, template)) {
                    delta.add(field);
                }
            }
        }

        if (templates.size() > 0) {
            if (delta == null) {
                delta = new ArrayList<TrackerLayoutLabelDto>(templates.size());
            }

            for (Map<Integer, TrackerLayoutLabelDto> field : templates.values()) {
                for (TrackerLayoutLabelDto value : field.values()) {
                    TrackerLayoutLabelDto dontUpdate = new TrackerLayoutLabelDto();
                    dontUpdate.setId(value.getId());
                    dontUpdate.setCols(value.getCols());
                    dontUpdate.setOffset(value.getOffset());
                    delta.add(dontUpdate);
                }
            }
        }

        if (delta != null && delta.size() > 0) {
            action.setFieldUpdates(delta);
            return true;
        }

        action.setFieldUpdates(null);
        return false;
    }

    /**
     * Drop deviating attributes from inherited action.
     *
     * @param action    the current action override.
     * @param template  the inherited action override to compare with.
     *
     * @return  true on differences.
     */
    public boolean diff(WorkflowActionDto action, WorkflowActionDto template) {
        // Changes the action in place, setting every property equal to the template to null so
        // only deviations remain. With a null action it returns false, and with no template it
        // returns true without changes. A missing condition or executor against the template
        // becomes NULL_CONDITION or NULL_USER, so merging clears it instead of inheriting; a
        // condition with a name but no id is also replaced by NULL_CONDITION. Example: template
        // ordinal 3 and action ordinal 3 gives a null ordinal.
        boolean different = false;

        if (action == null) {
            return different;
        }

        if (template == null) {
            different = true;  // Create new action
        } else {
            if (IdentifiableDto.compareInteger(action.getOrdinal(), template.getOrdinal()) != 0) {
                different = true;
            } else {
                action.setOrdinal(null);
            }

            if (IdentifiableDto.equals(action.getCondition(), template.getCondition())) {
                action.setCondition(null);
            } else {
                if (action.getCondition() == null || action.getCondition().getId() == null) {
                    action.setCondition(NULL_CONDITION);
                }

                different = true;
            }

            if (diffAttributes(action, template.getAttributes())) {
                different = true;
            }

            if (diffParameters(action, template.getParameters())) {
                different = true;
            }

            if (diffFieldUpdates(action, template.getFieldUpdates())) {
                different = true;
            }

            if (IdentifiableDto.equals(action.getExecuteAs(), template.getExecuteAs())) {
                action.setExecuteAs(null);
            } else {
                if (action.getExecuteAs() == null || action.getExecuteAs().getId() == null) {
                    action.setExecuteAs(NULL_USER);
                }

                different = true;
            }
        }

        return different;
    }

    /**
     * Set anomalies of actions of a transition to match with an inherited one.
     *
     * @param transition   the transition to check.
     * @param template     the inherited template to compare with.
     *
     * @return  true on differences.
     */
    public <T extends ArtifactDto & WorkflowActionHolder> boolean actionsDiff(T transition, T template) {
        boolean different = false;

        if (transition == null) {
            return different;
        }

        if (template == null) {  // Create new actions
            different = true;
        } else {
            // Each valid, unique action of the transition is cloned if read-only and diffed
            // against the template action with the same key, which is taken out of the lookup;
            // only deviating actions enter the delta. Template actions left over become
            // NULL_ACTION copies without id, attributes, parameters or field updates, parented to
            // the transition, so merging later removes them. The transition's list is replaced
            // only when something differs.
            Map<AlternateKey, WorkflowActionDto> templateActions = WorkflowActionDto.createLookupMapByAlternateKey(template.getActions());
            List<WorkflowActionDto> delta = null;
            List<WorkflowActionDto> actions = transition.getActions();

            if (actions != null && actions.size() > 0) {
                Set<AlternateKey> unique = new HashSet<AlternateKey>(actions.size());
                delta = new ArrayList<WorkflowActionDto>(actions.size());
                for (WorkflowActionDto action : actions) {
                    AlternateKey ak = null;

                    if (action == null || action.getName() == null || !unique.add(ak = action.alternateKey())) {
                        logger.warn("Invalid/Duplicate action " + action + " for transition " + transition);
                        continue;
                    }

                    if (action instanceof ReadOnlyDto) {
                        action = action.clone();
                    }

                    if (diff(action, templateActions.remove(ak))) {
                        delta.add(action);
                        different = true;
                    }
                }
            }

            if (templateActions.size() > 0) {
                if (delta == null) {
                    delta = new ArrayList<WorkflowActionDto>(templateActions.size());
                }

                for (WorkflowActionDto action : templateActions.values()) {
                    // The copy constructor is given empty attribute, parameter and field-update
                    // collections, so the removal marker carries none of the template's content.
                    action = new WorkflowActionDto(action, Collections.emptyMap(), Collections.emptyList(), Collections.emptyList());
                    action.setId(null);
                    action.setParent(transition);
                    action.setOwner(transition.getLastModifiedBy());
                    action.setCreatedAt(transition.getLastModifiedAt());
                    action.setLastModifiedBy(transition.getLastModifiedBy());
                    action.setLastModifiedAt(transition.getLastModifiedAt());
                    action.setCondition(NULL_ACTION);
                    action.setExecuteAs(null);
                    action.setComment(null);
                    delta.add(action);
                }

                different = true;
            }

            if (different) {
                transition.setActions(delta);
            }
        }

        return different;
    }

    @Override
    public List<WorkflowActionDto> redirectWorkflowActions(UserDto user, List<WorkflowActionDto> actions, ReferenceReplacements mapping) {
        List<WorkflowActionDto> result = null;
        boolean modified = false;

        if (actions != null && actions.size() > 0 && mapping != null && mapping.hasReplacements()) {
            result = new ArrayList<WorkflowActionDto>(actions.size());

            for (WorkflowActionDto action : actions) {
                WorkflowActionDto redirected = redirect(action, mapping);

                if (redirected != null) {
                    modified = true;
                    result.add(redirected);
                } else {
                    result.add(action);
                }
            }
        }

        return modified ? result : null;
    }

    /**
     * Returns a clone only when something changed: the foreign filter's tracker was replaced, a
     * string attribute had reference ids rewritten by the mapping, or a parameter or field update
     * default value was rewritten. The clone is made lazily once and collects all changes, and the
     * original action is never altered; null means nothing to redirect.
     */
    public static WorkflowActionDto redirect(WorkflowActionDto action, ReferenceReplacements mapping) {
        WorkflowActionDto result = null;

        if (action != null && mapping != null && mapping.hasReplacements()) {
            ForeignTrackerItemFilterDto redirected = redirect(action.getForeignItemFilter(), mapping);

            if (redirected != null) {
                result = action.clone();
                result.setForeignItemFilter(redirected);
            }

            Map<String, Object> attributes = action.getAttributes();

            if (attributes != null && attributes.size() > 0) {
                for (String name : attributes.keySet()) {
                    Object value = action.getAttribute(name);

                    if (value instanceof String) {
                        String redirect = RegexpUtils.replaceAllRegexpMatches((String) value, ReferenceReplacements.REF_ID_PATTERN, mapping);

                        if (redirect != null && !redirect.equals(value)) {
                            if (result == null) {
                                result = action.clone();
                            }

                            result.setAttribute(name, redirect);
                        }
                    }
                }
            }

            List<TrackerLayoutLabelDto> parameters = action.getParameters();

            if (parameters != null && parameters.size() > 0) {
                List<TrackerLayoutLabelDto> parameters_ = new ArrayList<TrackerLayoutLabelDto>(parameters.size());
                boolean overridden = false;

                for (TrackerLayoutLabelDto parameter : parameters) {
                    TrackerLayoutLabelDto override = redirect(parameter, mapping, false);

                    if (override != null) {
                        overridden = true;
                        parameters_.add(override);
                    } else {
                        parameters_.add(parameter);
                    }
                }

                if (overridden) {
                    if (result == null) {
                        result = action.clone();
                    }

                    result.setParameters(parameters_);
                }
            }

            List<TrackerLayoutLabelDto> updates = action.getFieldUpdates();

            if (updates != null && updates.size() > 0) {
                List<TrackerLayoutLabelDto> updates_ = new ArrayList<TrackerLayoutLabelDto>(updates.size());
                boolean overridden = false;

                for (TrackerLayoutLabelDto update : updates) {
                    TrackerLayoutLabelDto override = redirect(update, mapping, false);

                    if (override != null) {
                        overridden = true;
                        updates_.add(override);
                    } else {
                        updates_.add(update);
                    }
                }

                if (overridden) {
                    if (result == null) {
                        result = action.clone();
                    }

                    result.setFieldUpdates(updates_);
                }
            }
        }

        return result;
    }

    /**
     * Only the tracker is replaced, looked up in the mapping as a tracker reference; status and
     * field are kept. A filter that knows only its field id gets a bare label with that id.
     * Returns null when the mapping has no replacement.
     */
    public static ForeignTrackerItemFilterDto redirect(ForeignTrackerItemFilterDto filter, ReferenceReplacements mapping) {
        ForeignTrackerItemFilterDto result = null;

        if (filter != null && filter.getId() != null && mapping != null) {
            ReferenceDto<?> redirect = mapping.getReplacement(EntityCache.TRACKER_TYPE, filter.getId());

            if (redirect != null) {
                TrackerLayoutLabelDto refField = filter.getField();

                if (refField == null) {
                    refField = new TrackerLayoutLabelDto();
                    refField.setId(filter.getFieldId());
                }

                result = new ForeignTrackerItemFilterDto(redirect, filter.getStatusId(), refField, filter.isOutgoing());
            }
        }

        return result;
    }

    /**
     * Builds a new key only when the key's foreign filter is redirected; otherwise null.
     */
    public static AlternateKey redirect(AlternateKey actionKey, ReferenceReplacements mapping) {
        AlternateKey result = null;

        if (actionKey != null) {
            ForeignTrackerItemFilterDto redirected = redirect(actionKey.getForeignItemFilter(), mapping);

            if (redirected != null) {
                result = new AlternateKey(actionKey, redirected);
            }
        }

        return result;
    }

    /**
     * When the default value changes under the mapping, returns a LinkedLayoutLabelDto that layers
     * a label holding just the new value over the original. When nothing changes, defaultUpdate
     * decides the result: true returns the input itself, which WorkflowActionChange.update relies
     * on to compare and copy values, and false returns null to signal "unchanged".
     */
    public static TrackerLayoutLabelDto redirect(TrackerLayoutLabelDto update, ReferenceReplacements mapping, boolean defaultUpdate) {
        TrackerLayoutLabelDto result = defaultUpdate ? update : null;

        if (update != null && update.getDefaultValue() != null && mapping != null) {
            String redirect = RegexpUtils.replaceAllRegexpMatches(update.getDefaultValue(), ReferenceReplacements.REF_ID_PATTERN, mapping);

            if (redirect != null && !redirect.equals(update.getDefaultValue())) {
                TrackerLayoutLabelDto override = new TrackerLayoutLabelDto();
                override.setDefaultValue(redirect);

                result = new LinkedLayoutLabelDto(override, update);
            }
        }

        return result;
    }

    /**
     * Compare the levels of the parents of these actions.
     */
    public static class ActionTransitionLevelComparator<T extends ArtifactDto> extends NodeHierarchy.NodeLevelComparator {

        /**
         * Maps a parent transition id to its reference, as built by alternateKeyLookupMap.
         */
        private Map<Integer, ReferenceDto<T>> parentRefs;

        public ActionTransitionLevelComparator(NodeHierarchy hierarchy, Map<Integer, ReferenceDto<T>> parentRefs) {
            super(hierarchy);
            this.parentRefs = parentRefs;
        }

        /**
         * An action is ranked by the parent of its transition, taken from the reference map; an
         * action whose parent is unknown is passed on unchanged to the base comparator.
         */
        protected int getLevel(Object obj) {
            if (obj instanceof WorkflowActionDto) {
                WorkflowActionDto action = (WorkflowActionDto) obj;

                if (action.getParent() != null) {
                    ReferenceDto<T> parentRef = parentRefs.get(action.getParent().getId());

                    if (parentRef != null) {
                        obj = parentRef.getDto().getParent();
                    }
                }
            }

            return super.getLevel(obj);
        }
    }

    /**
     * Difference of a workflow action.
     */
    public static class WorkflowActionChange {

        /**
         * The parameter maps are keyed by name and then offset, and the update maps by
         * WorkflowActionDto.fieldUpdateId and then offset; the changed maps list, per key, the
         * offsets that differ between old and new.
         */
        private WorkflowActionDto oldAction;
        private WorkflowActionDto newAction;
        private Map<String, Map<Integer, TrackerLayoutLabelDto>> oldParams;
        private Map<String, Map<Integer, TrackerLayoutLabelDto>> newParams;
        private Map<Integer, Map<Integer, TrackerLayoutLabelDto>> oldUpdates;
        private Map<Integer, Map<Integer, TrackerLayoutLabelDto>> newUpdates;
        private Set<String> changedAttrs;
        private Map<String, Set<Integer>> changedParams;
        private Map<Integer, Set<Integer>> changedUpdates;
        private boolean changedOrdinal;
        private boolean changedCondition;
        private boolean changedExecuteAs;

        /**
         * Compute difference.
         *
         * @param oldAction  the old action (may be null if created).
         * @param newAction  the new action (may be null if deleted).
         */
        public WorkflowActionChange(WorkflowActionDto oldAction, WorkflowActionDto newAction) {
            // Four cases: with both actions every difference is computed; with only the old action
            // all its attributes, parameters and updates count as changed (deleted); with only the
            // new action all of its count as changed (added); with neither all sets are empty. The
            // ordinal, condition and executor flags are computed only when both actions exist and
            // stay false otherwise.
            this.oldAction = oldAction;
            this.newAction = newAction;
            this.oldParams = WorkflowActionDto.parameterLookupMap(oldAction != null ? oldAction.getParameters() : null);
            this.newParams = WorkflowActionDto.parameterLookupMap(newAction != null ? newAction.getParameters() : null);
            this.oldUpdates = WorkflowActionDto.fieldUpdateLookupMap(oldAction != null ? oldAction.getFieldUpdates() : null);
            this.newUpdates = WorkflowActionDto.fieldUpdateLookupMap(newAction != null ? newAction.getFieldUpdates() : null);

            if (oldAction != null) {
                if (newAction != null) {
                    this.changedAttrs = new TreeSet<String>();
                    this.changedParams = new TreeMap<String, Set<Integer>>();
                    this.changedUpdates = new TreeMap<Integer, Set<Integer>>();

                    // Each new attribute is compared with the old value removed from a sorted
                    // copy; keys left in the copy existed only before. Example: old {a: 1, b: 2}
                    // and new {a: 1, c: 3} give changed {b, c}.
                    Map<String, Object> oldAttrs = new TreeMap<String, Object>(oldAction.getAttributes());

                    for (Map.Entry<String, Object> attr : newAction.getAttributes().entrySet()) {
                        String newParam = attr.getKey();
                        Object newValue = attr.getValue();
                        Object oldValue = oldAttrs.remove(newParam);

                        if (!(newValue == oldValue || (newValue != null && newValue.equals(oldValue)))) {  // Value changed?
                            changedAttrs.add(newParam);
                        }
                    }

                    changedAttrs.addAll(oldAttrs.keySet());

                    // The offset maps are copied before removing from them, because oldParams
                    // itself must stay intact for update() later.
                    Map<String, Map<Integer, TrackerLayoutLabelDto>> oldParams_ = new HashMap<String, Map<Integer, TrackerLayoutLabelDto>>(oldParams);
                    for (Map.Entry<String, Map<Integer, TrackerLayoutLabelDto>> entry : oldParams_.entrySet()) {
                        if (entry.getValue() != null && entry.getValue().size() > 0) {
                            entry.setValue(new TreeMap<Integer, TrackerLayoutLabelDto>(entry.getValue()));
                        }
                    }

                    if (newAction.getParameters() != null && newAction.getParameters().size() > 0) {
                        for (TrackerLayoutLabelDto parameter : newAction.getParameters()) {
                            if (parameter == null || parameter.getName() == null) {
                                continue;
                            }

                            Integer offset = parameter.getOffset() != null ? parameter.getOffset() : Integer.valueOf(0);
                            TrackerLayoutLabelDto oldVal = null;
                            Map<Integer, TrackerLayoutLabelDto> oldValues = oldParams_.get(parameter.getName());

                            if (oldValues != null) {
                                oldVal = oldValues.remove(offset);

                                if (oldValues.isEmpty()) {
                                    oldParams_.remove(parameter.getName());
                                }
                            }

                            // A new parameter that differs from the old one at the same name and
                            // offset, including one with no old counterpart, records its offset.
                            if (!WorkflowActionDto.equalFieldUpdate(parameter, oldVal)) {  // Parameter changed?
                                Set<Integer> offsets = changedParams.get(parameter.getName());

                                if (offsets == null) {
                                    changedParams.put(parameter.getName(), offsets = new TreeSet<Integer>());
                                }

                                offsets.add(offset);
                            }
                        }
                    }

                    // Old offsets left over had no new counterpart and are recorded as deletions.
                    for (Map.Entry<String, Map<Integer, TrackerLayoutLabelDto>> oldParam : oldParams_.entrySet()) {  // Deleted parameters?
                        Map<Integer, TrackerLayoutLabelDto> oldValues = oldParam.getValue();

                        if (oldValues != null && oldValues.size() > 0) {
                            Set<Integer> offsets = changedParams.get(oldParam.getKey());

                            if (offsets == null) {
                                changedParams.put(oldParam.getKey(), oldValues.keySet());
                            } else {
                                offsets.addAll(oldValues.keySet());
                            }
                        }
                    }

                    // The same copy-and-remove comparison as for parameters, applied to field
                    // updates keyed by fieldUpdateId.
                    Map<Integer, Map<Integer, TrackerLayoutLabelDto>> checklist = new HashMap<Integer, Map<Integer, TrackerLayoutLabelDto>>(oldUpdates);
                    for (Map.Entry<Integer, Map<Integer, TrackerLayoutLabelDto>> entry : checklist.entrySet()) {
                        Map<Integer, TrackerLayoutLabelDto> oldValues = entry.getValue();

                        if (oldValues != null && oldValues.size() > 0) {
                            entry.setValue(new TreeMap<Integer, TrackerLayoutLabelDto>(oldValues));
                        }
                    }

                    if (newAction.getFieldUpdates() != null && newAction.getFieldUpdates().size() > 0) {
                        for (TrackerLayoutLabelDto newUpdate : newAction.getFieldUpdates()) {
                            if (newUpdate == null) {
                                continue;
                            }

                            Integer updateId = WorkflowActionDto.fieldUpdateId(newUpdate);
                            Integer offset = newUpdate.getOffset() != null ? newUpdate.getOffset() : Integer.valueOf(0);
                            TrackerLayoutLabelDto oldUpdate = null;
                            Map<Integer, TrackerLayoutLabelDto> oldValues = checklist.get(updateId);

                            if (oldValues != null) {
                                oldUpdate = oldValues.remove(offset);

                                if (oldValues.isEmpty()) {
                                    checklist.remove(updateId);
                                }
                            }

                            if (!WorkflowActionDto.equalFieldUpdate(newUpdate, oldUpdate)) {  // Field update changed?
                               Set<Integer> offsets = changedUpdates.get(updateId);

                               if (offsets == null) {
                                   changedUpdates.put(updateId, offsets = new TreeSet<Integer>());
                               }

                               offsets.add(offset);
                            }
                        }
                    }

                    for (Map.Entry<Integer, Map<Integer, TrackerLayoutLabelDto>> oldUpdate : checklist.entrySet()) {  // Deleted field updates?
                        Map<Integer, TrackerLayoutLabelDto> oldValues = oldUpdate.getValue();

                        if (oldValues != null && oldValues.size() > 0) {
                            Set<Integer> offsets = changedUpdates.get(oldUpdate.getKey());

                            if (offsets == null) {
                                changedUpdates.put(oldUpdate.getKey(), oldValues.keySet());
                            } else {
                                offsets.addAll(oldValues.keySet());
                            }
                        }
                    }

                    // The condition counts as changed when its id or its name differs.
                    this.changedOrdinal = IdentifiableDto.compareInteger(oldAction.getOrdinal(), newAction.getOrdinal()) != 0;
                    this.changedCondition = !IdentifiableDto.equals(oldAction.getCondition(), newAction.getCondition()) ||
                        NamedDto.compareNames(oldAction.getCondition(), newAction.getCondition()) != 0;
                    this.changedExecuteAs = !IdentifiableDto.equals(oldAction.getExecuteAs(), newAction.getExecuteAs());
                } else {
                    this.changedAttrs = oldAction.getAttributes().keySet();
                    this.changedParams = new TreeMap<String, Set<Integer>>();
                    this.changedUpdates = new TreeMap<Integer, Set<Integer>>();

                    for (Map.Entry<String, Map<Integer, TrackerLayoutLabelDto>> oldParam : oldParams.entrySet()) {
                        Map<Integer, TrackerLayoutLabelDto> oldValues = oldParam.getValue();

                        if (oldValues != null && oldValues.size() > 0) {
                            changedParams.put(oldParam.getKey(), oldValues.keySet());  // Deleted parameters
                        }
                    }

                    for (Map.Entry<Integer, Map<Integer, TrackerLayoutLabelDto>> oldUpdate : oldUpdates.entrySet()) {
                        Map<Integer, TrackerLayoutLabelDto> oldValues = oldUpdate.getValue();

                        if (oldValues != null && oldValues.size() > 0) {
                            changedUpdates.put(oldUpdate.getKey(), oldValues.keySet());  // Deleted field updates
                        }
                    }
                }
            } else if (newAction != null) {
                this.changedAttrs = newAction.getAttributes().keySet();
                this.changedParams = new TreeMap<String, Set<Integer>>();
                this.changedUpdates = new TreeMap<Integer, Set<Integer>>();

                for (Map.Entry<String, Map<Integer, TrackerLayoutLabelDto>> newParam : newParams.entrySet()) {
                    Map<Integer, TrackerLayoutLabelDto> newValues = newParam.getValue();

                    if (newValues != null && newValues.size() > 0) {
                        changedParams.put(newParam.getKey(), newValues.keySet());  // New parameters
                    }
                }

                for (Map.Entry<Integer, Map<Integer, TrackerLayoutLabelDto>> newUpdate : newUpdates.entrySet()) {
                    Map<Integer, TrackerLayoutLabelDto> newValues = newUpdate.getValue();

                    if (newValues != null && newValues.size() > 0) {
                        changedUpdates.put(newUpdate.getKey(), newValues.keySet());  // New field updates
                    }
                }
            } else {
                this.changedAttrs = Collections.emptySet();
                this.changedParams = Collections.emptyMap();
                this.changedUpdates = Collections.emptyMap();
            }
        }

        public WorkflowActionDto getOldAction() {
            return oldAction;
        }

        public WorkflowActionDto getNewAction() {
            return newAction;
        }

        public Map<String, Set<Integer>> getChangedParams() {
            return changedParams;
        }

        public Map<Integer, Set<Integer>> getChangedUpdates() {
            return changedUpdates;
        }

        /**
         * @return true if ordinal has been changed.
         */
        public boolean isOrdinalChanged() {
            return changedOrdinal;
        }

        /**
         * @return true if condition has been changed.
         */
        public boolean isConditionChanged() {
            return changedCondition;
        }

        /**
         * @return true if execute as user has been changed.
         */
        public boolean isExecuteAsChanged() {
            return changedExecuteAs;
        }

        /**
         * Create new action with deviations redirected from removed to actual items.
         *
         * @param mapping   the replacements (might be null).
         *
         * @return  the action with redirected mapping or null on no match.
         */
        public WorkflowActionDto create(ReferenceReplacements mapping) {
            // For a created action, returns a redirected copy with its id cleared; null when there
            // is no mapping or nothing to redirect.
            WorkflowActionDto result = null;

            if (newAction != null && mapping != null && (result = WorkflowActionDaoImpl.redirect(newAction, mapping)) != null) {
                result.setId(null);
            }

            return result;
        }

        /**
         * Override attributes of an action.
         *
         * @param action   the action to override.
         * @param mapping  the replacements (might be null).
         *
         * @return  the override with missing items (restored/added) removed or null on no match.
         */
        public WorkflowActionDto update(WorkflowActionDto action, ReferenceReplacements mapping) {
            // A three-way merge: each changed aspect takes the new value on the given override
            // only where the override still equals the old value, so local deviations survive. The
            // override is cloned lazily, and null is returned when nothing was applied or when the
            // override or new action is missing.
            WorkflowActionDto result = null;

            if (action == null || newAction == null) {
                return null;
            }

            // Example: ordinal changed from 1 to 2; an override still at 1 becomes 2, one at 5
            // keeps 5.
            if (changedOrdinal && oldAction != null && IdentifiableDto.compareInteger(action.getOrdinal(), oldAction.getOrdinal()) == 0) {
                result = action.clone();
                result.setOrdinal(newAction.getOrdinal());
            }

            if (changedCondition && oldAction != null && IdentifiableDto.equals(action.getCondition(), oldAction.getCondition()) &&
                    NamedDto.compareNames(action.getCondition(), oldAction.getCondition()) == 0) {
                if (result == null) {
                    result = action.clone();
                }

                result.setCondition(newAction.getCondition());
            }

            // The old value is redirected through the mapping before comparing, so an override
            // that was itself redirected still matches. An override with no value also takes the
            // new value, which is redirected as well.
            if (changedAttrs.size() > 0) {
                for (String name : changedAttrs) {
                    Object attValue = action.getAttribute(name);
                    Object oldValue = oldAction != null ? oldAction.getAttribute(name) : null;

                    if (oldValue instanceof String && mapping != null) {
                        oldValue = RegexpUtils.replaceAllRegexpMatches((String) oldValue, ReferenceReplacements.REF_ID_PATTERN, mapping);
                    }

                    if (attValue != null && !attValue.equals(oldValue)) {
                        continue;
                    }

                    Object newValue = newAction.getAttribute(name);

                    if (newValue instanceof String && mapping != null) {
                        newValue = RegexpUtils.replaceAllRegexpMatches((String) newValue, ReferenceReplacements.REF_ID_PATTERN, mapping);
                    }

                    if (result == null) {
                        result = action.clone();
                    }

                    result.setAttribute(name, newValue);
                }
            }

            // For each changed name and offset, the override's slot is taken out of its lookup
            // map. If the slot is empty or equal to the redirected old value, the redirected new
            // value is used, or the slot is dropped when the new action lacks it; otherwise the
            // local value stays. Slots of the override not involved in any change are added back
            // afterwards, and the list is replaced only when something changed.
            if (changedParams.size() > 0) {
                Map<String, Map<Integer, TrackerLayoutLabelDto>> lookupMap = WorkflowActionDto.parameterLookupMap(action.getParameters());
                Map<String, Map<Integer, TrackerLayoutLabelDto>> parameters = new TreeMap<String, Map<Integer, TrackerLayoutLabelDto>>();
                boolean modified = false;

                for (Map.Entry<String, Set<Integer>> changed : changedParams.entrySet()) {
                    Set<Integer> offsets = changed.getValue();

                    if (offsets != null && offsets.size() > 0) {
                        Map<Integer, TrackerLayoutLabelDto> values = lookupMap.get(changed.getKey());
                        Map<Integer, TrackerLayoutLabelDto> oldVals = oldParams.get(changed.getKey());
                        Map<Integer, TrackerLayoutLabelDto> newVals = newParams.get(changed.getKey());
                        Map<Integer, TrackerLayoutLabelDto> updVals = new TreeMap<Integer, TrackerLayoutLabelDto>();

                        for (Integer offset : offsets) {
                            TrackerLayoutLabelDto parameter   = values != null    ? values.remove(offset) : null;
                            TrackerLayoutLabelDto oldParam    = WorkflowActionDaoImpl.redirect(oldVals != null ? oldVals.get(offset) : null, mapping, true);

                            if (parameter == null || WorkflowActionDto.equalFieldUpdate(parameter, oldParam)) {  // No intermediate change
                                TrackerLayoutLabelDto newParam = WorkflowActionDaoImpl.redirect(newVals != null ? newVals.get(offset) : null, mapping, true);

                                if (newParam != null) {
                                    updVals.put(offset, newParam);
                                    modified = true;
                                } else if (parameter != null) {
                                    modified = true;
                                }
                            } else if (parameter != null) {
                                updVals.put(offset, parameter);
                            }
                        }

                        parameters.put(changed.getKey(), updVals);
                    }
                }

                for (Map.Entry<String, Map<Integer, TrackerLayoutLabelDto>> parameter : lookupMap.entrySet()) {
                    Map<Integer, TrackerLayoutLabelDto> values = parameter.getValue();

                    if (values != null && values.size() > 0) {
                        Map<Integer, TrackerLayoutLabelDto> updVals = parameters.get(parameter.getKey());

                        if (updVals == null) {
                            parameters.put(parameter.getKey(), values);
                        } else {
                            updVals.putAll(values);
                        }
                    }
                }

                if (modified) {
                    if (result == null) {
                        result = action.clone();
                    }

                    result.setParameters(WorkflowActionDto.fieldList(parameters.values()));
                }
            }

            // The same three-way merge as for parameters, applied to field updates keyed by
            // fieldUpdateId and offset.
            if (changedUpdates.size() > 0) {
                Map<Integer, Map<Integer, TrackerLayoutLabelDto>> lookupMap = WorkflowActionDto.fieldUpdateLookupMap(action.getFieldUpdates());
                Map<Integer, Map<Integer, TrackerLayoutLabelDto>> fieldUpdates = new TreeMap<Integer, Map<Integer, TrackerLayoutLabelDto>>();
                boolean modified = false;

                for (Map.Entry<Integer, Set<Integer>> changed : changedUpdates.entrySet()) {
                    Set<Integer> offsets = changed.getValue();

                    if (offsets != null && offsets.size() > 0) {
                        Map<Integer, TrackerLayoutLabelDto> values = lookupMap.get(changed.getKey());
                        Map<Integer, TrackerLayoutLabelDto> oldVals = oldUpdates.get(changed.getKey());
                        Map<Integer, TrackerLayoutLabelDto> newVals = newUpdates.get(changed.getKey());
                        Map<Integer, TrackerLayoutLabelDto> updVals = new TreeMap<Integer, TrackerLayoutLabelDto>();

                        for (Integer offset : offsets) {
                            TrackerLayoutLabelDto fieldUpdate = values != null    ? values.remove(offset) : null;
                            TrackerLayoutLabelDto oldUpdate   = WorkflowActionDaoImpl.redirect(oldVals != null ? oldVals.get(offset) : null, mapping, true);

                            if (fieldUpdate == null || WorkflowActionDto.equalFieldUpdate(fieldUpdate, oldUpdate)) {  // No intermediate change
                                TrackerLayoutLabelDto newUpdate = WorkflowActionDaoImpl.redirect(newVals != null ? newVals.get(offset) : null, mapping, true);

                                if (newUpdate != null) {
                                    updVals.put(offset, newUpdate);
                                    modified = true;
                                } else if (fieldUpdate != null) {
                                    modified = true;
                                }
                            } else if (fieldUpdate != null) {
                                updVals.put(offset, fieldUpdate);
                            }
                        }

                        fieldUpdates.put(changed.getKey(), updVals);
                    }
                }

                for (Map.Entry<Integer, Map<Integer, TrackerLayoutLabelDto>> parameter : lookupMap.entrySet()) {
                    Map<Integer, TrackerLayoutLabelDto> values = parameter.getValue();

                    if (values != null && values.size() > 0) {
                        Map<Integer, TrackerLayoutLabelDto> updVals = fieldUpdates.get(parameter.getKey());

                        if (updVals == null) {
                            fieldUpdates.put(parameter.getKey(), values);
                        } else {
                            updVals.putAll(values);
                        }
                    }
                }

                if (modified) {
                    if (result == null) {
                        result = action.clone();
                    }

                    result.setFieldUpdates(WorkflowActionDto.fieldList(fieldUpdates.values()));
                }
            }

            // The executor follows the new action only when the override still has the old
            // executor.
            if (changedExecuteAs && oldAction != null && IdentifiableDto.equals(action.getExecuteAs(), oldAction.getExecuteAs())) {
                if (result == null) {
                    result = action.clone();
                }

                result.setExecuteAs(newAction.getExecuteAs());
            }

            return result;
        }

        /**
         * Delete previously inherited action.
         *
         * @param action   the action to remove.
         * @param mapping  the replacements (might be null).
         *
         * @return  false if there are local changes.
         */
        public boolean delete(WorkflowActionDto action, ReferenceReplacements mapping) {
            // Returns true only when the override has no local deviation from the old action,
            // redirected through the mapping when possible: same condition name, every attribute
            // of the override equal, and each of its parameters and field updates equal to the
            // matching old entry. The check goes from the override to the old action only, so old
            // properties the override lacks do not block the result.
            if (action == null || oldAction == null) {
                return false;
            }

            WorkflowActionDto check = mapping != null ? WorkflowActionDaoImpl.redirect(oldAction, mapping) : oldAction;

            // A null redirect result means nothing changed under the mapping, so the old action is
            // compared as it is.
            if (check == null) {
                check = oldAction;
            }

            if (NamedDto.compareNames(action.getCondition(), check.getCondition()) != 0) {
                return false;
            }

            for (Map.Entry<String, Object> attribute : action.getAttributes().entrySet()) {
                String attrName = attribute.getKey();
                Object attrValue = attribute.getValue();
                Object checkValue = check.getAttribute(attrName);

                if (!(attrValue == checkValue || (attrValue != null && attrValue.equals(checkValue)))) {
                    return false;
                }
            }

            if (action.getParameters() != null && action.getParameters().size() > 0) {
                Map<String, Map<Integer, TrackerLayoutLabelDto>> checkParams = WorkflowActionDto.parameterLookupMap(check.getParameters());

                for (TrackerLayoutLabelDto parameter : action.getParameters()) {
                    if (parameter != null && parameter.getName() != null) {
                        TrackerLayoutLabelDto checkParam = null;
                        Map<Integer, TrackerLayoutLabelDto> values = checkParams.get(parameter.getName());

                        if (values != null) {
                            checkParam = values.remove(parameter.getOffset() != null ? parameter.getOffset() : Integer.valueOf(0));
                        }

                        if (!WorkflowActionDto.equalFieldUpdate(parameter, checkParam)) {
                            return false;
                        }
                    }
                }
            }

            if (action.getFieldUpdates() != null && action.getFieldUpdates().size() > 0) {
                Map<Integer, Map<Integer, TrackerLayoutLabelDto>> checkUpdates = WorkflowActionDto.fieldUpdateLookupMap(check.getFieldUpdates());

                for (TrackerLayoutLabelDto fieldUpdate : action.getFieldUpdates()) {
                    if (fieldUpdate != null) {
                        TrackerLayoutLabelDto checkUpdate = null;
                        Map<Integer, TrackerLayoutLabelDto> values =  checkUpdates.get(WorkflowActionDto.fieldUpdateId(fieldUpdate));

                        if (values != null) {
                            checkUpdate = values.remove(fieldUpdate.getOffset() != null ? fieldUpdate.getOffset() : Integer.valueOf(0));
                        }

                        if (!WorkflowActionDto.equalFieldUpdate(fieldUpdate, checkUpdate)) {
                            return false;
                        }
                    }
                }
            }

            return true;
        }
    }
}
