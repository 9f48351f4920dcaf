/*
 * Resolves the tracker item submitter field for CbQL queries. resolve turns an equals or
 * not-equals condition on one or more user values into a choice criterion on the fixed submitter
 * label id. getProjectionCriteria and resolveGroupValue let results be grouped by the raw
 * submitter id and mapped back to a user. resolveOrder supplies a case-insensitive sort, and
 * getTrackerField describes the field for query widgets, all sharing the same constants.
 */
package com.oblavel.codebeamer.search.query.antlr.impl.resolver;

import com.oblavel.codebeamer.controller.support.QueryConditionWidgetSupport;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.persistence.util.Order;
import com.oblavel.codebeamer.persistence.util.TrackerItemChoiceCriterion;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemRestrictions;
import com.oblavel.codebeamer.search.query.antlr.CbQLCriterion;
import com.oblavel.codebeamer.search.query.antlr.CbQLProjectionWrapper;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLOperator;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.UnsupportedCbQLOperationException;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.UnsupportedGroupingFunction;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.WrongFieldValueException;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLTrackerLayoutLabelDto;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class CbQLTrackerItemSubmittedByField extends CbQLAbstractResolver {

	/**
	 * Returned by getFieldName and used as the CbQL, order-by and group-by attribute name in
	 * getTrackerField.
	 */
	private static String SUBMITTED_BY = "submittedBy";

	/**
	 * Label id shared by the criterion in resolve, getFieldId, the label lookup and the
	 * reference-field check.
	 */
	private static final Integer LABEL_ID = TrackerItemFieldHandler.SUBMITTED_BY_LABEL_ID;

	@Override
	public CbQLCriterion resolve(QueryContext queryContext, String cbQLVariable, String cbQLOperator, List<String> cbQLValue) {
		// Only equals and not-equals pass; any other operator throws before the context is read.
		if (!CbQLOperator.EQ.getCbQlOp().equals(cbQLOperator) && !CbQLOperator.NOT_EQ.getCbQlOp().equals(cbQLOperator)) {
			throw new UnsupportedCbQLOperationException(cbQLVariable, cbQLOperator);
		}
		UserDto user = (UserDto) queryContext.getParameter(QueryContext.PARAM_TYPE.USER);
		TrackerLayoutLabelDto field = new TrackerLayoutLabelDto();
		field.setId(LABEL_ID);
		// The negation flag is true only for not-equals, so the same criterion object serves both
		// operators.
		TrackerItemChoiceCriterion crit = new TrackerItemChoiceCriterion(user, CbQLOperator.NOT_EQ.getCbQlOp().equals(cbQLOperator));
		// Every value must resolve to a user: for values A and B both ids are added to one
		// criterion, and the first unresolvable value aborts with WrongFieldValueException. An
		// empty value list adds no ids.
		for (String currentValue : cbQLValue) {
			IdentifiableDto queryVariableUser = resolveUser(currentValue, queryContext);
			if (queryVariableUser != null) {
				crit.addLabelReferenceValues(field, queryVariableUser.getId().toString(), null);
			} else {
				throw new WrongFieldValueException(cbQLVariable, currentValue);
			}

		}
		// Only the criterion's expression string leaves this method, wrapped as a CbQL criterion.
		return new CbQLCriterion(crit.getExpression());
	}

	@Override
	public Integer getFieldId() {
		return LABEL_ID;
	};

	@Override
	protected String getFieldName() {
		return SUBMITTED_BY;
	}

	@Override
	public CbQLProjectionWrapper getProjectionCriteria(String cbQLVariable, String groupingFunction) {
		// Grouping is by raw value only; any non-blank grouping function is rejected.
		if (!StringUtils.isBlank(groupingFunction)) {
			throw new UnsupportedGroupingFunction(cbQLVariable, groupingFunction);
		}
		CbQLProjectionWrapper wrapper = new CbQLProjectionWrapper(cbQLVariable, this);
		// Projects the raw submitter id column, which resolveGroupValue later turns back into a
		// user.
		wrapper.setProjection(new CbQLCriterion(" TASK.submitted_by "));
		return wrapper;
	}

	@Override
	public NamedDto resolveGroupValue(QueryContext queryContext, CbQLProjectionWrapper wrapper, Serializable value) {
		// toString is called on the grouped value, so a value of 42 is looked up as "42", and the
		// value must be non-null.
		return resolveUser(value.toString(), queryContext);
	}

	@Override
	public Order resolveOrder(String cbQLVariable, QueryContext queryContext, CbQLOrderbyResolver.ORDER_DIRECTION direction) {
		// The boolean passed to Order is true only when direction is ASC; the column expression is
		// wrapped by the database provider's case-insensitive sort.
		return new Order(DatabaseProviderFactory.getProvider().caseInsensitiveSort(TrackerItemRestrictions.getSqlOrderByName(6)), CbQLOrderbyResolver.ORDER_DIRECTION.ASC.equals(direction));
	}

	@Override
	public CbQLTrackerLayoutLabelDto getTrackerField(Integer projectId, Integer trackerId, String cbQLVariable,
			Integer fieldId, QueryContext queryContext) {
		// The base class loads the tracker's layout label by the fixed id, given the message key
		// for the label.
		TrackerLayoutLabelDto trackerLayoutField = super.getTrackerField(trackerId, queryContext, LABEL_ID,
				"tracker.field.Submitted by.label");

		CbQLTrackerLayoutLabelDto ret = new CbQLTrackerLayoutLabelDto(trackerLayoutField);
		ret.setCbQLAttributeName(SUBMITTED_BY);
		ret.setCbQLOrderByAttributeName(SUBMITTED_BY);
		ret.setCbQLGroupByAttributeName(SUBMITTED_BY);
		ret.setFieldTypeName(QueryConditionWidgetSupport.fieldTypeMap.get(5));
		ret.setCustomField(false);
		ret.setTrackerId(trackerId);
		ret.setProjectId(projectId);
		// Marked as a dedicated reference field only if the label id is listed among the reference
		// field ids.
		ret.setDedicatedReferenceField(QueryConditionWidgetSupport.referenceFieldIds.contains(LABEL_ID));

		// Both flags match what getProjectionCriteria and resolveOrder accept.
		ret.setGroupByAble(true);
		ret.setOrderByAble(true);
		return ret;
	}

}
