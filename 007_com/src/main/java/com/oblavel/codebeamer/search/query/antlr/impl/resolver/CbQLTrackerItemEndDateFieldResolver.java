/*
 * Resolves the endDate query field as a simple date field over the TASK.close_date column. Through
 * the overrides it supplies only the column, field id 9 and the name, and leaves the date handling
 * to its base class. getTrackerField loads the layout label for that id from the base class using
 * a label key. It then wraps the label in a CbQLTrackerLayoutLabelDto marked as a non-custom field
 * that can be ordered and grouped by endDate.
 */
package com.oblavel.codebeamer.search.query.antlr.impl.resolver;

import com.oblavel.codebeamer.controller.support.QueryConditionWidgetSupport;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLTrackerLayoutLabelDto;

import org.springframework.stereotype.Component;

/**
 * This class handles 'endDate' field specially: it resolves the 'close_date' column of
 * the TASK table.
 */
@Component
public class CbQLTrackerItemEndDateFieldResolver extends CbQLTrackerItemAbstractSimpleDateFieldResolver {

    @Override
    protected String getResolvedField() {
        return "TASK.close_date";
    }

    @Override
    protected Integer getFieldId() {
        return 9;
    }

    @Override
    protected String getFieldName() {
        return "endDate";
    }

    @Override
    public CbQLTrackerLayoutLabelDto getTrackerField(Integer projectId, Integer trackerId, String cbQLVariable, Integer fieldId, QueryContext queryContext) {
        // The field id and the 'tracker.field.End Date.label' key are passed to the base lookup,
        // and the label it returns is copied into the DTO below.
        TrackerLayoutLabelDto trackerLayoutField = super.getTrackerField(trackerId, queryContext, getFieldId(), "tracker.field.End Date.label");

        CbQLTrackerLayoutLabelDto ret = new CbQLTrackerLayoutLabelDto(trackerLayoutField);
        ret.setCbQLAttributeName(getFieldName());
        // Meaning and role attribute names are cleared. Only the plain attribute name and the
        // order-by and group-by names are set, all to endDate.
        ret.setCbQLMeaningAttributeName(null);
        ret.setCbQLRoleAttributeName(null);
        ret.setCbQLOrderByAttributeName(getFieldName());
        ret.setCbQLGroupByAttributeName(getFieldName());
        // The type name comes from QueryConditionWidgetSupport.fieldTypeMap under key 3. The
        // reference flag depends on whether id 9 is in referenceFieldIds.
        ret.setFieldTypeName(QueryConditionWidgetSupport.fieldTypeMap.get(3));
        ret.setCustomField(false);
        ret.setTrackerId(trackerId);
        ret.setProjectId(projectId);
        ret.setDedicatedReferenceField(QueryConditionWidgetSupport.referenceFieldIds.contains(getFieldId()));
        ret.setGroupByAble(true);
        ret.setOrderByAble(true);

        return ret;
    }

}
