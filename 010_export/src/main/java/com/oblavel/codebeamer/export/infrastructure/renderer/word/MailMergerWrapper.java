/*
 * Subclasses docx4j's MailMerger so that its protected merge steps can be called from this
 * package. Each package-private method delegates unchanged to the inherited method of the same
 * purpose and passes on any Docx4JException.
 */
package com.oblavel.codebeamer.export.infrastructure.renderer.word;

import java.util.List;
import java.util.Map;

import org.docx4j.model.fields.ComplexFieldLocator;
import org.docx4j.model.fields.FieldRef;
import org.docx4j.model.fields.merge.DataFieldName;
import org.docx4j.model.fields.merge.MailMerger;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;

/**
 * Extends the docx4j library to expose some non-public methods
 */
public class MailMergerWrapper extends MailMerger {

	void callCanonicaliseStarts(ComplexFieldLocator fl, List<FieldRef> fieldRefs)
			throws Docx4JException {
		canonicaliseStarts(fl, fieldRefs);
	}

	String callExtractInstr(List<Object> instructions) {
		return extractInstr(instructions);
	}

	String callGetDatafieldNameFromInstr(String instr) {
		return getDatafieldNameFromInstr(instr);
	}

	/**
	 * OutputField is the inherited type that decides what happens to MERGEFIELD codes in the
	 * output.
	 */
	void callSetMERGEFIELDInOutput(OutputField fieldFate) {
		setMERGEFIELDInOutput(fieldFate);
	}

	/**
	 * The flag chooses whether headers and footers are merged as well as the main body.
	 */
	void callPerformMerge(WordprocessingMLPackage input,
			Map<DataFieldName, String> data,
			boolean processHeadersAndFooters) throws Docx4JException {
		performMerge(input, data, processHeadersAndFooters);
	}

}
