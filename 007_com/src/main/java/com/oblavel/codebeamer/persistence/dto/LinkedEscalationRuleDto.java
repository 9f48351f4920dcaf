package com.oblavel.codebeamer.persistence.dto;

/**
 * A read-only escalation rule of a tracker that is linked to (inherited from) the rule of a template tracker.
 */
public class LinkedEscalationRuleDto extends ReadOnlyEscalationRuleDto {

	private TrackerItemEscalationRuleDto template;

	public LinkedEscalationRuleDto(TrackerItemEscalationRuleDto rule, TrackerItemEscalationRuleDto template) {
		super(rule);
		this.template = template;
	}

	public TrackerItemEscalationRuleDto getTemplate() {
		return template;
	}

	/**
	 * The object is serialized as a plain read-only copy, so the template link is not written out.
	 */
	protected Object writeReplace() {
		return new ReadOnlyEscalationRuleDto(this);
	}
}
