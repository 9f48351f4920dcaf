/*
 * Deprecated type with the single constant INVALID; JSON values are read through
 * PriorityDeserializer, not Jackson's default enum mapping.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.oblavel.codebeamer.dashboard.component.serializer.retired.PriorityDeserializer;

@Deprecated
@JsonDeserialize(using = PriorityDeserializer.class)
public enum Priority {

	INVALID
	
}
