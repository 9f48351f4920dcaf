/*
 * Stand-in for the document generation engine's client API (com.ibm.rational.rpe), which no registry
 * serves: a plain stand-in that lets manager/rpe and controller/support/rpe run. Written from those
 * callers only; it generates no documents and reaches no document generation service.
 */
package com.ibm.rational.rpe.api.docspec;

import java.util.ArrayList;
import java.util.List;

/** The runtime part of a document specification: its templates and its outputs. */
public class RPERuntime {
	private final List<RPETemplate> templates = new ArrayList<RPETemplate>();
	private final List<RPEOutput> outputs = new ArrayList<RPEOutput>();

	public void addTemplate(RPETemplate template) {
		templates.add(template);
	}

	public List<RPETemplate> getTemplates() {
		return templates;
	}

	public List<RPEOutput> getOutputs() {
		return outputs;
	}

	public void removeOutput(RPEOutput output) {
		outputs.remove(output);
	}
}
