/*
 * Builds the field mapping used when pasting tracker items from a source tracker into a target
 * tracker, stored as target field id mapped to source field id as a string.
 * createDefaultFieldMapping runs three passes over the two layouts that all share
 * fieldIdMappingTable: a pass of direct matches, a pass that lists compatible source fields still
 * unused as choices for unmapped targets, and a pass that reports source fields left with no place
 * as lost. createAssignFieldsForm sets both tracker ids before running the mapping, and only then
 * loads the tracker objects. isFieldsAssignable tells whether the mapping needs no user choices at
 * all.
 */
package com.oblavel.codebeamer.servlet.bugs;

import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerDaoImpl;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.utils.CompareToIgnoreCase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.util.LabelValueBean;

public class PasteAssignFieldsForm extends ActionForm {
    private static final Logger log = Logger.getLogger(PasteAssignFieldsForm.class);

    // The fields from the source defined in the following array couldn't be mapped
    // to target fields, however they need to be copied anyway
    public static final int notMapableProperties[] = { 0, 1, 76, 7, 2, 3, 80, 4, 6, 74, 75, 5, 29, 32, 77, 79, 78, 72,
                                                       73, 12
    };

    private Integer sourceTrackerId = null;
    private Integer targetTrackerId = null;
    private String  targetTrackerItemId = null;
    /**
     * A missing key and the value "-1" both read as unmapped through getFieldIdMapping, while
     * containsValue checks on this map decide whether a source field is already used.
     */
    private Map<Integer, String>        fieldIdMappingTable = new HashMap<Integer, String>();
    /**
     * Each entry holds "label", "value" (the target field id) and "possibleFields" (sorted
     * LabelValueBean choices), and entries are appended on every createDefaultFieldMapping call.
     */
    private List<Map<String, Object>> fieldsToAssign   = new ArrayList<Map<String, Object>>();
    /**
     * Begins as the shared immutable empty list, so it must be replaced before the first add.
     */
    private List<TrackerLayoutLabelDto> fieldsGettingLost = Collections.emptyList();

    public PasteAssignFieldsForm() {
    }

    public List<Map<String, Object>> getFieldsToAssign() {
        return fieldsToAssign;
    }

    public List<TrackerLayoutLabelDto> getFieldsGettingLost() {
        return fieldsGettingLost;
    }

    public Integer getTargetTrackerId() {
        return targetTrackerId;
    }

    public void setTargetTrackerId(Integer targetTrackerId) {
        this.targetTrackerId = targetTrackerId;
    }

    public Integer getSourceTrackerId() {
        return sourceTrackerId;
    }

    public void setSourceTrackerId(Integer sourceTrackerId) {
        this.sourceTrackerId = sourceTrackerId;
    }

    public String getTargetTrackerItemId() {
        return targetTrackerItemId;
    }

    public void setTargetTrackerItemId(String targetTrackerItemId) {
        // Blank or whitespace-only input becomes null, which PasteItemsAction reads as "no target
        // item".
        this.targetTrackerItemId = StringUtils.trimToNull(targetTrackerItemId);
    }

    public Map<Integer, String> getFieldMapping() {
        return fieldIdMappingTable;
    }

    /**
     * Maps source field id to target one
     */
    public void setFieldIdMapping(int targetLabelId, String sourceLabelId) {
        // A later call for the same target id overwrites the earlier source id.
        fieldIdMappingTable.put(targetLabelId, sourceLabelId);
    }

    public String getFieldIdMapping(int targetLabelId) {
        String sourceLabelId = fieldIdMappingTable.get(targetLabelId);
        // For example "-1" gives null and "5" gives "5".
        return sourceLabelId != null && !sourceLabelId.equals("-1") ? sourceLabelId : null;
    }

    public void setFieldMapping(TrackerLayoutLabelDto field, String sourceLabelId) {
        setFieldIdMapping(field.getId(), sourceLabelId);
    }

    public String getFieldMapping(TrackerLayoutLabelDto field) {
        return getFieldIdMapping(field.getId());
    }

    public Set<Integer> getMappedTargetFieldIds() {
        // This returns the live key view, so removing ids from it changes the mapping itself.
        return fieldIdMappingTable.keySet();
    }

