/*
 * Supplies the severity choice field to CbQL. Filtering is inherited from the choice-field base
 * class, while this class fixes the field id and attribute name, delegates ordering to
 * resolveChoiceOrder and describes the field for the query widget.
 */
package com.oblavel.codebeamer.search.query.antlr.impl.resolver;

import com.oblavel.codebeamer.controller.support.QueryConditionWidgetSupport;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.util.Order;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLTrackerLayoutLabelDto;

import org.springframework.stereotype.Component;

/**
 * Resolver for the 'severity' attribute of the tracker items.
 *
 */
@Component
public class CbQLTrackerItemSeverityField extends CbQLAbstractTrackerLevelChoiseFieldResolver {

    private static final String SEVERITY = "severity";
    /**
     * Label id taken from TrackerItemFieldHandler, so the query addresses the same stored field as
     * that handler.
     */
    private static final Integer LABEL_ID = TrackerItemFieldHandler.SEVERITY_LABEL_ID;

    @Override
    public Integer getFieldId() {
        return LABEL_ID;
    }

    @Override
    protected String getFieldName() {
        return SEVERITY;
    }

    @Override
    public Order resolveOrder(String cbQLVariable, QueryContext queryContext, CbQLOrderbyResolver.ORDER_DIRECTION direction) {
        // Ordering uses the base class's choice ordering for this field.
        return resolveChoiceOrder(cbQLVariable, queryContext, direction);
    }

    @Override
    public CbQLTrackerLayoutLabelDto getTrackerField(Integer projectId, Integer trackerId, String cbQLVariable, Integer fieldId, QueryContext queryContext) {
        TrackerLayoutLabelDto trackerLayoutField = super.getTrackerField(trackerId, queryContext, getFieldId(), "tracker.field.Severity.label");
        CbQLTrackerLayoutLabelDto ret = new CbQLTrackerLayoutLabelDto(trackerLayoutField);
        // Attribute, order-by and group-by names all come from getFieldName, so changing SEVERITY
        // changes all three.
        ret.setCbQLAttributeName(getFieldName());
        ret.setCbQLOrderByAttributeName(getFieldName());
        ret.setCbQLGroupByAttributeName(getFieldName());
        ret.setFieldTypeName(QueryConditionWidgetSupport.fieldTypeMap.get(6));
        ret.setCustomField(false);
        ret.setTrackerId(trackerId);
        ret.setProjectId(projectId);
        // True only when this field id is listed in QueryConditionWidgetSupport.referenceFieldIds.
        ret.setDedicatedReferenceField(QueryConditionWidgetSupport.referenceFieldIds.contains(getFieldId()));
        ret.setGroupByAble(true);
        ret.setOrderByAble(true);
        return ret;
    }
}
