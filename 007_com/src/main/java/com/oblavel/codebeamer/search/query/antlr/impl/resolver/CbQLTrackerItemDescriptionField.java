/*
 * Turns the description variable into a full-text filter on TASK.details or a null check on that
 * column. resolve accepts only LIKE, IS NULL and IS NOT NULL. For LIKE it asks the active database
 * provider for a full-text filter and flags FULL_TEXT_SEARCH on the shared query context.
 * Projection and group-value resolution throw UnsupportedOperationException. getTrackerField
 * therefore reports the field as neither groupable nor orderable, so callers relying on that
 * metadata never reach those paths.
 */
package com.oblavel.codebeamer.search.query.antlr.impl.resolver;

import com.oblavel.codebeamer.controller.support.QueryConditionWidgetSupport;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.search.query.antlr.CbQLCriterion;
import com.oblavel.codebeamer.search.query.antlr.CbQLProjectionWrapper;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLOperator;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLStringUtil;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.UnsupportedCbQLOperationException;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.WrongFieldValueException;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLFieldType;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLTrackerLayoutLabelDto;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Description field resolver
 *
 */

@Component
public class CbQLTrackerItemDescriptionField extends CbQLAbstractResolver {
	/**
	 * Variable name reused as the attribute, order-by and group-by name in getTrackerField.
	 */
	private static String DESCRIPTION = "description";

	@Override
	public CbQLCriterion resolve(final QueryContext queryContext, final String cbQLVariable, final String cbQLOperator, final List<String> cbQLValue) {
		// Operator is compared lower-cased here and in the equals checks below.
		if (!CbQLOperator.LIKE.getCbQlOp().equals(cbQLOperator.toLowerCase()) && !CbQLOperator.IS_NULL.getCbQlOp().equals(cbQLOperator.toLowerCase()) && !CbQLOperator.IS_NOT_NULL.getCbQlOp().equals(cbQLOperator.toLowerCase())) {
			throw new UnsupportedCbQLOperationException(cbQLVariable, cbQLOperator);
		}
		final StringBuilder sb = new StringBuilder();
		// Only LIKE reaches this branch. Only the first value is used, extra values are ignored,
		// and a blank first value is rejected.
		if (!CbQLOperator.IS_NULL.getCbQlOp().equals(cbQLOperator.toLowerCase()) && !CbQLOperator.IS_NOT_NULL.getCbQlOp().equals(cbQLOperator.toLowerCase())) {
			if (StringUtils.isBlank(cbQLValue.get(0))) {
				throw new WrongFieldValueException(cbQLVariable, "");
			}
			// The value is escaped before the provider builds its full-text condition on
			// TASK.details. The context flag then records that this query contains a full-text
			// condition.
			sb.append(DatabaseProviderFactory.getProvider().getFullTextFilter("TASK.details", CbQLStringUtil.dbEscapeLiteral(cbQLValue.get(0))));
			queryContext.addParameter(QueryContext.PARAM_TYPE.FULL_TEXT_SEARCH, Boolean.TRUE);
		} else {
			// Null checks append the operator as the caller wrote it, with its original case,
			// after the column.
			sb.append(" TASK.details ").append(cbQLOperator);
		}
		return new CbQLCriterion(sb.toString());
	}

	@Override
	protected Integer getFieldId() {
		return 80;
	}

	@Override
	protected String getFieldName() {
		return DESCRIPTION;
	}

	@Override
	public CbQLProjectionWrapper getProjectionCriteria(final String cbQLVariable, final String groupingFunction) {
		// No projection exists for this field, so it cannot be grouped or projected.
		throw new UnsupportedOperationException();
	}

	@Override
	public NamedDto resolveGroupValue(final QueryContext queryContext, final CbQLProjectionWrapper wrapper, final Serializable value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public CbQLFieldType getTypeOfValue() {
		return CbQLFieldType.STRING;
	}

	@Override
	public CbQLTrackerLayoutLabelDto getTrackerField(final Integer projectId, final Integer trackerId, final String cbQLVariable, final Integer fieldId, final QueryContext queryContext) {
		final TrackerLayoutLabelDto trackerLayoutField = super.getTrackerField(trackerId, queryContext, getFieldId(), "tracker.field.Description.label");
		final CbQLTrackerLayoutLabelDto ret = new CbQLTrackerLayoutLabelDto(trackerLayoutField);
		ret.setCbQLAttributeName(DESCRIPTION);
		ret.setCbQLMeaningAttributeName(null);
		ret.setCbQLRoleAttributeName(null);
		ret.setCbQLOrderByAttributeName(DESCRIPTION);
		ret.setCbQLGroupByAttributeName(DESCRIPTION);
		ret.setFieldTypeName(QueryConditionWidgetSupport.fieldTypeMap.get(0));
		ret.setCustomField(false);
		ret.setTrackerId(trackerId);
		ret.setProjectId(projectId);
		ret.setDedicatedReferenceField(QueryConditionWidgetSupport.referenceFieldIds.contains(getFieldId()));
		// Grouping and ordering are both disabled, which keeps callers away from the unsupported
		// projection and group-value methods.
		ret.setGroupByAble(false);
		ret.setOrderByAble(false);
		return ret;
	}
}
