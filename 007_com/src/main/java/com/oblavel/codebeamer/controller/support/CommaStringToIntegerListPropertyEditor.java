/*
 * Binds integer lists. A String array is converted into a List of Integers and a collection into
 * an Object array; any other value is stored unchanged.
 */
package com.oblavel.codebeamer.controller.support;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.propertyeditors.StringArrayPropertyEditor;

/**
 * Converts a String array value into an Integer List, and a collection value into an array.
 */
public class CommaStringToIntegerListPropertyEditor extends StringArrayPropertyEditor {

	@Override
	public void setValue(Object value) {
		if (String[].class.isInstance(value)) {
			String[] arrValue = (String[])value;
			List<Integer> intList = null;
			if (arrValue != null) {
				intList = new ArrayList<Integer>(arrValue.length);
				for (String str : arrValue) {
					try {
						intList.add(Integer.valueOf(str));
					} catch (NumberFormatException ex) {
						// A token that is not an integer, such as x in {"1", "x"}, fails the whole
						// conversion as an IllegalArgumentException, the exception type property
						// editors report.
						throw new IllegalArgumentException(ex);
					}
				}
			}
			super.setValue(intList);
		} else {
			if (value instanceof Collection) {
				List<Integer> coll = new ArrayList<Integer>((Collection<Integer>)value);
				super.setValue(coll.toArray());
			} else {
				super.setValue(value);
			}
		}
	}
}
