/*
 * Gives dashboard code access to the variable resolution inherited from CbQLAbstractResolver and
 * nothing else. resolveVariable forwards to the superclass to turn a CbQL variable name into a
 * TrackerLevelField for a given user. Every other overridden method, including the protected field
 * id and name hooks, throws UnsupportedOperationException. WrongFieldValueExceptionHandler obtains
 * instances through DashboardCbQLResolverFactory and calls only resolveVariable, so a caller that
 * attempts query resolution, projection or grouping gets an immediate exception.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.editor.shared;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.search.query.antlr.CbQLCriterion;
import com.oblavel.codebeamer.search.query.antlr.CbQLProjectionWrapper;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.impl.resolver.CbQLAbstractResolver;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLTrackerLayoutLabelDto;
import com.oblavel.codebeamer.search.query.antlr.model.TrackerLevelField;

import java.io.Serializable;
import java.util.List;

/**
 * CbQLResolver implementation for Dashboard only.
 * No implementation for this class because this solely used for an already implemented method.
 */
public class DashboardCbQLResolver extends CbQLAbstractResolver {
	/**
	 * Overridden only to delegate, so the result is exactly the superclass's resolution for the
	 * given variable and user.
	 */
	@Override
	public TrackerLevelField resolveVariable(final String variable, final UserDto user) {
		return super.resolveVariable(variable, user);
	}

	@Override
	public CbQLCriterion resolve(
			final QueryContext queryContext,
			final String cbQLVariable,
			final String cbQLOperator,
			final List<String> cbQLValue
	) {
		throw new UnsupportedOperationException("This implementation is only a helper within the dashboard");
	}

	@Override
	public CbQLProjectionWrapper getProjectionCriteria(final String cbQLVariable, final String groupingFunction) {
		throw new UnsupportedOperationException("This implementation is only a helper within the dashboard");
	}

	@Override
	public NamedDto resolveGroupValue(final QueryContext queryContext, final CbQLProjectionWrapper wrapper, final Serializable value) {
		throw new UnsupportedOperationException("This implementation is only a helper within the dashboard");
	}

	@Override
	public CbQLTrackerLayoutLabelDto getTrackerField(
			final Integer projectId,
			final Integer trackerId,
			final String cbQLVariable,
			final Integer fieldId,
			final QueryContext queryContext
	) {
		throw new UnsupportedOperationException("This implementation is only a helper within the dashboard");
	}

	/**
	 * Throwing here means any inherited code path that needs the field id or name also fails for
	 * this class.
	 */
	@Override
	protected Integer getFieldId() {
		throw new UnsupportedOperationException("This implementation is only a helper within the dashboard");
	}

	@Override
	protected String getFieldName() {
		throw new UnsupportedOperationException("This implementation is only a helper within the dashboard");
	}
}
