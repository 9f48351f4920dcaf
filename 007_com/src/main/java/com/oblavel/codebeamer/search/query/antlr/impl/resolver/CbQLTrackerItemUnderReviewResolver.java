/*
 * Resolves the boolean CbQL field underReview into a SQL condition built from two review
 * subqueries supplied by CbQLTrackerItemHasReviewResolver. The field can only be filtered with EQ.
 * It has no projection or group value, and getTrackerField marks it as neither groupable nor
 * orderable.
 */
package com.oblavel.codebeamer.search.query.antlr.impl.resolver;

import com.oblavel.codebeamer.controller.support.QueryConditionWidgetSupport;
import com.oblavel.codebeamer.controller.support.review.ReviewSupport;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.search.query.antlr.CbQLCriterion;
import com.oblavel.codebeamer.search.query.antlr.CbQLProjectionWrapper;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLOperator;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.UnsupportedCbQLOperationException;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.WrongFieldValueException;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLTrackerLayoutLabelDto;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLTrackerLayoutLabelDto.CbQLExtraField;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class CbQLTrackerItemUnderReviewResolver extends CbQLAbstractResolver {

    /**
     * Serves as the CbQL attribute name, as the field name, and as the name reported in value
     * errors.
     */
    private static String UNDER_REVIEW = "underReview";

    @Override
    public CbQLCriterion resolve(QueryContext queryContext, String cbQLVariable, String cbQLOperator, List<String> cbQLValue) {
        if (!CbQLOperator.EQ.getCbQlOp().equals(cbQLOperator)) {
            throw new UnsupportedCbQLOperationException(cbQLVariable, cbQLOperator);
        }

        // Exactly one value is required. A null list is reported with an empty value string, and
        // several values are reported joined with commas.
        if (cbQLValue == null || cbQLValue.size() != 1) {
            throw new WrongFieldValueException(UNDER_REVIEW, cbQLValue == null ? "" : StringUtils.join(cbQLValue, ","));
        }

        // Boolean.parseBoolean accepts only "true", ignoring case. So "true" gives not = false,
        // and any other text, such as "yes", gives not = true.
        boolean not = !Boolean.parseBoolean(cbQLValue.get(0));
        StringBuilder sb = new StringBuilder(" ( ");
        // Through the double negation, the first call receives the parsed value itself together
        // with the Closed status. The second call passes false and no status, and the AND requires
        // both conditions to hold.
        sb.append(CbQLTrackerItemHasReviewResolver.getReviewSql(!not, ReviewSupport.ReviewStatus.Closed).toString());
        sb.append(" AND ").append(CbQLTrackerItemHasReviewResolver.getReviewSql(false, null));
        sb.append(")");

        return new CbQLCriterion(sb.toString());
    }

    @Override
    public CbQLProjectionWrapper getProjectionCriteria(String cbQLVariable, String groupingFunction) {
        throw new UnsupportedOperationException();
    }

    @Override
    public NamedDto resolveGroupValue(QueryContext queryContext, CbQLProjectionWrapper wrapper, Serializable value) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected Integer getFieldId() {
        return CbQLExtraField.UNDER_REVIEW.getId();
    }

    @Override
    protected String getFieldName() {
        return UNDER_REVIEW;
    }

    @Override
    public CbQLTrackerLayoutLabelDto getTrackerField(Integer projectId, Integer trackerId, String cbQLVariable, Integer fieldId, QueryContext queryContext) {
        TrackerLayoutLabelDto trackerLayoutField = super.getTrackerField(trackerId, queryContext, getFieldId(), "tracker.field.underReview.label");
        CbQLTrackerLayoutLabelDto ret = new CbQLTrackerLayoutLabelDto(trackerLayoutField);
        ret.setCbQLAttributeName(getFieldName());
        ret.setFieldTypeName(QueryConditionWidgetSupport.fieldTypeMap.get(4));
        ret.setCustomField(false);
        ret.setTrackerId(trackerId);
        ret.setProjectId(projectId);
        ret.setDedicatedReferenceField(QueryConditionWidgetSupport.referenceFieldIds.contains(getFieldId()));
        ret.setGroupByAble(false);
        ret.setOrderByAble(false);
		return ret;
    }

}
