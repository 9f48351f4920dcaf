/*
 * Turns CbQL conditions on releaseMethod into an SQL EXISTS subquery over task_field_value rows
 * with label id 33 for the current TASK row. resolve supports =, !=, IS NULL and IS NOT NULL, and
 * matches values either by choice id or by upper-cased choice label through the getChoiceLabel
 * database function. getProjectionCriteria projects the same function, so grouping is by label,
 * and resolveGroupValue wraps the grouped value as its display name. getTrackerField describes the
 * field as groupable and orderable.
 */
package com.oblavel.codebeamer.search.query.antlr.impl.resolver;

import com.oblavel.codebeamer.controller.support.QueryConditionWidgetSupport;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.search.query.antlr.CbQLCriterion;
import com.oblavel.codebeamer.search.query.antlr.CbQLProjectionWrapper;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLOperator;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLStringUtil;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.UnsupportedCbQLOperationException;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.UnsupportedGroupingFunction;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLFieldType;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLTrackerLayoutLabelDto;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Resolver for the 'releaseMethod' field.
 *
 */
@Component
public class CbQLTrackerItemReleaseMethodField extends CbQLAbstractResolver {

    private static final String RELEASE_METHOD = "releaseMethod";

    @Override
    protected Integer getFieldId() {
        // Used both as tfv.label_id in the subquery and as the field argument of getChoiceLabel,
        // so both always point at the same stored field.
        return 33;
    }

    @Override
    protected String getFieldName() {
        return RELEASE_METHOD;
    }

    @Override
    public CbQLCriterion resolve(QueryContext queryContext, String cbQLVariable, String cbQLOperator, List<String> cbQLValue) {
        if (!CbQLOperator.EQ.getCbQlOp().equals(cbQLOperator)
                && !CbQLOperator.NOT_EQ.getCbQlOp().equals(cbQLOperator)
                && !CbQLOperator.IS_NOT_NULL.getCbQlOp().equals(cbQLOperator)
                && !CbQLOperator.IS_NULL.getCbQlOp().equals(cbQLOperator)) {
            throw new UnsupportedCbQLOperationException(cbQLVariable, cbQLOperator);
        }

        // != and IS NULL negate the subquery: != keeps items with no matching value row, IS NULL
        // keeps items with no value row for this field at all.
        boolean not = CbQLOperator.NOT_EQ.getCbQlOp().equals(cbQLOperator)
                || CbQLOperator.IS_NULL.getCbQlOp().equals(cbQLOperator);

        // Numeric values are taken as choice ids and others as labels; the sets drop duplicate
        // values.
        Set<Integer> optionId = new HashSet<Integer>();
        Set<Object> optionName = new HashSet<Object>();
        for (String currentValue : cbQLValue) {
            // isNumeric accepts digits only, so -1 or 1.5 go to the name set, while a digit string
            // beyond int range makes Integer.valueOf throw NumberFormatException.
            if (StringUtils.isNumeric(currentValue)) {
                optionId.add(Integer.valueOf(currentValue));
            } else {
                // Names are escaped for an SQL literal and upper-cased to match
                // UPPER(getChoiceLabel(...)), which makes the label comparison case-insensitive.
                optionName.add(CbQLStringUtil.dbEscapeLiteral(currentValue).toUpperCase());
            }
        }

        // When ids and names are mixed, the ids are compared as labels too, so one IN list covers
        // all values; values 2 and fix give a name set holding FIX and 2.
        if (!optionName.isEmpty() && !optionId.isEmpty()) {
            optionName.addAll(optionId);
            optionId.clear();
        }

        StringBuilder sb = new StringBuilder();
        if (not) {
            sb.append(" NOT ");
        }
        // Refers to TASK.id, so the criterion only works inside a query that exposes the item
        // table under the alias TASK.
        sb.append(" EXISTS( SELECT 1 FROM task_field_value tfv ");
        sb.append(" WHERE tfv.task_id = TASK.id AND ");
        sb.append(" tfv.label_id = ").append(getFieldId());

        // The null checks only test whether a value row exists, so any values given with them are
        // ignored.
        if (!CbQLOperator.IS_NULL.getCbQlOp().equals(cbQLOperator) && !CbQLOperator.IS_NOT_NULL.getCbQlOp().equals(cbQLOperator)) {
            sb.append(" AND ");
            // A pure id list compares choice_id directly; values 1 and 3 give choice_id IN(1 , 3).
            if (!optionId.isEmpty()) {
                sb.append(" tfv.choice_id IN(").append(StringUtils.join(optionId, " , ")).append(") ");
            } else {
                sb.append(" UPPER(getChoiceLabel(TASK.id, ").append(getFieldId());
                // The separator closes each quoted name and opens the next one, so every name is
                // compared as it stands. For values A and B the list
                // becomes 'A' , 'B'.
                sb.append(")) IN ('").append(StringUtils.join(optionName, "' , '")).append("')");
            }
        }
        // Closes the EXISTS subquery on every branch.
        sb.append(" )");
        return new CbQLCriterion(sb.toString());
    }

    @Override
    public CbQLProjectionWrapper getProjectionCriteria(String cbQLVariable, String groupingFunction) {
        // Any non-blank grouping function is rejected; only the plain label projection is offered.
        if (!StringUtils.isBlank(groupingFunction)) {
            throw new UnsupportedGroupingFunction(cbQLVariable, groupingFunction);
        }
        CbQLProjectionWrapper wrapper = new CbQLProjectionWrapper(cbQLVariable, this);
        // Projects the same label function the name comparison uses.
        wrapper.setProjection(new CbQLCriterion(" getChoiceLabel(TASK.id, " + getFieldId() + ") "));
        return wrapper;
    }

    @Override
    public NamedDto resolveGroupValue(QueryContext queryContext, CbQLProjectionWrapper wrapper, Serializable value) {
        // Grouped values are labels, so their string form becomes the display name.
        return new StringNamedDto(value.toString());
    }

    @Override
    public CbQLFieldType getTypeOfValue() {
        return CbQLFieldType.STRING;
    }

    @Override
    public CbQLTrackerLayoutLabelDto getTrackerField(Integer projectId, Integer trackerId, String cbQLVariable, Integer fieldId, QueryContext queryContext) {
        TrackerLayoutLabelDto trackerLayoutField = super.getTrackerField(trackerId, queryContext, getFieldId(), "tracker.field.releaseMethod.label");
        CbQLTrackerLayoutLabelDto ret = new CbQLTrackerLayoutLabelDto(trackerLayoutField);
        ret.setCbQLAttributeName(RELEASE_METHOD);
        ret.setCbQLOrderByAttributeName(RELEASE_METHOD);
        ret.setCbQLGroupByAttributeName(RELEASE_METHOD);
        ret.setFieldTypeName(QueryConditionWidgetSupport.fieldTypeMap.get(6));
        ret.setCustomField(false);
        ret.setTrackerId(trackerId);
        ret.setProjectId(projectId);
        ret.setDedicatedReferenceField(QueryConditionWidgetSupport.referenceFieldIds.contains(getFieldId()));
        ret.setGroupByAble(true);
        ret.setOrderByAble(true);
        return ret;
    }
}
