/*
 * Resolves the CbQL project.name field of tracker items. resolve matches names case-insensitively
 * with an EXISTS subquery keyed on TRACKER.proj_id. Grouping projects that project id, and
 * resolveGroupValue turns each id back into a project for the query's user. Ordering sorts
 * case-insensitively by a column chosen by whether an aggregate order is set in the context. The
 * field reports values of type PROJECT and a description whose label lookup is not given the
 * tracker.
 */
package com.oblavel.codebeamer.search.query.antlr.impl.resolver;

import com.oblavel.codebeamer.controller.support.QueryConditionWidgetSupport;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.persistence.util.Order;
import com.oblavel.codebeamer.persistence.util.TrackerItemRestrictions;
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

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class CbQLTrackerItemProjectNameField extends CbQLAbstractResolver {

	private static final String PROJECT_NAME = "project.name";

	private static final Integer LABEL_ID = CbQLTrackerLayoutLabelDto.CbQLExtraField.PROJECT_NAME.getId();

	@Override
	public Integer getFieldId() {
		return LABEL_ID;
	}

	@Override
	protected String getFieldName() {
		return PROJECT_NAME;
	}

	@Override
	public CbQLCriterion resolve(QueryContext queryContext, String cbQLVariable, String cbQLOperator, List<String> cbQLValue) {
		// Only = and its negation are accepted.
		if (!CbQLOperator.EQ.getCbQlOp().equals(cbQLOperator) && !CbQLOperator.NOT_EQ.getCbQlOp().equals(cbQLOperator)) {
			throw new UnsupportedCbQLOperationException(cbQLVariable, cbQLOperator);
		}

		boolean notEq = CbQLOperator.NOT_EQ.getCbQlOp().equals(cbQLOperator);

		// Set of escaped, upper-cased names, so values differing only in case collapse into one
		// entry; iteration order sets their order in the SQL list.
		Set<Object> projectNames = new HashSet<Object>();
		for (String currentValue : cbQLValue) {
			// Escaping comes before upper-casing, and the column is upper-cased in SQL too, so the
			// match ignores case: Alpha and ALPHA both become ALPHA.
			projectNames.add(CbQLStringUtil.dbEscapeLiteral(currentValue).toUpperCase());
		}

		StringBuilder sb = new StringBuilder();
		// With the negated operator the whole EXISTS is negated, so an item passes only when its
		// project's name is none of the values.
		if (notEq) {
			sb.append(" NOT ");
		}
		sb.append(" EXISTS( SELECT 1 FROM existing pro_name");
		sb.append(" WHERE pro_name.proj_id = TRACKER.proj_id AND ");
		// Joining with ',' inside the outer quotes yields a quoted list, e.g. IN ('ALPHA','BETA').
		sb.append(" UPPER(pro_name.name) IN ('").append(StringUtils.join(projectNames, "','")).append("'))");
		return new CbQLCriterion(sb.toString());
	}

	@Override
	public CbQLProjectionWrapper getProjectionCriteria(String cbQLVariable, String groupingFunction) {
		if (!StringUtils.isBlank(groupingFunction)) {
			throw new UnsupportedGroupingFunction(cbQLVariable, groupingFunction);
		}
		CbQLProjectionWrapper wrapper = new CbQLProjectionWrapper(cbQLVariable, this);
		// Groups by project id rather than name; resolveGroupValue maps each id back to a project.
		wrapper.setProjection(new CbQLCriterion(" TRACKER.proj_id "));
		return wrapper;
	}

	@Override
	public NamedDto resolveGroupValue(QueryContext queryContext, CbQLProjectionWrapper wrapper, Serializable value) {
		// The grouped id arrives as the value's string form, and the context's USER parameter is
		// passed along so the project is resolved for that user.
		return resolveProject(value.toString(), (UserDto) queryContext.getParameter(QueryContext.PARAM_TYPE.USER));
	}

	@Override
	public Order resolveOrder(String cbQLVariable, QueryContext queryContext, CbQLOrderbyResolver.ORDER_DIRECTION direction) {
		// Without an AGGREGATE_ORDER parameter the order column comes from the literal id 72; with
		// one, TASK.project_name is used. Both go through the provider's case-insensitive sort and
		// ascend only for ASC.
		if (queryContext.getParameter(QueryContext.PARAM_TYPE.AGGREGATE_ORDER) == null) {
			return new Order(DatabaseProviderFactory.getProvider().caseInsensitiveSort(TrackerItemRestrictions.getSqlOrderByName(Integer.valueOf(72))), CbQLOrderbyResolver.ORDER_DIRECTION.ASC.equals(direction));
		}
		return new Order(DatabaseProviderFactory.getProvider().caseInsensitiveSort("TASK.project_name"), CbQLOrderbyResolver.ORDER_DIRECTION.ASC.equals(direction));
	}

	@Override
	public CbQLFieldType getTypeOfValue() {
		return CbQLFieldType.PROJECT;
	}

	/**
	 * Tryes to contextualize this field.
	 * 
	 * @param projectId id of the project the field is contextualized to.
	 * @param trackerId if the CbQL statement must be contextualized to a tracker then this parameter should contain the id of the tracker.
	 * @param cbQLVariable CbQL field variable that is used inside the CbQL statement.
	 * @param fieldId field id around which the field attributes need to be fetched.
	 * @param queryContext context of the current query.
	 * @return the values of the field associated with the passed in tracker id or the aggregated ones
	 */
	@Override
	public CbQLTrackerLayoutLabelDto getTrackerField(Integer projectId, Integer trackerId, String cbQLVariable, Integer fieldId, QueryContext queryContext) {
		// The tracker id is passed as null to the label lookup, while the returned description
		// still records the given trackerId and projectId.
		TrackerLayoutLabelDto trackerLayoutField = super.getTrackerField(null, queryContext, getFieldId(), "tracker.field.Project.label");
		CbQLTrackerLayoutLabelDto ret = new CbQLTrackerLayoutLabelDto(trackerLayoutField);
		ret.setCbQLAttributeName(PROJECT_NAME);
		ret.setCbQLOrderByAttributeName(PROJECT_NAME);
		ret.setCbQLGroupByAttributeName(PROJECT_NAME);
		ret.setFieldTypeName(QueryConditionWidgetSupport.fieldTypeMap.get(7));
		ret.setCustomField(false);
		ret.setTrackerId(trackerId);
		ret.setProjectId(projectId);
		ret.setDedicatedReferenceField(QueryConditionWidgetSupport.referenceFieldIds.contains(getFieldId()));
		ret.setGroupByAble(true);
		ret.setOrderByAble(true);
		return ret;
	}

}
