package com.oblavel.codebeamer.manager.reqif;

import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerConfigurationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class describes a point of deviation of the export output for a tracker item list.
 *
 * Depending on the value of the switch field, the output goes to another destination. For
 * each value of the field, the desired outcome for that tracker item list is either an
 * {@link ItemsExportConfiguration} or a further ItemsSwitch on another field. Branches are
 * added via {@link #add(List, ItemsExportConfiguration)}.
 * <p>
 * Leafs are instances of ItemsExportConfiguration that are stored in place of a branch. The
 * default destination is the configuration added without qualifiers.
 *
 * @see ItemsQualifier
 */
public class ItemsSwitch {

	/**
	 * Switch field of this level; it is fixed by the first qualified add, and every later
	 * qualified add must name it.
	 */
	private TrackerLayoutLabelDto field;
	/**
	 * Keyed by the option id of the switch field; a null key is the branch for a null value.
	 * Entries are either a nested ItemsSwitch or a leaf ItemsExportConfiguration.
	 */
	private Map<Integer, Object> options;
	/**
	 * Default outcome, used when no option branch matches.
	 */
	private ItemsExportConfiguration target;

	/**
	 * Adds an export configuration for an item list discriminated by {@link ItemsQualifier
	 * qualifiers}.
	 *
	 * @param qualifiers the list of objects qualifying the export path @param can be
	 * <code>null</code>, an empty list of qualifiers means the target is the default for all
	 * tracker item lists
	 * @param items object containing the configuration of all fields and their export targets
	 * @return a reference to this object to allow for method chaining
	 * @throws IllegalArgumentException if the given plan for the deviation of the output is
	 * incompatible with another plan previously defined for this object @see #add(Map,
	 * ItemsExportConfiguration)
	 */
	public ItemsSwitch add(List<ItemsQualifier> qualifiers, ItemsExportConfiguration items) {
		if (items != null) {
			// Empty map means the configuration becomes the default target of this switch.
			Map<TrackerLayoutLabelDto, TrackerChoiceOptionDto> qualifierMap = Collections.emptyMap();
			if (qualifiers != null && qualifiers.size() > 0) {
				qualifierMap = new LinkedHashMap<TrackerLayoutLabelDto, TrackerChoiceOptionDto>(qualifiers.size());
				for (ItemsQualifier qualifier: qualifiers) {
					// Qualifiers without a field or field id are skipped. A repeated field keeps
					// its first position but takes the last value.
					if (qualifier != null && qualifier.getField() != null && qualifier.getField().getId() != null) {
						qualifierMap.put(qualifier.getField(), qualifier.getValue());
					}
				}
			}

			// The map passed on is a fresh mutable map because the next level removes keys from
			// it; the empty map is only used on the default path, where nothing is removed.
			add(qualifierMap, items);
		}

		return this;
	}

	/**
	 * Extends this ItemsSwitch with a new switch condition and the desired output target for that
	 * condition.
	 * <p>
	 * The qualifiers map input fields to prescribed values. For each key of the map a separate
	 * level in the tree is created. The switch field of this level is removed from the given
	 * map and the rest is passed on to the next level. As soon as the map is exhausted, the
	 * given configuration is stored as the outcome of the last level.
	 *
	 * @param qualifiers the map of fields to values qualifying the export path @param can be
	 * <code>null</code> or empty, then the target is the default of this switch
	 * @param items object containing the configuration of all fields and their export targets
	 * @return a reference to this object to allow for method chaining
	 * @throws IllegalArgumentException if the given qualifiers don't contain the switch field
	 * of this object
	 */
	protected ItemsSwitch add(Map<TrackerLayoutLabelDto, TrackerChoiceOptionDto> qualifiers, ItemsExportConfiguration items) {
		if (items != null) {
			if (qualifiers != null && qualifiers.size() > 0) {
				// The first qualifier key in iteration order becomes this level's switch field, so
				// qualifier order decides the shape of the tree.
				if (field == null) {
					field = qualifiers.keySet().iterator().next();
					options = new HashMap<Integer, Object>();
				} else if (!qualifiers.containsKey(field)) {
					throw new IllegalArgumentException("Incompatible qualifiers " + qualifiers + " for " + field);
				}

				// Removing the consumed field leaves only the qualifiers for deeper levels; this
				// mutates the caller's map.
				TrackerChoiceOptionDto value = qualifiers.remove(field);
				Integer nextId = value != null ? value.getId() : null;

				Object next = options.get(nextId);
				if (next instanceof ItemsSwitch) {
					((ItemsSwitch)next).add(qualifiers, items);
				} else {
					// Qualifiers remain, so a deeper level is needed. An existing leaf on this
					// branch is pushed down as the default of the new switch so it is not lost.
					if (qualifiers.size() > 0) {
						ItemsSwitch chained = new ItemsSwitch();
						if (next instanceof ItemsExportConfiguration) {
							// Add with empty qualifiers so that the target object is used as default in the switch
							chained.add(Collections.<TrackerLayoutLabelDto, TrackerChoiceOptionDto>emptyMap(),
								(ItemsExportConfiguration)next);
						}
						chained.add(qualifiers, items);

						options.put(nextId, chained);
					} else {
						// Qualifiers are exhausted: this configuration replaces any earlier leaf
						// for the same option.
						options.put(nextId, items);
					}
				}
			} else {
				target = items;
			}
		}

		return this;
	}

    /**
     * Adds a field to all export configurations of this switch, except to the branches if
     * the field is the switch field itself.
     *
     * @param tracker the tracker of the field
     * @param newField meta data for the field in question
     * @param fieldOptions mapping to the choice options of the field
     * @param dataTypes provider for REQIF data type objects
	 * @return a reference to this object to allow for method chaining
     *
     * @see ItemsExportConfiguration#addField(TrackerConfigurationDto, TrackerLayoutLabelDto, Map, DataTypeRepository)
     */
    public ItemsSwitch addField(TrackerConfigurationDto tracker, TrackerLayoutLabelDto newField,
    		Map<?, TrackerChoiceOptionDto> fieldOptions, DataTypeRepository dataTypes) {
		// Branches of a switch on the new field itself are skipped, but the default target always
		// receives it.
		if (!IdentifiableDto.equals(field, newField)) {
			if (options != null && options.size() > 0) {
				for (Object next: options.values()) {
					if (next instanceof ItemsSwitch) {
						((ItemsSwitch)next).addField(tracker, newField, fieldOptions, dataTypes);
					} else if (next instanceof ItemsExportConfiguration) {
						((ItemsExportConfiguration)next).addField(tracker, newField, fieldOptions, dataTypes);
					}
				}
			}
		}

		if (target != null) {
			target.addField(tracker, newField, fieldOptions, dataTypes);
		}

		return this;
	}

	/**
	 * Gets the default outcome for exporting item lists, used if no branch matches.
	 *
	 * @return the export configuration object for default items list export
	 * @note the target can be null
	 */
	public ItemsExportConfiguration getDefault() {
		return target;
	}

	/**
	 * Gets where to put the item list for the given tracker item.
	 *
	 * @param item the tracker item to be exported @param can be null, then the default is returned
	 * @return the export destination for the tracker item list
	 * @throws IllegalArgumentException if the switch field is an embedded table column
	 */
	public ItemsExportConfiguration getExportConfiguration(TrackerItemDto item) {
		ItemsExportConfiguration result = target;
		// Returns the default when there is no item, no switch field or no branches.
		if (item != null && field != null && options != null && options.size() > 0) {
			if (field.isTableColumn()) {
				throw new IllegalArgumentException("This method is not applicable for switching embedded table row qualifiers");
			}

			// A multi-valued field uses the first element that has a branch; if none matches, the
			// default of this level is used, not that of any parent.
			Object next = getNext(field.getValue(item));
			if (next instanceof ItemsSwitch) {
				result = ((ItemsSwitch)next).getExportConfiguration(item);
			} else if (next instanceof ItemsExportConfiguration) {
				result = (ItemsExportConfiguration)next;
			} else {
				result = target;
			}
		}

		return result;
	}

	/**
	 * Gets where to put the output for a single table row.
	 *
	 * @param table the table containing the row @param can be null, then the default is returned
	 * @param row index of the table row to be exported, an invalid index returns the default
	 * @return the export configuration for a table row
	 * @throws IllegalArgumentException if the switch field is not a table column or not found
	 * in the table
	 */
	public ItemsExportConfiguration getExportConfiguration(TrackerItemFieldHandler.Table table, int row) {
		ItemsExportConfiguration result = target;
		if (table != null && field != null && options != null && options.size() > 0) {
			if (!field.isTableColumn()) {
				throw new IllegalArgumentException("This method is not applicable for switching tracker item qualifiers");
			}

			Object[][] rows = table.getRows();
			// A row index outside the table returns the default without checking the column.
			if (rows != null && row >= 0 && row < rows.length) {
				int column = table.getColumnIdx(field.getId());
				if (column == -1) {
					throw new IllegalArgumentException("Column " + field + " not found in table");
				}

				// Nested switches are evaluated against the same row.
				Object next = getNext(rows[row][column]);
				if (next instanceof ItemsSwitch) {
					result = ((ItemsSwitch)next).getExportConfiguration(table, row);
				} else if (next instanceof ItemsExportConfiguration) {
					result = (ItemsExportConfiguration)next;
				} else {
					result = target;
				}
			}
		}

		return result;
	}

	/** Returns the branch of the first value (or collection element) that has a matching option. */
	protected Object getNext(Object value) {
		Object result = null;

		if (value != null) {
			// An empty collection or a value that is not an IdentifiableDto yields null, which
			// callers treat as no match.
			if (value instanceof Collection<?>) {
				Collection<?> objects = (Collection<?>)value;
				if (objects.size() > 0) {
					for (Object object: objects) {
						result = getNext(object);
						if (result != null) {
							break;
						}
					}
				}
			} else if (value instanceof IdentifiableDto) {
				result = options.get(((IdentifiableDto)value).getId());
			}
		}

		return result;
	}

}
