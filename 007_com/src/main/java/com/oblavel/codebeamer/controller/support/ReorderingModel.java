package com.oblavel.codebeamer.controller.support;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Holds value changes in ordinal ranks on a given object type.
 * The ID of the object and the overridden value is recorded into this map.
 * The objects can be sorted locally by their overridden values.
 */
public abstract class ReorderingModel<OrdinalObject> extends HashMap<String, Integer> implements Comparator<OrdinalObject>
{
	// the ordinals as readOrdinals read them from the objects
	private final HashMap<String, Integer> readValues = new HashMap<String, Integer>();

	/**
	 * Maps object ids to overridden ordinals and orders objects by them, falling back to each
	 * object's own ordinal.
	 */
	public ReorderingModel()
	{
		super();
	}

	public ReorderingModel(List<OrdinalObject> orderableObjects)
	{
		super();
		readOrdinals(orderableObjects);
	}

	public void readOrdinals(List<OrdinalObject> orderableObjects)
	{
		// Existing entries are kept, so overrides set earlier are not replaced by the values read
		// from the objects.
		for(OrdinalObject ordinalObject: orderableObjects)
		{
			String id = getId(ordinalObject);
			Integer ordinal = new Integer(readOrdinal(ordinalObject));
			readValues.put(id, ordinal);
			if(!this.containsKey(id))
			{
				put(id, ordinal);
			}
		}
	}

	public abstract int readOrdinal(OrdinalObject ordinalObject);

	public abstract void writeOrdinal(OrdinalObject ordinalObject, int ordinal);

	public abstract String getId(OrdinalObject ordinalObject);

	public Integer getOrdinalValue(String ordinalObjectId)
	{
		return get(ordinalObjectId);
	}

	public void setOrdinalValueById(String ordinalObjectId, int ordinal)
	{
		put(ordinalObjectId, new Integer(ordinal));
	}

	private Integer getOrdinalWithOverride(OrdinalObject o)
	{
		Integer overwrittenOrdinal = getOrdinalValue(getId(o));
		if(overwrittenOrdinal != null)
			return overwrittenOrdinal;
		return new Integer(readOrdinal(o));
	}

	/**
	 * Compare the ordinal value or the overwritten value
	 */
	@Override
	public int compare(OrdinalObject o1, OrdinalObject o2)
	{
		final Integer ordinal1 = getOrdinalWithOverride(o1);
		final Integer ordinal2 = getOrdinalWithOverride(o2);

		// Both objects must have an override or a readable ordinal; a null value here would throw.
		return ordinal1.compareTo(ordinal2);
	}

	/**
	 * Write the overwritten ordinal values back to the list.
	 * @return changed objects' list
	 */
	public List<OrdinalObject> writeOrdinalValues(List<OrdinalObject> orderableObjects)
	{
		//TODO: Shall we handle numeric overflows?

		List<OrdinalObject> changedObjects = new ArrayList<OrdinalObject>();
		for(OrdinalObject ordinalObject: orderableObjects)
		{
			String id = getId(ordinalObject);
			Integer ordinal = getOrdinalValue(id);
			Integer originalValue = new Integer(readOrdinal(ordinalObject));
			// Only ids whose override differs from the stored ordinal are written back and
			// returned. Ids without an entry are left untouched.
			if(ordinal != null && !ordinal.equals(originalValue))
			{
				writeOrdinal(ordinalObject, ordinal);
				changedObjects.add(ordinalObject);
			}
		}

		return changedObjects;
	}

	public void reorder(List<OrdinalObject> orderableObjects)
	{
		// Sorts the given list in place using the override-aware compare.
		Collections.sort(orderableObjects, this);
	}

	/**
	 * @return true when there are reordered changes in this map, false otherwise
	 */
	public boolean hasChanges()
	{
		// Values copied unchanged by readOrdinals are no change.
		return !readValues.equals(this);
	}

	/**
	 * @param oldId the ID before it was changed
	 * @param newId the new ID of the item
	 */
	public void changeId(final String oldId, final String newId)
	{
		if(oldId == null || newId == null)
			return;

		// Moves an entry under a new key when an object's id changes. Null ids or an unknown old
		// id leave the map unchanged.
		Integer ordinal = remove(oldId);
		if(ordinal != null)
			put(newId, ordinal);
	}
}
