/*
 * Turns a CbQL condition on referenceToTracker into a criterion that matches tracker items by the
 * trackers or tracker types their outgoing references point to. resolve accepts only = and !=. It
 * sorts each value into a tracker type id, when TrackerTypeDto.valueOf recognizes it, or into a
 * concrete tracker found through resolveProjectAndTracker for the current user. It then builds the
 * expression from one or two CbQLTrackerItemReferencesCriterion objects. The attribute offers
 * neither projection nor grouping, and getTrackerField describes it for the query widget with
 * grouping and ordering turned off.
 */
package com.oblavel.codebeamer.search.query.antlr.impl.resolver;

import com.oblavel.codebeamer.controller.support.QueryConditionWidgetSupport;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.search.query.antlr.CbQLCriterion;
import com.oblavel.codebeamer.search.query.antlr.CbQLProjectionWrapper;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLOperator;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLTrackerItemReferencesCriterion;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.UnsupportedCbQLOperationException;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.WrongFieldValueException;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLTrackerLayoutLabelDto;
import com.oblavel.codebeamer.search.query.antlr.model.TrackerLevelField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Resolver to handle the 'referenceToTracker' attribute.
 */
@Component
public class CbQLTrackerItemReferenceToTrackerField extends CbQLAbstractResolver {

    /**
     * Serves both as getFieldName and as the CbQL attribute name set in getTrackerField.
     */
    private static final String REFERENCE_TO_TRACKER = "referenceToTracker";

    @Override
    protected Integer getFieldId() {
        return CbQLTrackerLayoutLabelDto.CbQLExtraField.REFERENCE_TO_TRACKER.getId();
    }

    @Override
    protected String getFieldName() {
        return REFERENCE_TO_TRACKER;
    }

    @Override
    public CbQLCriterion resolve(QueryContext queryContext, String cbQLVariable, String cbQLOperator, List<String> cbQLValue) {
        // Any other operator is rejected before any value is looked up.
        if (!CbQLOperator.EQ.getCbQlOp().equals(cbQLOperator) && !CbQLOperator.NOT_EQ.getCbQlOp().equals(cbQLOperator)) {
            throw new UnsupportedCbQLOperationException(cbQLVariable, cbQLOperator);
        }
        // Passed to every criterion built below, and also picks OR or AND when both kinds of value
        // are present.
        boolean eq = CbQLOperator.EQ.getCbQlOp().equals(cbQLOperator);
        // The current user from the query context is what resolveProjectAndTracker resolves
        // tracker values against.
        UserDto user = (UserDto) queryContext.getParameter(QueryContext.PARAM_TYPE.USER);

        // Holds the ids of the tracker types named in the value, as strings; the list below holds
        // concrete tracker ids.
        List<String> referredItemsName = new ArrayList<String>();
        List<String> referredTrackerIds = new ArrayList<String>();
        for (String currentValue : cbQLValue) {
            // A value that names a tracker type is matched by type id and skips the tracker
            // lookup.
            TrackerTypeDto trackerType = TrackerTypeDto.valueOf(currentValue);
            if (trackerType != null) {
                referredItemsName.add(trackerType.getId().toString());
                continue;
            }

            // Every other value must resolve to a concrete tracker; a null result or one with no
            // tracker fails the whole condition with WrongFieldValueException.
            TrackerLevelField resolved = resolveProjectAndTracker(currentValue, user);
            if (resolved == null || resolved.getTrackerDto() == null) {
                throw new WrongFieldValueException(cbQLVariable, currentValue);
            }

            // Concrete trackers are kept apart from the type ids and matched by tracker id.
            referredTrackerIds.add(resolved.getTrackerDto().getId().toString());
        }

        // With only type values, or no values at all, one type criterion suffices; for example =
        // on two type values gives a single OUTGOING_TRACKER_TYPE criterion over both ids.
        if (referredTrackerIds.isEmpty()) {
            return new CbQLCriterion(new CbQLTrackerItemReferencesCriterion(cbQLVariable, eq, CbQLTrackerItemReferencesCriterion.ReferenceType.OUTGOING_TRACKER_TYPE, referredItemsName, null, queryContext).getExpression());
        }
        // Otherwise the tracker ids form the base expression, which is wrapped below only when
        // type ids were also given.
        String expression = new CbQLTrackerItemReferencesCriterion(cbQLVariable, eq, CbQLTrackerItemReferencesCriterion.ReferenceType.OUTGOING_TRACKER_ID, referredTrackerIds, null, queryContext).getExpression();
        if (!referredItemsName.isEmpty()) {
            // Types and trackers in one list: = matches a reference to any of them, != to none of them.
            expression = "(" + new CbQLTrackerItemReferencesCriterion(cbQLVariable, eq, CbQLTrackerItemReferencesCriterion.ReferenceType.OUTGOING_TRACKER_TYPE, referredItemsName, null, queryContext).getExpression()
                    + (eq ? " OR " : " AND ") + expression + ")";
        }
        return new CbQLCriterion(expression);
    }

    /**
     * Throws, because getTrackerField marks this attribute as neither groupable nor orderable.
     */
    @Override
    public CbQLProjectionWrapper getProjectionCriteria(String cbQLVariable, String groupingFunction) {
        throw new UnsupportedOperationException();
    }

    /**
     * Throws as well, for the same reason as the projection method.
     */
    @Override
    public NamedDto resolveGroupValue(QueryContext queryContext, CbQLProjectionWrapper wrapper, Serializable value) {
        throw new UnsupportedOperationException();
    }

    /**
     * Wraps the layout field that the base class finds under this resolver's field id and message
     * key, and marks it as a built-in field.
     */
    @Override
    public CbQLTrackerLayoutLabelDto getTrackerField(Integer projectId, Integer trackerId, String cbQLVariable, Integer fieldId, QueryContext queryContext) {
        TrackerLayoutLabelDto trackerLayoutField = super.getTrackerField(trackerId, queryContext, getFieldId(), "tracker.field.referenceToTracker.label");
        CbQLTrackerLayoutLabelDto ret = new CbQLTrackerLayoutLabelDto(trackerLayoutField);
        ret.setCbQLAttributeName(REFERENCE_TO_TRACKER);
        ret.setFieldTypeName(QueryConditionWidgetSupport.fieldTypeMap.get(7));
        ret.setCustomField(false);
        ret.setTrackerId(trackerId);
        ret.setProjectId(projectId);
        // True only when this field id is listed in QueryConditionWidgetSupport.referenceFieldIds.
        ret.setDedicatedReferenceField(QueryConditionWidgetSupport.referenceFieldIds.contains(getFieldId()));
        ret.setGroupByAble(false);
        ret.setOrderByAble(false);
        return ret;
    }
}
