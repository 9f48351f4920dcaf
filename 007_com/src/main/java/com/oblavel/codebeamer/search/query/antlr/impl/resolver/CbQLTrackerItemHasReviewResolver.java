/*
 * Turns a CbQL hasReview condition into an SQL EXISTS or NOT EXISTS subquery that is tied to the
 * outer TASK row. resolve checks the operator and the value, turns the single boolean value into a
 * negation flag and passes it to getReviewSql with no status. getReviewSql builds the subquery
 * text and, when a review status is given, adds extra joins and a flag test for that status.
 * getTrackerField describes hasReview as a field that can only be filtered on, and the projection
 * and group-value methods throw UnsupportedOperationException.
 */
package com.oblavel.codebeamer.search.query.antlr.impl.resolver;

import com.oblavel.codebeamer.controller.support.QueryConditionWidgetSupport;
import com.oblavel.codebeamer.controller.support.review.ReviewSupport;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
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

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

/**
 * This class resolves the hasReview keyword to SQL
 */
@Component
public class CbQLTrackerItemHasReviewResolver extends CbQLAbstractResolver {

	/**
	 * Serves both as the field name returned by getFieldName and as the field named in
	 * WrongFieldValueException.
	 */
	private static String HAS_REVIEW = "hasReview";

	@Override
	public CbQLCriterion resolve(QueryContext queryContext, String cbQLVariable, String cbQLOperator,
			List<String> cbQLValue) {

		// Only the EQ operator is accepted; any other operator fails here before the value is
		// read.
		if (!CbQLOperator.EQ.getCbQlOp().equals(cbQLOperator)) {
			throw new UnsupportedCbQLOperationException(cbQLVariable, cbQLOperator);
		}

		// Exactly one value is required: a null list is reported with an empty value string, and a
		// list of true and false is reported as "true,false".
		if (cbQLValue == null || cbQLValue.size() != 1) {
			throw new WrongFieldValueException(HAS_REVIEW, cbQLValue == null ? StringUtils.EMPTY : StringUtils.join(cbQLValue, ","));
		}

		// Boolean.parseBoolean is true only for "true" in any letter case, so "TRUE" gives not =
		// false, while "yes" or "1" give not = true, which produces NOT EXISTS.
		boolean not = !Boolean.parseBoolean(cbQLValue.get(0));

		// Passing no status keeps the subquery to the plain test of whether a review exists.
		StringBuilder sb = getReviewSql(not, null);

		return new CbQLCriterion(sb.toString());
		
	}

	/**
	 * Returns the bare subquery for the caller to embed. With no status, not = false gives EXISTS
	 * (...) and not = true gives NOT EXISTS (...). With a status, not = false gives NOT EXISTS and
	 * not = true gives EXISTS, so a status reverses the effect of the flag.
	 */
	static StringBuilder getReviewSql(boolean not, final ReviewSupport.ReviewStatus reviewStatus) {

		StringBuilder sb = new StringBuilder();
		if((not && reviewStatus == null) || (reviewStatus != null && !not) ) {
			// Negated when no review is requested without a status, or when a status is given and a review is requested
			sb.append(" NOT ");
		}
		sb.append(" EXISTS (");
		sb.append(" SELECT 1 FROM task hrt INNER JOIN task_type hrtt ON hrtt.id = hrt.type_id ");
		// Limits the joined task rows to those whose type descriptor is the review tracker type.
		sb.append(" AND hrtt.desc_id = ").append(TrackerTypeDto.REVIEW.getId());
		sb.append(" INNER JOIN object_reference hrr ON hrr.from_id = hrt.id ");
		sb.append(" AND hrr.from_type_id = 9 AND hrr.to_type_id = 9");
		// Only associations whose object row has deleted = 0 count, so a removed association does
		// not make an item look reviewed.
		sb.append(" INNER JOIN object hro ON hro.id = hrr.assoc_id AND hro.deleted = 0 ");

		// Search by reviewStatus
		if(reviewStatus != null) {
			// These joins use their own aliases, so the status test runs on the task reached
			// through hrr_root.to_id, separate from the hrr association used to match the item.
			sb.append(" INNER JOIN object_reference hrr_root ON hrr_root.from_id = hrt.id ");
			sb.append(" AND hrr_root.from_type_id = 9 AND hrr_root.to_type_id = 9 ");
			sb.append(" INNER JOIN task hrrt_root ON hrrt_root.id = hrr_root.to_id ");
			sb.append(" AND hrr_root.field_id = ").append(TrackerLayoutLabelDto.getChoiceFieldId(1));
		}

		// hrr.to_id = TASK.id ties the subquery to the current row of the outer query, so the
		// enclosing SQL must expose the item table under the alias TASK.
		sb.append(" WHERE check_bits(hrt.flags, 1) = 0 AND hrr.to_id = TASK.id");

		// Search by reviewStatus
		if(reviewStatus != null) {
			// The bit to test comes from the status meaning, and the condition holds when that bit
			// is clear in hrrt_root.flags.
			sb.append(" AND check_bits(hrrt_root.flags,").append(reviewStatus.getMeaning().bit()).append(")");
			sb.append("= 0");
		}

		sb.append(")");
		
		return sb;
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
		return CbQLTrackerLayoutLabelDto.CbQLExtraField.HAS_REVIEW.getId();
	}

	@Override
	protected String getFieldName() {
		return HAS_REVIEW;
	}

	@Override
	public CbQLTrackerLayoutLabelDto getTrackerField(Integer projectId, Integer trackerId,
			String cbQLVariable, Integer fieldId, QueryContext queryContext) {

		// The field id and label key are fixed for hasReview, and the caller's trackerId is passed
		// through.
		TrackerLayoutLabelDto trackerLayoutField = super.getTrackerField(trackerId, queryContext, getFieldId(), "tracker.field.hasReview.label");

		CbQLTrackerLayoutLabelDto ret = new CbQLTrackerLayoutLabelDto(trackerLayoutField);
		ret.setCbQLAttributeName(getFieldName());
		ret.setFieldTypeName(QueryConditionWidgetSupport.fieldTypeMap.get(4));
		ret.setCustomField(Boolean.FALSE);
		ret.setTrackerId(trackerId);
		ret.setProjectId(projectId);
		ret.setDedicatedReferenceField(QueryConditionWidgetSupport.referenceFieldIds.contains(getFieldId()));
		ret.setGroupByAble(Boolean.FALSE);
		ret.setOrderByAble(Boolean.FALSE);

		return ret;
	}
}
