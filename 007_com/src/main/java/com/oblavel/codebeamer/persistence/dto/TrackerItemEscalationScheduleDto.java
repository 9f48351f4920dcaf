/*
 * A scheduled escalation for one work item, whose identifiable id is the item's id, with the
 * predicate and level that select the escalation, its due date and whether it has already fired.
 * It can also point to the rule it was derived from. equals is defined through compareTo, which
 * orders by id, then predicate name, then level. Due date, fired flag and rule play no part in
 * either. DueDateComparator gives a separate ordering by due date.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import java.util.Comparator;
import java.util.Date;

/**
 * Data Transfer Object for an scheduled escalation on a given work item.
 * 
 * The method {@link #equals(Object)} and {@link #compareTo(Object)} are equivalent and compare {@link #getPredicate() predicate}
 * and {@link #getLevel() level} in addition to {@link com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto#getId() ID}.
 */
public class TrackerItemEscalationScheduleDto extends IdentifiableDto {

	private NamedDto predicate;

	private int level;

	private Date dueAt;

	private boolean fired;

	private TrackerItemEscalationRuleDto rule;

	public TrackerItemEscalationScheduleDto() {
		super();
	}

	/**
	 * Levels below 1 are clamped to 1.
	 */
	public TrackerItemEscalationScheduleDto(Integer taskId, NamedDto predicate, int level, Date dueAt, boolean fired) {
		super(taskId);
		this.predicate = predicate;
		this.level = Math.max(1, level);
		this.dueAt = dueAt;
		this.fired = fired;
	}

	/**
	 * The rule's predicate replaces the given one only when it has an id. The level comes from the
	 * rule's status id, which is 0 if the rule has no status, and stays 0 when there is no rule.
	 */
	public TrackerItemEscalationScheduleDto(TrackerItemDto item, NamedDto predicate, TrackerItemEscalationRuleDto rule, Date dueAt) {
		super(item);
		this.predicate = predicate;
		this.rule = rule;
		this.dueAt = dueAt;
		if (rule != null) {
			if (rule.getPredicate() != null && rule.getPredicate().getId() != null) {
				this.predicate = rule.getPredicate();
			}
			this.level = rule.getLevel();
		}
	}

	public TrackerItemEscalationScheduleDto(TrackerItemEscalationScheduleDto base) {
		super(base);
		if (base != null) {
			predicate = base.getPredicate();
			level = base.getLevel();
			dueAt = base.getDueAt();
			fired = base.isFired();
			rule = base.getRule();
		}
	}

	@Override
	public Integer getId() {
		return super.getId();
	}

	public NamedDto getPredicate() {
		return predicate;
	}

	public void setPredicate(NamedDto predicate) {
		this.predicate = predicate;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public Date getDueAt() {
		return dueAt;
	}

	public void setDueAt(Date dueAt) {
		this.dueAt = dueAt;
	}

	public boolean isFired() {
		return fired;
	}

	public void setFired(boolean fired) {
		this.fired = fired;
	}

	public TrackerItemEscalationRuleDto getRule() {
		return rule;
	}

	public void setRule(TrackerItemEscalationRuleDto rule) {
		this.rule = rule;
	}

	@Override
	public boolean equals(Object obj) {
		return (compareTo(obj) == 0);
	}

	/**
	 * Any object that is not a schedule, null included, gives -1. The level step returns the plain
	 * difference, so level 3 against level 1 gives 2.
	 */
	@Override
	public int compareTo(Object obj) {
		int result = -1;
		if (obj == this) {
			result = 0;
		} else if (obj instanceof TrackerItemEscalationScheduleDto) {
			final TrackerItemEscalationScheduleDto other = (TrackerItemEscalationScheduleDto) obj;
			if ((result = super.compareTo(obj)) == 0) {
				if ((result = NamedDto.compareNames(getPredicate(), other.getPredicate())) == 0) {
					result = getLevel() - other.getLevel();
				}
			}
		}
		return result;
	}

	@Override
	public String toString() {
		final StringBuilder buf = new StringBuilder(80);

		buf.append("taskId=").append(getId());
		buf.append(", predicate=").append(getPredicate());
		buf.append(", level=").append(getLevel());
		buf.append(", dueAt=").append(getDueAt());
		buf.append(", fired=").append(isFired());

		return buf.toString();
	}

	/**
	 * Orders by due date ascending. A null entry or a null due date sorts after any real date, and
	 * two missing dates compare as equal.
	 */
	public static class DueDateComparator implements Comparator<TrackerItemEscalationScheduleDto> {

		@Override
		public int compare(TrackerItemEscalationScheduleDto esc1, TrackerItemEscalationScheduleDto esc2) {
			Date due1 = (esc1 != null ? esc1.getDueAt() : null);
			Date due2 = (esc2 != null ? esc2.getDueAt() : null);
			return (due1 != null ? (due2 != null ? due1.compareTo(due2) : -1) : (due2 != null ? 1 : 0));
		}

	}
}
