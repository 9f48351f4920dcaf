/*
 * Describes one escalation rule of a tracker: at which level it fires, the offset and unit of its
 * delay, and the anchor the delay counts from. The level is stored as the id of the artifact
 * status, and the type id is fixed to 27 by every constructor and by setTypeId. The offset is kept
 * as text and can also carry a compiled expression. Resolving it takes three steps:
 * getOffset(tracker, context) yields a raw number, the static getOffset scales it by the unit into
 * a TimeUnit, and the three-argument variant turns it negative for BEFORE.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;

/**
 * This class represents one escalation-rule stored in tracker
 * 
 */
public class TrackerItemEscalationRuleDto extends ArtifactDto {

	public static final Integer ARTIFACT_TYPE_ID = Integer.valueOf(27);

	/**
	 * Unit codes follow TimeUnit ordinals, so SECONDS is 3, MINUTES 4, HOURS 5 and DAYS 6, the
	 * same as the ordinals of the matching TimeUnit constants.
	 */
	public static final Integer SECONDS = Integer.valueOf(TimeUnit.SECONDS.ordinal());

	public static final Integer MINUTES = Integer.valueOf(SECONDS + 1);

	public static final Integer HOURS = Integer.valueOf(MINUTES + 1);

	public static final Integer DAYS = Integer.valueOf(HOURS + 1);

	private NamedDto predicate;

	private String offset;

	private Integer unit;

	private Anchor anchor;

	private Integer fieldId;

	private Integer statusId;

	private List<? extends IdentifiableDto> listeners;

	/**
	 * Transient, so it is null after deserialization, and getOffset(tracker, context) then falls
	 * back to parsing the offset text.
	 */
	private transient TrackerItemCompiledExpression<Number> compiledOffset;

	/**
	 * Implements the commons-collections Predicate, so an anchor can be used directly to filter
	 * layout fields through evaluate.
	 */
	public static enum Anchor implements Predicate {
		BEFORE {
			@Override
			public String toString() {
				return "before";
			}
		},
		AFTER {
			@Override
			public String toString() {
				return "after";
			}
		},
		AFTER_LAST_MODIFICATION {
			@Override
			public String toString() {
				return "after last modification of";
			}

			// A null field type makes isApplicable accept any non-null field.
			@Override
			public Integer getFieldType() {
				return null;
			}
		},
		AFTER_LAST_ESCALATION {
			@Override
			public String toString() {
				return "after last escalation";
			}

			@Override
			public Integer getFieldType() {
				return null;
			}
		};

		public String getName() {
			return name();
		}

		/**
		 * The input type of fields this anchor can refer to, or null for any field.
		 */
		public Integer getFieldType() {
			// BEFORE and AFTER use this default and so accept only fields whose input type is 3.
			return 3;
		}

		public boolean isApplicable(TrackerLayoutLabelDto field) {
			return (field != null && (getFieldType() == null || getFieldType().intValue() == field.getInputType()));
		}

		@Override
		public boolean evaluate(Object object) {
			// A null argument yields false; an object that is not a TrackerLayoutLabelDto causes a
			// ClassCastException.
			return isApplicable((TrackerLayoutLabelDto) object);
		}
	}

	public TrackerItemEscalationRuleDto() {
		super(ARTIFACT_TYPE_ID);
	}

	public TrackerItemEscalationRuleDto(Integer id) {
		super(ARTIFACT_TYPE_ID);
		setId(id);
	}

	public TrackerItemEscalationRuleDto(TrackerDto tracker, NamedDto predicate, int level) {
		super(ARTIFACT_TYPE_ID);
		setParent(tracker);
		setPredicate(predicate);
		setLevel(level);
	}

	public TrackerItemEscalationRuleDto(TrackerDto tracker, NamedDto predicate, int level, String offset, Integer unit, Anchor anchor, Integer fieldId,
			Integer statusId) {
		this(tracker, predicate, level);
		this.offset = offset;
		this.unit = unit;
		this.anchor = anchor;
		this.fieldId = fieldId;
		this.statusId = statusId;
	}

	/**
	 * Shares references with base, including its listener list and its compiled offset, rather
	 * than copying them.
	 */
	public TrackerItemEscalationRuleDto(TrackerItemEscalationRuleDto base, ArtifactAdditionalInfoDto additional, Map<String, Object> attributes) {
		super(base, additional, attributes);
		if (base != null) {
			predicate = base.getPredicate();
			offset = base.getOffset();
			unit = base.getUnit();
			anchor = base.getAnchor();
			fieldId = base.getFieldId();
			statusId = base.getStatusId();
			listeners = base.getListeners();
			compiledOffset = base.getCompiledOffset();
		}
	}

	public TrackerItemEscalationRuleDto(TrackerItemEscalationRuleDto base) {
		this(base, null, null);
	}

	@Override
	public TrackerItemEscalationRuleDto clone() {
		return (TrackerItemEscalationRuleDto) super.clone();
	}

	/**
	 * Any value other than 27 is rejected with IllegalArgumentException, so the rule's type can
	 * never change.
	 */
	@Override
	public void setTypeId(Integer typeId) {
		if (!ARTIFACT_TYPE_ID.equals(typeId)) {
			throw new IllegalArgumentException("TrackerItemEscalationRuleDto.typeId must be " + ARTIFACT_TYPE_ID);
		}
		super.setTypeId(ARTIFACT_TYPE_ID);
	}

