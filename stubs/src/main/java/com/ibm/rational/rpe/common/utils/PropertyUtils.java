/*
 * Stand-in for the document generation engine's client API (com.ibm.rational.rpe), which no registry
 * serves: a plain stand-in that lets manager/rpe and controller/support/rpe run. Written from those
 * callers only; it generates no documents and reaches no document generation service.
 */
package com.ibm.rational.rpe.common.utils;

import com.ibm.rational.rpe.common.data.Property;

public class PropertyUtils {

	public static String getPropertyRawValue(Property property, String defaultValue) {
		if (property == null || property.getValue() == null || property.getValue().getRawValue() == null) {
			return defaultValue;
		}
		return property.getValue().getRawValue();
	}
}
