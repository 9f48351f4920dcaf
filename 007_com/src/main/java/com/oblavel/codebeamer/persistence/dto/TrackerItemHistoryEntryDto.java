/*
 * Records one change in a tracker item's history. The item and version come from the inherited
 * version reference, and this class adds the changed layout field, the old and new value text, a
 * separate field name and a truncation flag. Equality and hashing combine the inherited reference
 * with the field. Ordering sorts entries by item, then version, then the field's offset, then the
 * field itself.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;

public class TrackerItemHistoryEntryDto extends VersionReferenceDto<TrackerItemDto> {
	private TrackerLayoutLabelDto field;
	private String fieldName;
	private String oldValue;
	private String newValue;
	private boolean truncated;

	public TrackerItemHistoryEntryDto() {
		// Passes a fixed Integer 9 with a null item and version to the base reference; fieldName
		// stays null and truncated stays false.
		super(Integer.valueOf(9), null, null);
	}

  public TrackerItemHistoryEntryDto(TrackerItemDto item, Integer version, TrackerLayoutLabelDto field, String oldValue, String newValue) {
    super(item, version);
    this.field = field;
    this.oldValue = oldValue;
    this.newValue = newValue;
  }

    @Override
    public TrackerItemHistoryEntryDto clone() {
        // The cast succeeds only when the inherited clone keeps the runtime class of this object.
        return (TrackerItemHistoryEntryDto) super.clone();
    }

	public TrackerLayoutLabelDto getField() {
        return field;
    }
    public void setField(TrackerLayoutLabelDto field) {
        this.field = field;
    }

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getNewValue() {
        return newValue;
    }
    public void setNewValue(String newValue) {
        this.newValue = newValue;
    }

    public String getOldValue() {
        return oldValue;
    }
    public void setOldValue(String oldValue) {
        this.oldValue = oldValue;
    }

	/**
	 * @return if the corresponding field value is {@link #getOldValue()} and/or {@link #getNewValue()}
	 * contains the truncated representation. Defaults to {@code false}.
	 */
	public boolean isTruncated() {
		return truncated;
	}

	public void setTruncated(boolean truncated) {
		this.truncated = truncated;
	}

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj instanceof TrackerItemHistoryEntryDto) {
            final TrackerItemHistoryEntryDto e = (TrackerItemHistoryEntryDto) obj;
            // Old value, new value, field name and truncation are not compared, so two entries for
            // the same item, version and field are equal even if their values differ.
            return super.equals(e)
                && equals(getField(), e.getField());
        } else {
            return false;
        }
    }

	@Override
	public int compareTo(final Object obj) {
		int result = -1;
		if (obj == this) {
            result = 0;
        } else if (obj instanceof TrackerItemHistoryEntryDto) {
			final TrackerItemHistoryEntryDto e = (TrackerItemHistoryEntryDto) obj;
			// Each step runs only when the previous one tied: with the same item, versions 3 and 4
			// are decided at the version. Entries without a field pass a null offset into the
			// inherited compareInteger.
			if ((result = TrackerItemDto.compareTrackerItems(getDto(), e.getDto())) == 0 && (result = compareInteger(getVersion(), e.getVersion())) == 0) {
				final Integer o1, o2;
				o1 = getField() != null ? getField().getOffset() : null;
				o2 = e.getField() != null ? e.getField().getOffset() : null;
				if ((result = compareInteger(o1, o2)) == 0) {
					result = compare(getField(), e.getField());
				}
            }
        } else {
            result = super.compareTo(obj);
        }
        return result;
    }

    @Override
    public int hashCode() {
        final int prime = 17;
       // A null field contributes 17 instead of a field hash, so the result stays defined when no
       // field is set.
       return super.hashCode() ^ (field != null ? field.hashCode() : prime);
    }

    @Override
    public String toString() {
        return super.toString() + ", field=" + field + ", oldValue=" + oldValue + ", newValue=" + newValue;
    }
}
