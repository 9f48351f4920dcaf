package com.oblavel.codebeamer.manager.util;

import com.oblavel.codebeamer.persistence.dto.FieldUpdateOp;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;

import java.util.List;
import java.util.Map;

/**
 * Entity change log for put* methods in TrackerService.
 * NOTE: Implementation shall provide an incremental serialization for the changes.
 * <p>
 * It can be used for real individual-record-based change logging, notification report,
 * and for serialized change request activation.
 * <p>
 * Since the log is serialized using {@link FieldUpdateOp} abstraction it must share and
 * internal table of non-reference objects to be processed as cloned items instead of referenced.
 *
 */
public interface TrackerItemChangeLog {

    /**
     * Track the update {@link FieldUpdateOp }operation for field and value.
     * @param field {@link TrackerLayoutLabelDto} of the updated object field
     * @param op {@link FieldUpdateOp } defines which update strategy should be used
     * @param value new value for the previously defined <tt>op</tt> and <tt>field</tt>
     */
    void updated(TrackerLayoutLabelDto field, FieldUpdateOp op, Object value);

    /**
     * Track the update {@link FieldUpdateOp }operation for field and value.
     * @param layout {@link TrackerLayoutDto} the updated entity fields belong to
     * @param fieldId id of the updated field
     * @param fieldValues the list of values of different {@link FieldUpdateOp }operations
     */
    void updated(TrackerLayoutDto layout, Integer fieldId,
            List<IdentifiableFieldValueDto> fieldValues);

    /**
     * Track the update {@link FieldUpdateOp }operation for field and value.
     * When {@link TrackerItemLogFilter} is not defined then all fields and values are tracked for one fieldId.
     * When {@link TrackerItemLogFilter} is defined then selector defines which tracked fields should be merged.
     * @param layout {@link TrackerLayoutDto} the updated entity fields belong to
     * @param fieldId id of the updated field
     * @param fieldValues the list of values of different {@link FieldUpdateOp }operations
     * @param filter filter for selection of new fields and values to track
     */
    void updated(TrackerLayoutDto layout, Integer fieldId,
            List<IdentifiableFieldValueDto> fieldValues, TrackerItemLogFilter filter);

    /**
     * Track the update {@link FieldUpdateOp }operation for field and value.
     * @param layout {@link TrackerLayoutDto} the updated entity fields belong to
     * @param changedFieldValues the map of values of different {@link FieldUpdateOp }operations
     * keys of map are the field ids
     */
    void updated(TrackerLayoutDto layout, Map<Integer, List<IdentifiableFieldValueDto>> changedFieldValues);

    /**
     * Track the update {@link FieldUpdateOp }operation for field and value.
     * @param layout {@link TrackerLayoutDto} the updated entity fields belong to
     * @param changedFieldValues the map of values of different {@link FieldUpdateOp }operations
     * keys of map are the field ids
     * @param filter filter for entity selection
     */
    void updated(TrackerLayoutDto layout, Map<Integer, List<IdentifiableFieldValueDto>> changedFieldValues, TrackerItemLogFilter filter);

}
