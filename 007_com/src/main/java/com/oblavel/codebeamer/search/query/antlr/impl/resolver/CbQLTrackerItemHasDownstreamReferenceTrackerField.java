/*
 * Lets CbQL filter tracker items with the boolean variable hasDownstreamReference. resolve accepts
 * only EQ and passes the parsed boolean to CbQLTrackerItemReferencesCriterion with the
 * HAS_INCOMING reference type, keeping only that criterion's expression. getTrackerField describes
 * the field under the hasIncomingReference label key, marked neither groupable nor orderable, and
 * projection and group values throw.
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
public class CbQLTrackerItemHasDownstreamReferenceTrackerField extends CbQLAbstractResolver {

	private static final String HAS_DOWNSTREAM_REFERENCE = "hasDownstreamReference";

	@Override
	protected Integer getFieldId() {
		return CbQLTrackerLayoutLabelDto.CbQLExtraField.HAS_DOWNSTREAM_REFERENCE.getId();
	}

	@Override
	protected String getFieldName() {
		return HAS_DOWNSTREAM_REFERENCE;
	}

	@Override
	public CbQLCriterion resolve(QueryContext queryContext, String cbQLVariable, String cbQLOperator, List<String> cbQLValue) {
		// Only EQ, compared exactly as given, is accepted; any other operator raises
		// UnsupportedCbQLOperationException.
		if (!CbQLOperator.EQ.getCbQlOp()
				.equals(cbQLOperator)) {
			throw new UnsupportedCbQLOperationException(cbQLVariable, cbQLOperator);
		}
		boolean eq;
		try {
			// Boolean.valueOf yields true only for "true" in any letter case and false for any
			// other text, so the catch fires only when get(0) fails on an empty list, and the
			// whole list is reported.
			eq = Boolean.valueOf(cbQLValue.get(0));
		} catch (Exception e) {
			throw new WrongFieldValueException(cbQLVariable, cbQLValue.toString());
		}

		CbQLTrackerItemReferencesCriterion crit = new CbQLTrackerItemReferencesCriterion(cbQLVariable, eq,
				CbQLTrackerItemReferencesCriterion.ReferenceType.HAS_INCOMING, queryContext, false);
		return new CbQLCriterion(crit.getExpression());
	}

	@Override
	public CbQLProjectionWrapper getProjectionCriteria(String cbQLVariable, String groupingFunction) {
		// Throws, in line with getTrackerField marking the field neither groupable nor orderable.
		throw new UnsupportedOperationException();
	}

	@Override
	public NamedDto resolveGroupValue(QueryContext queryContext, CbQLProjectionWrapper wrapper, Serializable value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public CbQLTrackerLayoutLabelDto getTrackerField(Integer projectId, Integer trackerId, String cbQLVariable, Integer fieldId,
			QueryContext queryContext) {
		// The base lookup gets null as the tracker id; the given trackerId and projectId are only
		// stored on the result. Key 4 picks the field type name from fieldTypeMap.
		TrackerLayoutLabelDto trackerLayoutField = super.getTrackerField(null, queryContext, getFieldId(),
				"tracker.field.hasIncomingReference.label");
		CbQLTrackerLayoutLabelDto ret = new CbQLTrackerLayoutLabelDto(trackerLayoutField);
		ret.setCbQLAttributeName(HAS_DOWNSTREAM_REFERENCE);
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