    /**
     * Maps source fields to the matching target fields, and collects the compatible
     * candidates for the target fields that remain unmapped.
     *
     * @param user the current user
     */
    public void createDefaultFieldMapping(UserDto user) {
        int len = notMapableProperties.length;

        for (int i=0; i<len; i++) {
            setFieldIdMapping(notMapableProperties[i], String.valueOf(notMapableProperties[i]));
        }

        // Both tracker ids must already be set, as createAssignFieldsForm does, since the layouts
        // are looked up from them.
        TrackerLayoutDto sourceTrackerlayout = trackerManager.findTrackerLayoutByTracker(user, getSourceTrackerId(), Boolean.TRUE);
        TrackerLayoutDto targetTrackerlayout = trackerManager.findTrackerLayoutByTracker(user, getTargetTrackerId(), Boolean.FALSE);

        for (TrackerLayoutLabelDto targetField: targetTrackerlayout.getFields()) {
            if (getFieldMapping(targetField) != null) {
                continue;
            }

            // This pass does not check whether the same source field was already matched to
            // another target.
            TrackerLayoutLabelDto sourceField = sourceTrackerlayout.getMatchingField(targetField);

            if (sourceField != null) {
                setFieldMapping(targetField, sourceField.getId().toString());
            }
        }

        // Collect the possible mappings for all the unmapped target fields
        for (TrackerLayoutLabelDto targetField: targetTrackerlayout.getFields()) {
            if (getFieldMapping(targetField) != null) {
                continue;
            }

            // Only compatible source fields that no target maps to yet are offered; when the ids
            // are equal the field is also mapped at once, yet the target still gets an entry in
            // fieldsToAssign listing it as a choice.
            List<LabelValueBean> possibleMapping = new ArrayList<LabelValueBean>();

            for (TrackerLayoutLabelDto sourceField: sourceTrackerlayout.getFields()) {
                if (targetField.isCompatible(sourceField)) {
                    // Found a compatible field
                    if (!fieldIdMappingTable.containsValue(sourceField.getId().toString())) { // sourceField hasn't been mapped yet
                        if (targetField.getId().equals(sourceField.getId())) {
                            setFieldMapping(targetField, sourceField.getId().toString());
                        }

                        possibleMapping.add(new LabelValueBean(sourceField.getLabelWithoutBR(), sourceField.getId().toString()));
                    }
                }
            }

            if (!possibleMapping.isEmpty()) {
                // The choices are sorted with CompareToIgnoreCase before they are shown; the
                // target list keeps layout order.
                Collections.sort(possibleMapping, new CompareToIgnoreCase());

                @SuppressWarnings("unchecked")
                Map<String, Object> field = new HashMap(4);
                field.put("label", targetField.getLabelWithoutBR());
                field.put("value", targetField.getId());
                field.put("possibleFields", possibleMapping);

                fieldsToAssign.add(field);
            }
        }

        {
            // A source field counts as lost when it is neither a mapping value nor offered in any
            // possibleFields list.
            for (TrackerLayoutLabelDto sourceField: sourceTrackerlayout.getFields()) {
                String sourceFieldId = sourceField.getId().toString();

                if (fieldIdMappingTable.containsValue(sourceFieldId)) {
                    continue;
                }

                // Check whether there is an editable target field
                boolean found = false;

                for (Map<String, Object> assign : fieldsToAssign) {
                    @SuppressWarnings("unchecked")
                    List<LabelValueBean> fields = (List<LabelValueBean>)assign.get("possibleFields");

                    for (LabelValueBean field: fields) {
                        if (sourceFieldId.equals(field.getValue())) {
                            found = true;
                            break;
                        }
                    }
                }

                if (!found) {
                    // For ids 8 to 11, when no target id equal to the source id is mapped yet, the
                    // field is mapped to itself, and the continue skips the lost report for that
                    // source field.
                    switch (sourceField.getId()) {
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                            if (!fieldIdMappingTable.containsKey(sourceField.getId())) {
                                setFieldMapping(sourceField, sourceField.getId().toString());
                                continue;
                            }
                            break;
                        default:
                            break;
                    }

                    // The first loss swaps the immutable empty list for a modifiable one.
                    if (fieldsGettingLost.isEmpty()) {
                        fieldsGettingLost = new ArrayList<TrackerLayoutLabelDto>();
                    }

                    fieldsGettingLost.add(sourceField);

                    log.warn("Source field <" + sourceField.getLabel() + "> (id: " + sourceField.getId() + ") content will get lost upon paste");
                }
            }
        }

        // These seeded ids blocked their target ids and source values during the passes, and they
        // are dropped here so they are absent from the final mapping.
        fieldIdMappingTable.remove(Integer.valueOf(72));
        fieldIdMappingTable.remove(Integer.valueOf(73));
        fieldIdMappingTable.remove(Integer.valueOf(12));
    }

    /**
     * This is true only when no target field needs a user choice and no source field is lost.
     */
    public boolean isFieldsAssignable() { return getFieldsToAssign().isEmpty() && getFieldsGettingLost().isEmpty(); }

    /**
     * Maps target fields able to contain additional source fields, which have
     * no reasonably related target field
     */
    public void setExtraFieldIdMapping(int targetLabelId, String sourceLabelId) {
        // This writes to the same table as ordinary mappings, so it overwrites any mapping already
        // held for that target id.
        setFieldIdMapping(targetLabelId, sourceLabelId);
    }

    public String getExtraFieldIdMapping(int targetLabelId) {
        return getFieldIdMapping(targetLabelId);
    }

    // Source tracker
    private TrackerDto sourceTracker;
    // Target tracker
    private TrackerDto targetTracker;

    public TrackerDto getSourceTracker() {
        return sourceTracker;
    }

    public TrackerDto getTargetTracker() {
        return targetTracker;
    }

    /**
     * Both are set from singletons when the form is created: trackerManager is used by
     * createDefaultFieldMapping and trackerDao by loadTrackers.
     */
    protected TrackerDao trackerDao = TrackerDaoImpl.getInstance();
    protected TrackerManager trackerManager = TrackerManager.getInstance();

    protected void loadTrackers() {
        // sourceTracker and targetTracker stay null until this runs.
        sourceTracker = trackerDao.findById(sourceTrackerId);
        targetTracker = trackerDao.findById(targetTrackerId);
    }

    /**
      * Creates the assign fields form from the arguments
     */
    public static PasteAssignFieldsForm createAssignFieldsForm(UserDto user, Integer target_tracker_id, int source_tracker_id, Integer targetTrackerItemId) {
        PasteAssignFieldsForm form = new PasteAssignFieldsForm();
        form.setSourceTrackerId(new Integer(source_tracker_id));
        form.setTargetTrackerId(target_tracker_id);
        form.setTargetTrackerItemId(targetTrackerItemId == null ? null : targetTrackerItemId.toString());
        // The mapping works from the ids alone, so it can run before the tracker objects are
        // loaded.
        form.createDefaultFieldMapping(user);
        form.loadTrackers();

        return form;
    }

    @Override
    public String toString() {
        // Reflection also prints the DAO and manager references held in fields.
        return ReflectionToStringBuilder.toString(this);
    }
}