	public NamedDto getPredicate() {
		return predicate;
	}

	public void setPredicate(NamedDto predicate) {
		this.predicate = predicate;
	}

	/**
	 * Returns 0 when no status or status id is set.
	 */
	public int getLevel() {
		ArtifactStatusDto statusDto = getStatus();
		return statusDto != null && statusDto.getId() != null ? statusDto.getId().intValue() : 0;
	}

	/**
	 * Levels below 1 are clamped, so setLevel(0) stores status id 1.
	 */
	public void setLevel(int level) {
		setStatus(new ArtifactStatusDto(Integer.valueOf(Math.max(1, level)), null));
	}

	public String getOffset() {
		return offset;
	}

	public void setOffset(String offset) {
		// Blank or whitespace-only text is stored as null.
		this.offset = StringUtils.trimToNull(offset);
	}

	public TrackerItemCompiledExpression<Number> getCompiledOffset() {
		return compiledOffset;
	}

	public void setCompiledOffset(TrackerItemCompiledExpression<Number> compiledOffset) {
		this.compiledOffset = compiledOffset;
	}

	/**
	 * A compiled expression takes precedence over the text. Otherwise "1.5" gives 1.5, while
	 * unparseable text such as "abc" gives null instead of an exception.
	 */
	public Number getOffset(TrackerLayoutDto tracker, TrackerItemDto context) {
		Number result = null;
		if (compiledOffset != null) {
			result = compiledOffset.getValue(tracker, context);
		} else if (offset != null) {
			try {
				result = Double.valueOf(offset);
			} catch (NumberFormatException ex) {
				/* ignore it */
			}
		}
		return result;
	}

	/**
	 * Given an {@link #getOffset(TrackerLayoutDto, TrackerItemDto) offset} and a {@link #getUnit() unit}, this method returns the
	 * offset in the given {@link TimeUnit}.
	 */
	public static long getOffset(Number offset, Integer unit, TimeUnit inUnit) {
		// A null offset counts as 0. SECONDS leaves the value as is, MINUTES multiplies by 60 and
		// DAYS by 86400. Any other unit, including null, is treated as hours: an offset of 1.5
		// with HOURS becomes 5400 seconds.
		double seconds = offset != null ? offset.doubleValue() : 0.0d;
		if (!SECONDS.equals(unit)) {
			if (MINUTES.equals(unit)) {
				seconds *= TimeUnit.MINUTES.toSeconds(1);
			} else {
				if (DAYS.equals(unit)) {
					seconds *= TimeUnit.DAYS.toSeconds(1);
				} else {
					seconds *= TimeUnit.HOURS.toSeconds(1);
				}
			}
		}
		// The value is rounded to whole seconds and its sign dropped, so only the anchor sets the
		// direction. A null target unit means seconds. TimeUnit.convert truncates, so 5400 seconds
		// in MINUTES gives 90, and 90 seconds in MINUTES gives 1.
		return (inUnit != null ? inUnit : TimeUnit.SECONDS).convert(Math.abs(Math.round(seconds)), TimeUnit.SECONDS);
	}

	/**
	 * Given an {@link #getOffset(TrackerLayoutDto, TrackerItemDto) offset} and a {@link #getUnit() unit}, this method returns the
	 * offset in the given {@link TimeUnit}.
	 */
	public long getOffset(TrackerLayoutDto tracker, TrackerItemDto context, TimeUnit inUnit) {
		// Example: offset 2, unit DAYS, anchor BEFORE, requested in HOURS gives -48. Every other
		// anchor keeps the result positive.
		long result = getOffset(getOffset(tracker, context), getUnit(), inUnit);
		return Anchor.BEFORE.equals(getAnchor()) ? -result : result;
	}

	public Integer getUnit() {
		return unit;
	}

	public void setUnit(Integer unit) {
		this.unit = unit;
	}

	public Anchor getAnchor() {
		return anchor;
	}

	public void setAnchor(Anchor anchor) {
		this.anchor = anchor;
	}

	public Integer getFieldId() {
		return fieldId;
	}

	public void setFieldId(Integer fieldId) {
		this.fieldId = fieldId;
	}

	public Integer getStatusId() {
		return statusId;
	}

	public void setStatusId(Integer statusId) {
		this.statusId = statusId;
	}

	public List<? extends IdentifiableDto> getListeners() {
		return listeners;
	}

	public void setListeners(List<? extends IdentifiableDto> listeners) {
		this.listeners = listeners;
	}

	/**
	 * Prints the offset text, not the evaluated offset.
	 */
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder(128);

		buf.append("TrackerItemEscalationRuleDto[");

		buf.append("tracker=").append(getParent());
		buf.append(", predicate=").append(getPredicate());
		buf.append(", level=").append(getLevel());
		buf.append(", offset=").append(getOffset());
		buf.append(", unit=").append(getUnit());
		buf.append(", anchor=").append(getAnchor());
		buf.append(", field=").append(getFieldId());
		buf.append(", status=").append(getStatusId());

		buf.append("]");

		return buf.toString();
	}
}
