/*
 * Resolves the built-in category field of tracker items by extending the tracker-level choice
 * resolver and overriding only the CbQL name category, the label id, ordering and field metadata.
 * Ordering sorts case-insensitively on field 13's SQL order name, and getTrackerField describes
 * the field for the query widget.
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

/**
 * Category field
 */
@Component
public class CbQLTrackerItemCategoryField extends CbQLAbstractTrackerLevelChoiseFieldResolver {

	private static final String CATEGORY = "category";
	private static final Integer LABEL_ID = TrackerItemFieldHandler.CATEGORY_LABEL_ID;

	@Override
	public Integer getFieldId() {
		return LABEL_ID;
	}

	@Override
	protected String getFieldName() {
		return CATEGORY;
	}

	@Override
	public Order resolveOrder(String cbQLVariable, QueryContext queryContext, CbQLOrderbyResolver.ORDER_DIRECTION direction) {
		// Sorts by the provider's case-insensitive form of field 13's order name; only ASC sorts
		// ascending, any other or null direction sorts descending.
		return new Order(DatabaseProviderFactory.getProvider().caseInsensitiveSort(TrackerItemRestrictions.getSqlOrderByName(13))
				, CbQLOrderbyResolver.ORDER_DIRECTION.ASC.equals(direction));
	}

	@Override
	public CbQLTrackerLayoutLabelDto getTrackerField(Integer projectId, Integer trackerId, String cbQLVariable, Integer fieldId, QueryContext queryContext) {
		// Layout field 13 is looked up with the category label key and copied into a CbQL label
		// that uses category for filtering, ordering and grouping, is not a custom field, and
		// carries the given tracker and project ids.
		TrackerLayoutLabelDto trackerLayoutField = super.getTrackerField(trackerId, queryContext, 13, "tracker.field.Category.label");
		CbQLTrackerLayoutLabelDto ret = new CbQLTrackerLayoutLabelDto(trackerLayoutField);
		ret.setCbQLAttributeName(getFieldName());
		ret.setCbQLOrderByAttributeName(getFieldName());
		ret.setCbQLGroupByAttributeName(getFieldName());
		ret.setFieldTypeName(QueryConditionWidgetSupport.fieldTypeMap.get(6));
		ret.setCustomField(false);
		ret.setTrackerId(trackerId);
		ret.setProjectId(projectId);
		ret.setDedicatedReferenceField(QueryConditionWidgetSupport.referenceFieldIds.contains(13));
		ret.setGroupByAble(true);
		ret.setOrderByAble(true);
		return ret;
	}

}
