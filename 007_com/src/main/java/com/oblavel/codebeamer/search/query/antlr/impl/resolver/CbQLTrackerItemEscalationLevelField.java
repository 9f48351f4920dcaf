/*
 * Resolves the escalationLevel and firedEscalationLevel query fields into an escalation criterion
 * from the base class's resolveEscalation. Only a level and an operator are passed, with no date
 * bounds. resolve rejects like, not like and between, then parses the first value as an integer.
 * It sets the fired flag when the variable is firedEscalationLevel in any letter case.
 * Resolvability is checked by either name or either extra field id. getTrackerField describes the
 * matching extra field as neither groupable nor orderable.
 */
package com.oblavel.codebeamer.search.query.antlr.impl.resolver;

import com.oblavel.codebeamer.controller.support.QueryConditionWidgetSupport;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.search.query.antlr.CbQLCriterion;
import com.oblavel.codebeamer.search.query.antlr.CbQLProjectionWrapper;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLOperator;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.UnsupportedCbQLOperationException;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.WrongFieldValueException;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLTrackerLayoutLabelDto;

import java.io.Serializable;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Encapsulates the escalationLevel and firedEscalationLevel.
 *
 */
@Component
public class CbQLTrackerItemEscalationLevelField extends CbQLTrackerItemAbstractEscalationField {

    /**
     * Compared case-insensitively with the query variable in resolve and getTrackerField, and
     * joined by getFieldName.
     */
    private static final String ESCALATION_LEVEL = "escalationLevel";
    private static final String FIRED_ESCALATION_LEVEL = "firedEscalationLevel";

    @Override
    public CbQLCriterion resolve(QueryContext queryContext, String cbQLVariable, String cbQLOperator, List<String> cbQLValue) {
        // The operator is lower-cased before each comparison. Any other operator string is passed
        // unchanged to resolveEscalation.
        if (CbQLOperator.LIKE.getCbQlOp().equals(cbQLOperator.toLowerCase())
                || CbQLOperator.NOT_LIKE.getCbQlOp().equals(cbQLOperator.toLowerCase())
                || CbQLOperator.BETWEEN.getCbQlOp().equals(cbQLOperator.toLowerCase())) {
            throw new UnsupportedCbQLOperationException(cbQLVariable, cbQLOperator);
        }

        Integer level;
        try {
            // Only the first value is used. 'abc' gives WrongFieldValueException, while an empty
            // list makes get(0) throw IndexOutOfBoundsException before any parsing.
            level = Integer.valueOf(cbQLValue.get(0));
        } catch (NumberFormatException e) {
            throw new WrongFieldValueException(cbQLVariable, cbQLValue.get(0));
        }

        // Example: variable FIREDESCALATIONLEVEL with value '2' passes level 2 and fired true.
        // escalationLevel with the same value passes fired false. Both date bounds are null.
        return super.resolveEscalation(queryContext, null, null, cbQLOperator, level,
                FIRED_ESCALATION_LEVEL.toUpperCase().equals(cbQLVariable.toUpperCase()));
    }

    @Override
    protected String getFieldName() {
        return ESCALATION_LEVEL + FIRED_ESCALATION_LEVEL;
    }

    @Override
    public boolean resolvable(QueryContext queryContext, String cbQLVariable) {
        // The second name is checked only when the first does not match.
        boolean result = super.resolvable(queryContext, cbQLVariable, ESCALATION_LEVEL);
        result = result || super.resolvable(queryContext, cbQLVariable, FIRED_ESCALATION_LEVEL);
        return result;
    }

    @Override
    public boolean resolvable(QueryContext queryContext, Integer fieldId) {
        // Either extra field id makes the resolver apply; a null fieldId matches neither.
        return Integer.valueOf(CbQLTrackerLayoutLabelDto.CbQLExtraField.FIRED_ESCALATION_LEVEL.getId()).equals(fieldId)
                || Integer.valueOf(CbQLTrackerLayoutLabelDto.CbQLExtraField.ESCALATION_LEVEL.getId()).equals(fieldId);
    }

    @Override
    protected Integer getFieldId() {
        return null;
    }

    @Override
    public CbQLProjectionWrapper getProjectionCriteria(String cbQLVariable, String groupingFunction) {
        throw new UnsupportedOperationException();
    }

    @Override
    public NamedDto resolveGroupValue(QueryContext queryContext, CbQLProjectionWrapper wrapper,
            Serializable value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public CbQLTrackerLayoutLabelDto getTrackerField(Integer projectId, Integer trackerId, String cbQLVariable,
            Integer fieldId, QueryContext queryContext) {
        // Any variable other than firedEscalationLevel, ignoring case, maps to the
        // ESCALATION_LEVEL extra field.
        CbQLTrackerLayoutLabelDto.CbQLExtraField cbQLField = FIRED_ESCALATION_LEVEL.toUpperCase().equals(cbQLVariable.toUpperCase())
                ? CbQLTrackerLayoutLabelDto.CbQLExtraField.FIRED_ESCALATION_LEVEL : CbQLTrackerLayoutLabelDto.CbQLExtraField.ESCALATION_LEVEL;
        // Uses the same 'tracker.field.End Date.label' key as the escalation date field. The extra
        // field's type picks the type name from fieldTypeMap, and its id decides the reference
        // flag.
        TrackerLayoutLabelDto trackerLayoutField = super.getTrackerField(trackerId, queryContext, cbQLField.getId(), "tracker.field.End Date.label");

        CbQLTrackerLayoutLabelDto ret = new CbQLTrackerLayoutLabelDto(trackerLayoutField);
        ret.setCbQLAttributeName(cbQLVariable);
        ret.setFieldTypeName(QueryConditionWidgetSupport.fieldTypeMap.get(cbQLField.getType()));
        ret.setCustomField(false);
        ret.setTrackerId(trackerId);
        ret.setProjectId(projectId);
        ret.setDedicatedReferenceField(QueryConditionWidgetSupport.referenceFieldIds.contains(cbQLField.getId()));
        // Grouping and ordering are off, in line with projection and group value resolution
        // throwing.
        ret.setGroupByAble(false);
        ret.setOrderByAble(false);

        return ret;
    }

}
