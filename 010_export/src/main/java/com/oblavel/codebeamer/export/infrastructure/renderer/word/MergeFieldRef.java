package com.oblavel.codebeamer.export.infrastructure.renderer.word;

import org.docx4j.XmlUtils;
import org.docx4j.model.fields.FieldRef;
import org.docx4j.wml.Text;

/**
 * A MERGEFIELD found in the document: its data field name and the docx4j field it stands in.
 */
public class MergeFieldRef {

	private final String name;

	private final FieldRef fieldRef;

	public MergeFieldRef(String name, FieldRef fieldRef) {
		this.name = name;
		this.fieldRef = fieldRef;
	}

	public String getName() {
		return name;
	}

	/**
	 * The Text node holding the field instruction (e.g. " MERGEFIELD item.name "). After
	 * canonicalisation a merge field has this single instruction, the one docx4j reads the name
	 * from.
	 */
	public Text extractInstr() {
		// This takes only the first instruction; the cast fails if that is not a Text, and an
		// empty list throws.
		return (Text) XmlUtils.unwrap(fieldRef.getInstructions().get(0));
	}
}
