package com.oblavel.codebeamer.manager.reqif;

import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.BaseDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;

import java.text.ParseException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class stores one qualifying choice field value of a tracker item.
 *
 * @see ItemsSwitch
 *
 */
public class ItemsQualifier implements Cloneable, BaseDto {

	private TrackerLayoutLabelDto field;
	private TrackerChoiceOptionDto value;

	/**
	 * Constructs a new object of this type with the given qualifying field and value.
	 *
	 * @param field the field by which the tracker items are discriminated @param can be <code>null</code>
	 * @param value the value by which the tracker items are discriminated
	 */
	public ItemsQualifier(TrackerLayoutLabelDto field, TrackerChoiceOptionDto value) {
		this.field = field;
		this.value = value;
	}

	/**
	 * Copy constructor: takes the field and value of the origin as references, without copying
	 * them; a null origin leaves both null.
	 */
	public ItemsQualifier(ItemsQualifier origin) {
		super();

		if (origin != null) {
			this.field = origin.getField();
			this.value = origin.getValue();
		}
	}

	@Override
	protected ItemsQualifier clone() {
		ItemsQualifier clone;
		try {
			clone = (ItemsQualifier)super.clone();
		} catch (CloneNotSupportedException e) {
			// Fallback copy that shares the same field and value references as a shallow clone
			// would.
			clone = new ItemsQualifier(this);
		}

		return clone;
	}

	public TrackerLayoutLabelDto getField() {
		return field;
	}

	/**
	 * Sets the field by which the tracker items are discriminated.
	 *
	 * @param field the field by which the tracker items are discriminated @param cannot be
	 * <code>null</code>
	 * @throws IllegalArgumentException if the given field is <code>null</code> or not a
	 * choice field
	 */
	public void setField(TrackerLayoutLabelDto field) {
		// Rejects null and any non-choice field; the constructor performs no such check.
		if (field != null && field.isChoiceField()) {
			this.field = field;
		} else {
			throw new IllegalArgumentException("The field " + field + " is not a choice field");
		}
	}

	public TrackerChoiceOptionDto getValue() {
		return value;
	}

	/**
	 * Sets the value by which the tracker items are discriminated.
	 *
	 * @param value the value by which the tracker items are discriminated @param can be
	 * <code>null</code>
	 * @throws IllegalArgumentException if the given value is not <code>null</code> and not a
	 * possible value for the field set
	 */
	public void setValue(TrackerChoiceOptionDto value) {
		// A non-null value is accepted only when its label id equals the id of the field already
		// set, so setField must come before setValue; while no field is set only null passes.
		if (value == null || (value.getLabelId() != null && field != null && value.getLabelId().equals(field.getId()))) {
			this.value = value;
		} else {
			throw new IllegalArgumentException("The value " + value + " is not a field " + field + " value");
		}
	}

	/**
	 * Applies the field and value of this qualifier to the given tracker item.
	 *
	 * @param item the tracker item to set the field and value @param can be <code>null</code>
	 * @throws ParseException if the value of the field cannot be set for the item
	 */
	public void apply(TrackerItemDto item) throws ParseException {
		// Does nothing unless item, field and value are all present.
		if (item != null && field != null && value != null) {
			if (field.isTableColumn()) {
				// Field ids of table columns encode both the table and the column index, so both
				// are derived from the same id.
				int tbl = TrackerLayoutLabelDto.getTableIndex(field.getId().intValue());
				int col = TrackerLayoutLabelDto.getTableColumnIndex(field.getId().intValue());
				// Qualifiers on table columns are always written to row 0 of the table.
				item.setTableCell(tbl, 0, col, TrackerItemFieldHandler.encodeString(field, value));
			} else {
				// Plain choice fields take a list of options, so the value is wrapped in a
				// singleton list; foreign key fields and other fields receive the option itself.
				field.setValue(item, field.isChoiceField() && !field.isForeignKey() ? Collections.singletonList(value) : value);
			}
		}
	}

	@Override
	public int hashCode() {
		// Null field ids and null value names hash to the fixed numbers 997 and 43. Values are
		// hashed by name, which matches equals comparing values by name.
		return (field != null && field.getId() != null ? field.getId().intValue() : 997)
				^ (value != null && value.getName() != null ? value.getName().hashCode() : 43);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		} else if (obj instanceof ItemsQualifier) {
			ItemsQualifier other = (ItemsQualifier)obj;
			// Fields are equal by identity (id) and values by name, so two options with different
			// ids but the same name count as equal.
			return IdentifiableDto.equals(field, other.getField())
					&& NamedDto.compareNames(value, other.getValue()) == 0;
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder(80);
		buf.append(field).append("=").append(value);

		return buf.toString();
	}

	/**
	 * Returns a map of the attributes defined for this object.
	 *
	 * @return a map of this objects attributes with keys the attribute names and values their
	 * values
	 */
	public Map<String, Object> asMap() {
		Map<String, Object> result = new LinkedHashMap<String, Object>(4);
		// Only the identity and name of field and value are exposed, wrapped as NamedDto; absent
		// parts map to null.
		result.put("field", field != null ? new NamedDto(field) : null);
		result.put("value", value != null ? new NamedDto(value) : null);

		return result;
	}

}
