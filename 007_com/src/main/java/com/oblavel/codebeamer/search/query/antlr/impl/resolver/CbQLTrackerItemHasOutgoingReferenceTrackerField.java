/*
 * Lets CbQL filter tracker items with the boolean variable hasOutgoingReference. resolve accepts
 * only EQ, parses the value as a boolean and builds a CbQLTrackerItemReferencesCriterion of type
 * HAS_OUTGOING, whose expression becomes the returned criterion. getTrackerField describes the
 * field under the hasOutgoingReference label key, with grouping and ordering turned off, and both
 * projection and group-value resolution throw UnsupportedOperationException.
 */
package com.oblavel.codebeamer.search.query.antlr.impl.resolver;

import com.oblavel.codebeamer.controller.support.QueryConditionWidgetSupport;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.search.query.antlr.CbQLCriterion;
import com.oblavel.codebeamer.search.query.antlr.CbQLProjectionWrapper;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLOperator;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLTrackerItemReferencesCriterion;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.UnsupportedCbQLOperationException;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.WrongFieldValueException;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLTrackerLayoutLabelDto;

import java.io.Serializable;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
@Deprecated
public class CbQLTrackerItemHasOutgoingReferenceTrackerField extends CbQLAbstractResolver {

	private static final String HAS_OUTGOING_REFERENCE = "hasOutgoingReference";

	@Override
	protected Integer getFieldId() {
		return CbQLTrackerLayoutLabelDto.CbQLExtraField.HAS_OUTGOING_REFERENCE.getId();
	}

	@Override
	protected String getFieldName() {
		return HAS_OUTGOING_REFERENCE;
	}

	@Override
	public CbQLCriterion resolve(QueryContext queryContext, String cbQLVariable, String cbQLOperator, List<String> cbQLValue) {
		// Exact comparison against EQ; operators such as GT or IS_NULL raise
		// UnsupportedCbQLOperationException.
		if (!CbQLOperator.EQ.getCbQlOp()
				.equals(cbQLOperator)) {
			throw new UnsupportedCbQLOperationException(cbQLVariable, cbQLOperator);
		}
		boolean eq;
		try {
			// Boolean.valueOf never fails on text: "TRUE" gives true, "yes" or "1" give false. The
			// catch therefore covers an empty value list, reported as WrongFieldValueException
			// with the list's text.
			eq = Boolean.valueOf(cbQLValue.get(0));
		} catch (Exception e) {
			throw new WrongFieldValueException(cbQLVariable, cbQLValue.toString());
		}

		CbQLTrackerItemReferencesCriterion crit = new CbQLTrackerItemReferencesCriterion(cbQLVariable, eq,
				CbQLTrackerItemReferencesCriterion.ReferenceType.HAS_OUTGOING, queryContext, false);
		return new CbQLCriterion(crit.getExpression());
	}

	@Override
	public CbQLProjectionWrapper getProjectionCriteria(String cbQLVariable, String groupingFunction) {
		// Unsupported, matching setGroupByAble(false) and setOrderByAble(false) in
		// getTrackerField.
		throw new UnsupportedOperationException();
	}

	@Override
	public NamedDto resolveGroupValue(QueryContext queryContext, CbQLProjectionWrapper wrapper, Serializable value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public CbQLTrackerLayoutLabelDto getTrackerField(Integer projectId, Integer trackerId, String cbQLVariable, Integer fieldId,
			QueryContext queryContext) {
		// The base lookup runs with a null tracker id, and the trackerId and projectId arguments
		// are only copied onto the result. Key 4 gives the field type name from fieldTypeMap.
		TrackerLayoutLabelDto trackerLayoutField = super.getTrackerField(null, queryContext, getFieldId(),
				"tracker.field.hasOutgoingReference.label");
		CbQLTrackerLayoutLabelDto ret = new CbQLTrackerLayoutLabelDto(trackerLayoutField);
		ret.setCbQLAttributeName(HAS_OUTGOING_REFERENCE);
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
