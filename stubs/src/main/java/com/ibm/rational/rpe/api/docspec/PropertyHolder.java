/*
 * Stand-in for the document generation engine's client API (com.ibm.rational.rpe), which no registry
 * serves: a plain stand-in that lets manager/rpe and controller/support/rpe run. Written from those
 * callers only; it generates no documents and reaches no document generation service.
 */
package com.ibm.rational.rpe.api.docspec;

import com.ibm.rational.rpe.common.data.Property;

import java.util.LinkedHashMap;
import java.util.Map;

/** Base of the specification parts that carry named properties. */
public abstract class PropertyHolder {
	private final Map<String, Property> properties = new LinkedHashMap<String, Property>();

	/** The named property, created empty on first use. */
	public Property getProperty(String name) {
		Property property = properties.get(name);
		if (property == null) {
			property = new Property(name);
			properties.put(name, property);
		}
		return property;
	}
}
