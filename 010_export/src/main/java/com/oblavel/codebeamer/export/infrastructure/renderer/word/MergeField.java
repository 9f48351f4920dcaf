/*
 * Pairs a merge field name with the docx4j Text node whose instruction named it, as built by
 * MergeFieldFinder and handed to each post-processing step.
 */
package com.oblavel.codebeamer.export.infrastructure.renderer.word;

import com.google.common.base.MoreObjects;

import org.docx4j.wml.Text;

public class MergeField {

	final String name;

	final Text instrText;

	public MergeField(String name, Text instrText) {
		this.name = name;
		this.instrText = instrText;
	}

	public String getName() {
		return name;
	}

	public Text getInstrText() {
		return instrText;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("name", name).add("instrText", instrText).toString();
	}
}
