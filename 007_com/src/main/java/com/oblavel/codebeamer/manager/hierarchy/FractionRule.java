package com.oblavel.codebeamer.manager.hierarchy;

import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;

import java.util.Collection;

/**
 * Splits a (numeric) parent field value equally among children.
 */
public class FractionRule extends DistributionRule {

	/**
	 * Creates a new (parent/child issue) fraction rule for numeric fields only.
	 * 
	 * @param id unique identifier for the rule
	 * @param name user-friendly name of the rule
	 * @param description detailed description of the rule's behavior
	 */
	public FractionRule(Integer id, String name, String description) {
		super(id, name, description, NUMERIC_TYPES);
	}

	/**
	 * Distributes parent field value among its existing children.
	 * 
	 * @param field parent field with a value to split off, never {@code null}
	 * @param value the parent value to distribute
	 * @param children list of existing children, never {@code null}
	 * 
	 * @throws ChangeVetoedException
	 *             in case of a conflicting ascendant or issue editing business rule
	 */
	@Override
	protected void distribute(TrackerLayoutLabelDto field, Object value,
			Collection<TrackerItemDto> children) throws ChangeVetoedException {
		Number oldValue = null;
		if (value instanceof Number) {
			oldValue = (Number) value;
			// A non-numeric value is passed on unchanged as null, and with a single child the
			// whole value goes to it.
			if (children.size() > 1) {
				// input type 1 is integer, 11 is duration
				if (field.getInputType() == 1) {
					// The remainder is handed out one unit at a time to the first children in
					// iteration order. For example, 10 over 3 gives 4, 3, 3, so the parts always
					// add back up to the original value.
					int integerValue = oldValue.intValue() / children.size();
					int remainder = oldValue.intValue() % children.size();
					if (remainder != 0) {
						for (TrackerItemDto child : children) {
							if (remainder > 0) {
								remainder--;
								oldValue = new Integer(integerValue + 1);
							} else if (remainder < 0) {
								remainder++;
								oldValue = new Integer(integerValue - 1);
							} else {
								oldValue = new Integer(integerValue);
							}
							// Here the value is written straight to each child and the method
							// returns, so super.distribute is skipped for uneven splits.
							TrackerLayoutLabelDto.setValue(child, field.getId().intValue(), oldValue);
						}
						return;
					} else {
						oldValue = new Integer(integerValue);
					}
				} else if (field.getInputType() == 11) {
					// Durations are split the same way as integers, but with long arithmetic.
					long integerValue = oldValue.longValue() / children.size();
					long remainder = oldValue.longValue() % children.size();
					if (remainder != 0) {
						for (TrackerItemDto child : children) {
							if (remainder > 0) {
								remainder--;
								oldValue = new Long(integerValue + 1);
							} else if (remainder < 0) {
								remainder++;
								oldValue = new Long(integerValue - 1);
							} else {
								oldValue = new Long(integerValue);
							}
							TrackerLayoutLabelDto.setValue(child, field.getId().intValue(), oldValue);
						}
						return;
					} else {
						oldValue = new Long(integerValue);
					}
				} else {
					// Decimal values are split exactly, with no remainder handling.
					oldValue = new Double(oldValue.doubleValue() / children.size());
				}
			}
		}
		// Even splits, and unsplit values, go through the inherited distribution with one shared
		// value for all children.
		super.distribute(field, oldValue, children);
	}

}
