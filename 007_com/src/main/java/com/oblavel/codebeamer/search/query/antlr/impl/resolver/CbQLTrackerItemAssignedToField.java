/*
 * Resolves the assignedTo field on top of the shared user-or-role resolver and accepts the extra
 * variable assignedToIndirect beyond the names the parent accepts. A direct assignee filter is
 * built here as an EXISTS subquery over object_reference that matches the item, the field and a
 * set of user ids, while the indirect variable falls back to the parent's user criteria. Ordering
 * uses a case-insensitive sort of field 5, and getTrackerField exposes both the user and the role
 * attribute names.
 */
package com.oblavel.codebeamer.search.query.antlr.impl.resolver;

import com.oblavel.codebeamer.controller.support.QueryConditionWidgetSupport;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.persistence.util.Criterion;
import com.oblavel.codebeamer.persistence.util.Order;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemRestrictions;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLTrackerLayoutLabelDto;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class CbQLTrackerItemAssignedToField extends CbQLAbstractUserOrRoleField {

	private static final String ASSIGNED_TO = "assignedTo";
	private static final String ASSIGNED_TO_INDIRECT = "assignedToIndirect";
	private static final String ASSIGNED_TO_ROLE = "assignedToRole";
	private static final Integer LABEL_ID = TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID;

	@Override
	public Integer getFieldId() {
		return LABEL_ID;
	}

	@Override
	protected String getUserFieldName() {
		return ASSIGNED_TO;
	}

	@Override
	protected String getRoleFieldName() {
		return ASSIGNED_TO_ROLE;
	}

	@Override
	protected String getFieldName() {
		return ASSIGNED_TO + ASSIGNED_TO_ROLE;
	}

	@Override
	public boolean resolvable(QueryContext queryContext, String cbQLVariable) {
		// The parent's answer comes first; assignedToIndirect, in any letter case, is accepted
		// only when the parent declines the variable.
		boolean result = super.resolvable(queryContext, cbQLVariable);

		if (! result) {
			if (ASSIGNED_TO_INDIRECT.equalsIgnoreCase(cbQLVariable)) {
				result = true;
			}
		}

		return result;
	}

	@Override
	public Order resolveOrder(String cbQLVariable, QueryContext queryContext, CbQLOrderbyResolver.ORDER_DIRECTION direction) {
		// The provider wraps field 5's order name for case-insensitive sorting; only ASC sorts
		// ascending, any other or null direction sorts descending.
		return new Order(DatabaseProviderFactory.getProvider().caseInsensitiveSort(TrackerItemRestrictions.getSqlOrderByName(5))
				, CbQLOrderbyResolver.ORDER_DIRECTION.ASC.equals(direction));
	}

	@Override
	public CbQLTrackerLayoutLabelDto getTrackerField(Integer projectId, Integer trackerId, String cbQLVariable, Integer fieldId, QueryContext queryContext) {
		// The label carries separate user and role attribute names, while ordering and grouping
		// both use assignedTo.
		TrackerLayoutLabelDto trackerLayoutField = super.getTrackerField(trackerId, queryContext, 5, "tracker.field.Assigned to.label");
		CbQLTrackerLayoutLabelDto ret = new CbQLTrackerLayoutLabelDto(trackerLayoutField);
		ret.setCbQLAttributeName(ASSIGNED_TO);
		ret.setCbQLRoleAttributeName(ASSIGNED_TO_ROLE);
		ret.setCbQLOrderByAttributeName(ASSIGNED_TO);
		ret.setCbQLGroupByAttributeName(ASSIGNED_TO);
		ret.setFieldTypeName(QueryConditionWidgetSupport.fieldTypeMap.get(5));
		ret.setCustomField(false);
		ret.setTrackerId(trackerId);
		ret.setProjectId(projectId);
		ret.setDedicatedReferenceField(QueryConditionWidgetSupport.referenceFieldIds.contains(LABEL_ID));
		ret.setGroupByAble(true);
		ret.setOrderByAble(true);
		return ret;
	}

	@Override
	protected Criterion getUserCriteria(String cbqlVariable, UserDto user, boolean not, Set<Integer> userIds, TrackerLayoutLabelDto field) {
		// Only the indirect variable uses the parent's criteria; assignedTo and every other name
		// take the subquery below.
		if (ASSIGNED_TO_INDIRECT.equalsIgnoreCase(cbqlVariable)) {
			return super.getUserCriteria(cbqlVariable, user, not, userIds, field);
		}

		// With not set, field id 12 and user ids 3 and 7, the result reads " NOT  EXISTS ( SELECT
		// 1 FROM object_reference ATU WHERE ATU.from_type_id = 9 AND ... ATU.field_id = 12 AND
		// ATU.to_id IN (3,7))".
		StringBuilder sb = new StringBuilder();

		if (not) {
			sb.append(" NOT ");
		}

		// 9: tracker item, 1: user
		sb.append(" EXISTS ");
		sb.append("( ");
		sb.append("SELECT 1 FROM object_reference ATU WHERE");
		sb.append(" ATU.from_type_id = ").append(9);
		sb.append(" AND ");
		// Ties the subquery to the outer item row, so each item is tested against its own
		// references.
		sb.append(" ATU.from_id = TASK.id");
		sb.append(" AND ");
		sb.append(" ATU.to_type_id = ").append(1);
		sb.append(" AND ");
		// field must be non-null; its id limits matches to references stored for this field.
		sb.append(" ATU.field_id = ").append(field.getId());
		sb.append(" AND ");
		// The user id set is joined with commas into the IN list, in the set's iteration order.
		sb.append(" ATU.to_id IN (").append(StringUtils.join(userIds, ",")).append(")");
		sb.append(")");

		return new Criterion(sb.toString());
	}

}
