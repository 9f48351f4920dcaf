/*
 * Binds the generic EnumTypeHandler to the escalation rule's Anchor enum by passing that enum
 * class to the superclass constructor.
 */
package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationRuleDto;

public class TrackerItemEscalationAnchorHandler extends EnumTypeHandler<TrackerItemEscalationRuleDto.Anchor> {

	public TrackerItemEscalationAnchorHandler() {
		super(TrackerItemEscalationRuleDto.Anchor.class);
	}

}
