package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.oblavel.codebeamer.dashboard.component.serializer.custom.TypedTrackerListDeserializer;

import java.util.List;

/**
 * The list of tracker names by tracker type(s)
 *
 */
public class TypedTrackerListAttribute extends TrackerListAttribute {

	/**
	 * The type ids are read through TypedTrackerListDeserializer rather than the default list
	 * handling.
	 */
	@JsonProperty("trackerTypeId")
	@JsonDeserialize(using = TypedTrackerListDeserializer.class)
	private final List<Integer> trackerTypeId;

	/**
	 * The JSON key keeps the spelling "isMultipeChoiceAllowed". Because unknown properties are
	 * ignored, renaming it would silently drop the stored flag.
	 */
	@JsonProperty("isMultipeChoiceAllowed")
	private final boolean isMultipeChoiceAllowed;

	/**
	 * Constructor for framework
	 *
	 * @param value
	 * the list of tracker ids held by this attribute
	 * @param trackerTypeId
	 * the ids of the tracker types the trackers are chosen from
	 * @param isMultipeChoiceAllowed
	 * <code>true</code> if multiple choice for <i>selectValue</i> (Value field) is allowed.
	 * @param required
	 * true if this attribute is mandatory
	 * @param validationRequired
	 * true if validation of this attribute is required when new value is loaded after being modified by user.
	 */

	public TypedTrackerListAttribute(@JsonProperty("value") List<Integer> value,
			@JsonProperty("trackerTypeId") List<Integer> trackerTypeId,
			@JsonProperty("isMultipeChoiceAllowed") boolean isMultipeChoiceAllowed,
			@JsonProperty("required") boolean required, @JsonProperty("validationRequired") boolean validationRequired) {
		super(value, required, validationRequired);
		// Only value is null-checked, by the base constructor, so trackerTypeId is stored as
		// given.
		this.trackerTypeId = trackerTypeId;
		this.isMultipeChoiceAllowed = isMultipeChoiceAllowed;
	}

	@Override
	protected WidgetAttribute<List<Integer>> createWidgetAttribute(List<Integer> ids) {
		// Carries trackerTypeId and the choice flag over, so conversion changes only the selected
		// tracker ids.
		return new TypedTrackerListAttribute(ids, trackerTypeId, isMultipeChoiceAllowed, required, validationRequired);
	}

	public List<Integer> getTrackerTypeId() {
		return trackerTypeId;
	}

	public boolean isMultipeChoiceAllowed() {
		return isMultipeChoiceAllowed;
	}

	@Override
	public String toString() {
		return "TypedTrackerListAttribute [trackerTypeId=" + trackerTypeId + ", isMultipeChoiceAllowed=" + isMultipeChoiceAllowed
				+ ", value=" + value + ", required=" + required + ", validationRequired=" + validationRequired + "]";
	}
}
