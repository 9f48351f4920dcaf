/*
 * Describes the CbQL owner field of tracker items, which the inherited user-or-role base handles
 * under two attribute names: "owner" for users and "ownerRole" for roles. This subclass supplies
 * those names and the field id, sorts case-insensitively, and builds the per-tracker field
 * description.
 */
package com.oblavel.codebeamer.search.query.antlr.impl.resolver;

import com.oblavel.codebeamer.controller.support.QueryConditionWidgetSupport;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.persistence.util.Order;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemRestrictions;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLTrackerLayoutLabelDto;

import org.springframework.stereotype.Component;

@Component
public class CbQLTrackerItemOwnerField extends CbQLAbstractUserOrRoleField {

	private static final String OWNER = "owner";

	private static final String OWNER_ROLE = "ownerRole";

	/**
	 * Field id reported by getFieldId and used for the dedicated-reference check; the label lookup
	 * and the ordering use the literal 32 instead.
	 */
	private static final Integer LABEL_ID = TrackerItemFieldHandler.SUPERVISOR_LABEL_ID;

	@Override
	public Integer getFieldId() {
		return LABEL_ID;
	}

	@Override
	protected String getUserFieldName() {
		return OWNER;
	}

	@Override
	protected String getRoleFieldName() {
		return OWNER_ROLE;
	}

	@Override
	protected String getFieldName() {
		// The combined name is "ownerownerRole", distinct from either attribute name on its own.
		return OWNER+OWNER_ROLE;
	}

	@Override
	public Order resolveOrder(String cbQLVariable, QueryContext queryContext, CbQLOrderbyResolver.ORDER_DIRECTION direction) {
		// The column for id 32 is wrapped in the database provider's case-insensitive sort; the
		// ascending flag is true only for ASC.
		return new Order(DatabaseProviderFactory.getProvider().caseInsensitiveSort(TrackerItemRestrictions.getSqlOrderByName(Integer.valueOf(32))), CbQLOrderbyResolver.ORDER_DIRECTION.ASC.equals(direction));
	}

	@Override
	public CbQLTrackerLayoutLabelDto getTrackerField(Integer projectId, Integer trackerId, String cbQLVariable, Integer fieldId, QueryContext queryContext) {
		TrackerLayoutLabelDto trackerLayoutField = super.getTrackerField(trackerId, queryContext, 32, "tracker.field.Owner.label");
		CbQLTrackerLayoutLabelDto ret = new CbQLTrackerLayoutLabelDto(trackerLayoutField);
		ret.setCbQLAttributeName(OWNER);
		// Unlike the single-attribute fields, the description also carries the role attribute name
		// next to the user one.
		ret.setCbQLRoleAttributeName(OWNER_ROLE);
		ret.setCbQLOrderByAttributeName(OWNER);
		ret.setCbQLGroupByAttributeName(OWNER);
		ret.setFieldTypeName(QueryConditionWidgetSupport.fieldTypeMap.get(5));
		ret.setCustomField(false);
		ret.setTrackerId(trackerId);
		ret.setProjectId(projectId);
		ret.setDedicatedReferenceField(QueryConditionWidgetSupport.referenceFieldIds.contains(LABEL_ID));
		ret.setGroupByAble(true);
		ret.setOrderByAble(true);
		return ret;
	}

}
