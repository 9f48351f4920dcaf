/*
 * Before an item is saved, fills a custom field with a running number: the count of items in the
 * item's tracker plus one. The field comes from the action parameter. If that is missing, it is
 * looked up by the configured custom-field index or field name, and it must be a user-defined
 * field of integer or text input type. Text fields may get a prefix. The prefix is either given or
 * configured, or it is the tracker key name plus a hyphen, or it is dropped when it starts with
 * "-". The configuration is stored and read back under the key constants.
 */
package com.oblavel.codebeamer.manager.workflow;

import com.oblavel.codebeamer.event.impl.AbstractWorkflowActionPlugin;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;

import java.util.Collections;
import java.util.EnumSet;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Sets a sequential number on a custom field of tracker items.
 *
 */
@Component("sequenceCreator")
@WorkflowAction(value = "sequenceCreator", iconUrl = "/images/topicdiffs.gif", helpUrl = "https://help.example/wiki/816626")
public class SequenceCreator extends AbstractWorkflowActionPlugin {

    private static final Logger logger = Logger.getLogger(SequenceCreator.class);

    /**
     * Keys under which the setters store configuration and the getters read it back.
     */
    public static final String CUSTOM_FIELD_IDX = "numberFieldIndex";
    public static final String SEQUENCE_FIELD = "sequenceField";
    public static final String SEQUENCE_PREFIX = "sequencePrefix";

    /**
     * A prefix equal to this, ignoring case, is replaced by the tracker's key name followed by
     * "-".
     */
    public static final String KEY_NAME_PREFIX = "trackerKeyName";

    @Autowired
    protected TrackerItemDao trackerItemDao;

    /**
     * @param fieldIndex, the numeric field index
     */
    public void setNumberFieldIndex(int fieldIndex) {
        setInteger(CUSTOM_FIELD_IDX, fieldIndex);
    }

    /**
     * @return the custom field index of the sequence field, or -1 if not set
     */
    public int getNumberFieldIndex() {
        Integer customFieldIdx = getInteger(CUSTOM_FIELD_IDX);
        // Returns -1 when nothing is stored, which getSequenceField takes as "no index" and then
        // relies on the field name alone.
        return customFieldIdx != null ? customFieldIdx : -1;
    }

    public void setSequenceFieldName(String fieldName) {
        setString(SEQUENCE_FIELD, fieldName);
    }

    public String getSequenceFieldName() {
        return this.getString(SEQUENCE_FIELD);
    }

    public void setSequencePrefix(String prefix) {
        setString(SEQUENCE_PREFIX, prefix);
    }

    public String getSequencePrefix() {
        return this.getString(SEQUENCE_PREFIX);
    }

    /**
     * Returns a non-null field as given, without checks. Otherwise it resolves the field from
     * configuration and returns null when the field is not found, not user-defined, or of another
     * input type, logging each case.
     */
    protected TrackerLayoutLabelDto getSequenceField(TrackerItemDto item, TrackerLayoutLabelDto field) {

        if (field == null) {
            Integer fieldId = null;
            int customFieldIdx = getNumberFieldIndex();
            if (customFieldIdx >= 0) {
                // A custom field id is only derived for a non-negative index, so the fieldId
                // passed below may be null.
                fieldId = TrackerLayoutLabelDto.getCustomFieldId(customFieldIdx);
            }

            field = TrackerItemFieldHandler.getInstance().getItemField(null, item, fieldId, getSequenceFieldName());
            if (field == null) {
                // Names the field id if one was derived, else the configured field name.
                logger.warn("Field \"" + StringUtils.defaultString(fieldId != null ? fieldId.toString() : null, getSequenceFieldName()) + "\" not found on " + item);
            } else if (!field.isUserDefined()) {
                logger.error("Field \"" + field.getLabel() + "\" is not a custom field");
                field = null;
            } else if (field.getInputType() != 1 && field.getInputType() != 0) {
                // input type 1 is integer, 0 is text
                logger.error("Field \"" + field.getLabel() + "\" is not a numeric or text field");
                field = null;
            }
        }
        return field;
    }

    /**
     * Sets the number of existing items of the tracker plus one on the sequence field of the item.
     * Text fields get the value with the optional prefix.
     * Fires before the item is saved.
     *
     * @param item , the item to number
     */
    @ActionCall(WorkflowPhase.Before)
    public void setNextSequentialId(TrackerItemDto item,
            @ActionParam(value = SEQUENCE_FIELD, field = @ActionParam.Field({ActionParam.Type.text, ActionParam.Type.integer}), required = true) TrackerLayoutLabelDto field,
            @ActionParam(value = SEQUENCE_PREFIX, width = 10) String prefix
            ) throws Exception {

        field = getSequenceField(item, field);
        if (field != null) {
            // The action parameter wins when non-empty; otherwise the configured prefix is used.
            prefix = StringUtils.defaultIfEmpty(prefix, getSequencePrefix());

            // Counts items of this item's tracker with an empty flag set; with 41 counted, the new
            // number is 42.
            int countOfElements = trackerItemDao.countByCriteria(null, Collections.singletonList(item.getTracker().getId()), null, EnumSet.noneOf(TrackerItemDto.Flag.class));
            if (field.getInputType() == 1) {
                field.setValue(item, Integer.valueOf(countOfElements + 1));
            } else {
                String value = String.valueOf(countOfElements + 1);
                // Example: key name "BUG" and a count of 41 give "BUG-42".
                if (KEY_NAME_PREFIX.equalsIgnoreCase(prefix)) {
                    prefix = item.getTracker().getKeyName() + "-";
                } else if (StringUtils.startsWith(prefix, "-")) {
                    // Any prefix starting with "-", such as "-", clears the prefix, so the value
                    // stays "42".
                    prefix = null;
                }
                // A blank prefix such as "  " is not prepended.
                if (StringUtils.isNotBlank(prefix)) {
                    value = prefix + value;
                }
                field.setValue(item, value);
            }
        } else {
            // Thrown whenever no usable field was resolved, so the save proceeds without a number
            // only if the caller handles the warning.
            throw new ActionWarning("Cannot create a new sequential number on " + item + " without a sequence field");
        }
    }

}
