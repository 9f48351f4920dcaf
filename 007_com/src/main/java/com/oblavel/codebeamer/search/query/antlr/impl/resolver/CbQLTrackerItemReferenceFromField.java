/*
 * Resolves the CbQL reference-from field, which accepts two variable forms, one for referring item
 * ids and one for their names. resolvable and resolve test the variable with the same suffix
 * match, checking the id form first. resolve hands the chosen reference type, operator flag and
 * values to CbQLTrackerItemReferencesCriterion, which produces the SQL text. The field is
 * filter-only: projection and group values throw, and the description marks it neither groupable
 * nor orderable.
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
import com.oblavel.codebeamer.search.query.antlr.model.CbQLFieldType;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLTrackerLayoutLabelDto;

import java.io.Serializable;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class CbQLTrackerItemReferenceFromField extends CbQLAbstractResolver {

	private static final String REFERENCE_FROM_ID = "referenceFromId";

	private static final String REFERENCE_FROM_NAME = "referenceFromName";

	@Override
	protected String getFieldName() {
		// Concatenation of both attribute names, "referenceFromIdreferenceFromName".
		return REFERENCE_FROM_ID+REFERENCE_FROM_NAME;
	}

	@Override
	public CbQLCriterion resolve(QueryContext queryContext, String cbQLVariable, String cbQLOperator, List<String> cbQLValue) {
		if (!CbQLOperator.EQ.getCbQlOp().equals(cbQLOperator) && !CbQLOperator.NOT_EQ.getCbQlOp().equals(cbQLOperator)) {
			throw new UnsupportedCbQLOperationException(cbQLVariable, cbQLOperator);
		}

		boolean eq = CbQLOperator.EQ.getCbQlOp().equals(cbQLOperator);

		// The id form is tested first; if neither form matches, the reference type stays null and
		// is passed on as null.
		CbQLTrackerItemReferencesCriterion.ReferenceType referenceType = customResolve(REFERENCE_FROM_ID, queryContext, cbQLVariable) ? CbQLTrackerItemReferencesCriterion.ReferenceType.INCOMING_ITEM_ID : null;
		if (referenceType == null) {
			referenceType = customResolve(REFERENCE_FROM_NAME, queryContext, cbQLVariable) ? CbQLTrackerItemReferencesCriterion.ReferenceType.INCOMING_ITEM_NAME : null;
		}

		// Only the expression text of the built criterion is kept; the fifth argument is passed as
		// null.
		CbQLTrackerItemReferencesCriterion crit = new CbQLTrackerItemReferencesCriterion(cbQLVariable, eq, referenceType, cbQLValue, null, queryContext);
		return new CbQLCriterion(crit.getExpression());
	}

	/**
	 * Claims a variable when either form matches by the rule in customResolve, trying the id form
	 * first.
	 */
	@Override
	public boolean resolvable(QueryContext queryContext, String cbQLVariable) {
		boolean result = customResolve(REFERENCE_FROM_ID, queryContext, cbQLVariable);
		if (!result) {
			result = customResolve(REFERENCE_FROM_NAME, queryContext, cbQLVariable);
		}
		return result;
	}

	@Override
	protected Integer getFieldId() {
		return CbQLTrackerLayoutLabelDto.CbQLExtraField.REFERENCE_FROM_FIELD.getId();
	}

	/**
	 * A variable matches when it equals field ignoring case, or ends with field exactly or in
	 * lower case. For referenceFromId: item.referenceFromId, x.referencefromid and REFERENCEFROMID
	 * match, but x.REFERENCEFROMID does not; null never matches.
	 */
	private boolean customResolve(String field, QueryContext queryContext, String cbQLVariable) {
		boolean result = false;
		if (cbQLVariable != null && (cbQLVariable.equalsIgnoreCase(field) || (cbQLVariable.endsWith(field) || cbQLVariable.endsWith(field.toLowerCase())))) {
			result = true;
		}
		return result;
	}

	@Override
	public CbQLProjectionWrapper getProjectionCriteria(String cbQLVariable, String groupingFunction) {
		// No projection exists for this field, in line with the description marking it not
		// groupable.
		throw new UnsupportedOperationException();
	}

	@Override
	public NamedDto resolveGroupValue(QueryContext queryContext, CbQLProjectionWrapper wrapper, Serializable value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public CbQLFieldType getTypeOfValue() {
		return CbQLFieldType.TRACKER_ITEM;
	}

	@Override
	public CbQLTrackerLayoutLabelDto getTrackerField(Integer projectId, Integer trackerId, String cbQLVariable, Integer fieldId, QueryContext queryContext) {
		TrackerLayoutLabelDto trackerLayoutField = super.getTrackerField(trackerId, queryContext, getFieldId(), "tracker.field.referenceFromField.label");
		CbQLTrackerLayoutLabelDto ret = new CbQLTrackerLayoutLabelDto(trackerLayoutField);
		// Id and name attribute names are set instead of a single attribute, order-by or group-by
		// name.
		ret.setCbQLIdAttributeName(REFERENCE_FROM_ID);
		ret.setCbQLNameAttributeName(REFERENCE_FROM_NAME);
		ret.setFieldTypeName(QueryConditionWidgetSupport.fieldTypeMap.get(7));
		ret.setCustomField(false);
		ret.setTrackerId(trackerId);
		ret.setProjectId(projectId);
		ret.setDedicatedReferenceField(false);
		ret.setGroupByAble(false);
		ret.setOrderByAble(false);
		return ret;
	}

}
