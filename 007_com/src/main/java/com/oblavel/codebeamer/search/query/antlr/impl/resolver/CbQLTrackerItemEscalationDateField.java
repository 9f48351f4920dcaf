/*
 * Resolves the escalationDate and firedEscalationDate query fields into a date-bounded escalation
 * criterion built by the base class's resolveEscalation. resolve rejects like, not like, equality
 * and inequality, then parses one or two date values. It turns the operator into an open-ended
 * from or to bound, and a second value overrides both to form a range. The fired flag is true when
 * the variable is firedEscalationDate in any letter case. The two resolvable overloads accept
 * either name or either extra field id. getTrackerField describes the matching extra field as
 * neither groupable nor orderable.
 */
package com.oblavel.codebeamer.search.query.antlr.impl.resolver;

import com.oblavel.codebeamer.controller.support.QueryConditionWidgetSupport;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.search.query.antlr.CbQLCriterion;
import com.oblavel.codebeamer.search.query.antlr.CbQLProjectionWrapper;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLDateUtil;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLOperator;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.UnsupportedCbQLOperationException;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.WrongFieldValueException;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLTrackerLayoutLabelDto;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Encapsulates the escalationDate and firedEscalationDate.
 *
 */
@Component
public class CbQLTrackerItemEscalationDateField extends CbQLTrackerItemAbstractEscalationField {

    /**
     * Both names are matched case-insensitively in resolve and getTrackerField, and getFieldName
     * returns them joined.
     */
    private static final String ESCALATION_DATE = "escalationDate";
    private static final String FIRED_ESCALATION_DATE = "firedEscalationDate";

    @Override
    public CbQLCriterion resolve(QueryContext queryContext, String cbQLVariable, String cbQLOperator, List<String> cbQLValue) {
        // The operator is lower-cased before each comparison with a CbQLOperator's CbQL form.
        // Matching any of these four raises UnsupportedCbQLOperationException.
        if (CbQLOperator.LIKE.getCbQlOp().equals(cbQLOperator.toLowerCase())
                || CbQLOperator.NOT_LIKE.getCbQlOp().equals(cbQLOperator.toLowerCase())
                || CbQLOperator.EQ.getCbQlOp().equals(cbQLOperator.toLowerCase())
                || CbQLOperator.NOT_EQ.getCbQlOp().equals(cbQLOperator.toLowerCase())) {
            throw new UnsupportedCbQLOperationException(cbQLVariable, cbQLOperator);
        }

        Date first = null;
        try {
            // An empty value list makes get(0) throw IndexOutOfBoundsException. An unparsable
            // first value is reported as WrongFieldValueException carrying that value.
            first = CbQLDateUtil.parse(cbQLValue.get(0));
        } catch (ParseException e) {
            throw new WrongFieldValueException(cbQLVariable, cbQLValue.get(0));
        }
        Date second = null;
        // A second value is read only when present, and values after the second are ignored.
        if (cbQLValue.size() > 1) {
            try {
                second = CbQLDateUtil.parse(cbQLValue.get(1));
            } catch (ParseException e) {
                throw new WrongFieldValueException(cbQLVariable, cbQLValue.get(1));
            }
        }

        // Example: with the GT or GT_E operator and a single date D, from is D and to stays null.
        // With LT or LT_E, to is D and from is null. Any other accepted operator leaves both
        // bounds null.
        Date from = CbQLOperator.GT.getCbQlOp().equals(cbQLOperator.toLowerCase())
                || CbQLOperator.GT_E.getCbQlOp().equals(cbQLOperator.toLowerCase()) ? first : null;
        Date to = CbQLOperator.LT.getCbQlOp().equals(cbQLOperator.toLowerCase())
                || CbQLOperator.LT_E.getCbQlOp().equals(cbQLOperator.toLowerCase()) ? first : null;

        // Two values override the operator-derived bounds whatever the operator: values D1 and D2
        // give from D1 and to D2.
        if (second != null) {
            from = first;
            to = second;
        }

        // Operator and level are passed as null, so only the date bounds and the fired flag shape
        // the criterion.
        return super.resolveEscalation(queryContext, from, to, null, null,
                FIRED_ESCALATION_DATE.toUpperCase().equals(cbQLVariable.toUpperCase()));
    }

    @Override
    protected String getFieldName() {
        // Concatenates both names into 'escalationDatefiredEscalationDate'. The resolvable
        // overloads below check each name separately instead.
        return ESCALATION_DATE + FIRED_ESCALATION_DATE;
    }

    @Override
    public boolean resolvable(QueryContext queryContext, String cbQLVariable) {
        // The base check runs for each name, and the second check runs only when the first fails,
        // so either variable makes this resolver apply.
        boolean result = super.resolvable(queryContext, cbQLVariable, ESCALATION_DATE);
        result = result || super.resolvable(queryContext, cbQLVariable, FIRED_ESCALATION_DATE);
        return result;
    }

    @Override
    public boolean resolvable(QueryContext queryContext, Integer fieldId) {
        // Matches the ids of the two extra fields; a null fieldId matches neither.
        return Integer.valueOf(CbQLTrackerLayoutLabelDto.CbQLExtraField.ESCALATION_DATE.getId()).equals(fieldId)
                || Integer.valueOf(CbQLTrackerLayoutLabelDto.CbQLExtraField.FIRED_ESCALATION_DATE.getId()).equals(fieldId);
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
        // Any variable other than firedEscalationDate, ignoring case, maps to the ESCALATION_DATE
        // extra field.
        CbQLTrackerLayoutLabelDto.CbQLExtraField cbQLField = FIRED_ESCALATION_DATE.toUpperCase().equals(cbQLVariable.toUpperCase())
                ? CbQLTrackerLayoutLabelDto.CbQLExtraField.FIRED_ESCALATION_DATE : CbQLTrackerLayoutLabelDto.CbQLExtraField.ESCALATION_DATE;
        // The chosen extra field's id is looked up with the 'tracker.field.End Date.label' key.
        // Its type then selects the type name from fieldTypeMap, and its id decides the reference
        // flag.
        TrackerLayoutLabelDto trackerLayoutField = super.getTrackerField(trackerId, queryContext, cbQLField.getId(), "tracker.field.End Date.label");

        CbQLTrackerLayoutLabelDto ret = new CbQLTrackerLayoutLabelDto(trackerLayoutField);
        ret.setCbQLAttributeName(cbQLVariable);
        ret.setFieldTypeName(QueryConditionWidgetSupport.fieldTypeMap.get(cbQLField.getType()));
        ret.setCustomField(false);
        ret.setTrackerId(trackerId);
        ret.setProjectId(projectId);
        ret.setDedicatedReferenceField(QueryConditionWidgetSupport.referenceFieldIds.contains(cbQLField.getId()));
        // Both flags are false, matching the projection and group value methods above, which
        // throw.
        ret.setGroupByAble(false);
        ret.setOrderByAble(false);

        return ret;
    }
}
