package com.oblavel.codebeamer.ui.view.table;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationRuleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationScheduleDto;

import org.junit.jupiter.api.Test;

class TrackerItemEscalationDecoratorTest {

	@Test
	void ruleWithoutUnitIsShownInHours() {
		TrackerItemEscalationRuleDto rule = new TrackerItemEscalationRuleDto();
		rule.setOffset("2");
		final TrackerItemEscalationScheduleDto escalation = new TrackerItemEscalationScheduleDto();
		escalation.setRule(rule);
		TrackerItemEscalationDecorator decorator = new TrackerItemEscalationDecorator() {
			@Override
			public TrackerItemEscalationScheduleDto getEscalation() {
				return escalation;
			}
		};
		assertEquals("<label title=\"(working time)\">2 hours after</label>", decorator.getAnchor());
	}
}
