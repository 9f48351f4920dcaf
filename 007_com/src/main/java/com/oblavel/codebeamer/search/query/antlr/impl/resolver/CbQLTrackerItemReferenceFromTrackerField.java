/*
 * Turns a CbQL condition on the tracker or tracker type that incoming references come from into a
 * reference criterion. resolve accepts only = and !=. For each value it tries a tracker type first
 * and then falls back to looking up a project and tracker for the context user. A value that
 * matches neither raises WrongFieldValueException. getTrackerField builds the field descriptor for
 * the query UI with grouping and ordering turned off, while the projection and group-value methods
 * throw UnsupportedOperationException.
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
 * The referenceFromTracker field is a special field that represents the tracker (or tracker type)
 * the incoming references come from. That means the value is a tracker type or the id of a tracker.
 *
 */
@Component
public class CbQLTrackerItemReferenceFromTrackerField extends CbQLAbstractResolver {
	
	/**
	 * The same string is used as the field name and as the CbQL attribute name set in
	 * getTrackerField.
	 */
	private static final String REFERENCE_FROM_TRACKER = "referenceFromTracker";

	@Override
	protected Integer getFieldId() {
		return CbQLTrackerLayoutLabelDto.CbQLExtraField.REFERENCE_FROM_TRACKER.getId();
	}

	@Override
	protected String getFieldName() {
		//same for id and name
		return REFERENCE_FROM_TRACKER;
	}

	@Override
	public CbQLCriterion resolve(QueryContext queryContext, String cbQLVariable, String cbQLOperator, List<String> cbQLValue) {
		if (!CbQLOperator.EQ.getCbQlOp().equals(cbQLOperator)
				&& !CbQLOperator.NOT_EQ.getCbQlOp().equals(cbQLOperator)) {

			throw new UnsupportedCbQLOperationException(cbQLVariable, cbQLOperator);
		}

		// The check above admits only these two operators, so eq is false exactly for !=.
		boolean eq = CbQLOperator.EQ.getCbQlOp().equals(cbQLOperator);

		List<String> referredItemsName = new ArrayList<>();
		// The type starts as tracker type and switches to tracker id once any value resolves to a
		// tracker; it never switches back, so one type applies to every id collected in the list.
		CbQLTrackerItemReferencesCriterion.ReferenceType referenceType = CbQLTrackerItemReferencesCriterion.ReferenceType.INCOMING_TRACKER_TYPE;
		@SuppressWarnings("deprecation")
		UserDto user = (UserDto)queryContext.getParameter(QueryContext.PARAM_TYPE.USER);

		for (String currentValue : cbQLValue) {
			// A value that names a tracker type wins before any tracker lookup is tried, and its
			// type id is collected as a string.
			TrackerTypeDto trackerType = TrackerTypeDto.valueOf(currentValue);

			if (trackerType != null) {
				referredItemsName.add(trackerType.getId().toString());
			} else {
				// Reached only for values that are not tracker types; the lookup needs the user
				// taken from the query context.
				TrackerLevelField resolved = resolveProjectAndTracker(currentValue, user);
				if (resolved != null && resolved.getTrackerDto() != null) {
					referenceType = CbQLTrackerItemReferencesCriterion.ReferenceType.INCOMING_TRACKER_ID;
					referredItemsName.add(resolved.getTrackerDto().getId().toString());
				} else {
					// The first value that is neither a tracker type nor a resolvable tracker
					// stops the whole condition.
					throw new WrongFieldValueException(cbQLVariable, currentValue);
				}
			}
		}

		// The collected ids go in as strings with a null field id, and only the built expression
		// is kept.
		return new CbQLCriterion(
				new CbQLTrackerItemReferencesCriterion(cbQLVariable, eq, referenceType, referredItemsName, null, queryContext).getExpression());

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
	public CbQLTrackerLayoutLabelDto getTrackerField(final Integer projectId, final Integer trackerId, String cbQLVariable, Integer fieldId, QueryContext queryContext) {
		TrackerLayoutLabelDto trackerLayoutField = super.getTrackerField(trackerId, queryContext, getFieldId(), "tracker.field.referenceFromTracker.label");
		CbQLTrackerLayoutLabelDto ret = new CbQLTrackerLayoutLabelDto(trackerLayoutField);

		ret.setCbQLAttributeName(REFERENCE_FROM_TRACKER);
		// The field type name is looked up under key 7, the same key the referenceTo resolver uses
		// as its input type.
		ret.setFieldTypeName(QueryConditionWidgetSupport.fieldTypeMap.get(7));
		ret.setCustomField(false);
		ret.setTrackerId(trackerId);
		ret.setProjectId(projectId);

		// Marked as a dedicated reference field only when this field's extra id is listed in
		// referenceFieldIds.
		ret.setDedicatedReferenceField(QueryConditionWidgetSupport.referenceFieldIds.contains(getFieldId()));

		//disable them
		ret.setGroupByAble(false);
		// Turned off to match the projection and group-value methods, which throw.
		ret.setOrderByAble(false);

		return ret;
	}
}
