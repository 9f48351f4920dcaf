package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;

import java.util.List;

/**
 * Tracker items of Type = <code>Team</code> split by comma (,)
 * 
 */
public class TeamListAttribute extends IntegerListAttribute {

	/**
	 * Constructor for framework
	 * 
	 * @param value
	 * value of this attribute
	 * @param required
	 * true if this attribute is mandatory
	 * @param validationRequired
	 * true if validation of this attribute is required when new value is loaded after being modified by user.
	 */	
	public TeamListAttribute(@JsonProperty("value") List<Integer> value, @JsonProperty("required") boolean required,
			@JsonProperty("validationRequired") boolean validationRequired) {
		super(value, required, validationRequired);
	}

	@Override
	protected WidgetAttribute<List<Integer>> createWidgetAttribute(List<Integer> ids) {
		// Subclasses override this so their own class survives conversion. Without that override
		// they would come back as a plain TeamListAttribute.
		return new TeamListAttribute(ids, required, validationRequired);
	}

	@Override
	public String toString() {
		return "TeamListAttribute [value=" + value + ", required=" + required + ", validationRequired=" + validationRequired + "]";
	}

	@Override
	protected Integer getEntityType() {
		// Team ids are reported as tracker item ids, the same entity type that
		// UserGroupListAttribute uses.
		return EntityCache.TRACKER_ITEM_TYPE;
	}
}
