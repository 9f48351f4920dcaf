/*
 * Stand-in for the document generation engine's client API (com.ibm.rational.rpe), which no registry
 * serves: a plain stand-in that lets manager/rpe and controller/support/rpe run. Written from those
 * callers only; it generates no documents and reaches no document generation service.
 */
package com.ibm.rational.rpe.api.docspec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A loaded template: its path, its variables and its data sources. */
public class RPETemplate {
	private final String path;
	private final Map<String, RPEVariable> variables = new LinkedHashMap<String, RPEVariable>();
	private final List<RPEDataSource> dataSources = new ArrayList<RPEDataSource>();

	public RPETemplate(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	/** The named variable, or null if the template declares none of that name. */
	public RPEVariable getVariable(String name) {
		return variables.get(name);
	}

	public List<RPEDataSource> getDataSources() {
		return dataSources;
	}
}
