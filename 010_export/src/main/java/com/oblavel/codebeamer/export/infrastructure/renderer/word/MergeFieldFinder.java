/*
 * Locates complex fields in a docx4j subtree in two ways. findMergeFieldsAndCanonicalise runs
 * ComplexFieldLocator over the parent and lets the wrapper canonicalise the field starts into
 * FieldRefs. It keeps the MERGEFIELD ones, each paired with its data field name.
 * findMergeFieldInstrTexts instead scans the runs of the located start paragraphs for instruction
 * texts and pairs each field name with its Text node.
 */
package com.oblavel.codebeamer.export.infrastructure.renderer.word;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.model.fields.ComplexFieldLocator;
import org.docx4j.model.fields.FieldRef;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.wml.ContentAccessor;
import org.docx4j.wml.P;
import org.docx4j.wml.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Using {@link #findMergeFieldsAndCanonicalise(Object)} we can get a hold on merge fields in the document.
 *
 */
public class MergeFieldFinder {

	private static final Logger logger = LoggerFactory.getLogger(MergeFieldFinder.class);

	private static final String KEYWORD_MERGEFIELD = "MERGEFIELD";

	private final MailMergerWrapper mailMergerWrapper;

	public MergeFieldFinder(MailMergerWrapper mailMergerWrapper) {
		this.mailMergerWrapper = mailMergerWrapper;
	}

	public List<MergeFieldRef> findMergeFieldsAndCanonicalise(Object parent) {
		ComplexFieldLocator fl = new ComplexFieldLocator();
		// Constructing TraversalUtil walks the tree immediately, filling the locator that the
		// following code reads.
		new TraversalUtil(parent, fl);

		List<FieldRef> fieldRefs = new ArrayList<>();
		try {
			mailMergerWrapper.callCanonicaliseStarts(fl, fieldRefs);
		} catch (Docx4JException ex) {
			throw new CbExportRendererException("Error during canonicalising fields.", ex);
		}

		List<MergeFieldRef> mergeFieldRefs = new LinkedList<>();

		for (FieldRef fr : fieldRefs) {
			if (KEYWORD_MERGEFIELD.equals(fr.getFldName())) {
				String instr = mailMergerWrapper.callExtractInstr(fr.getInstructions());
				// A field whose instruction cannot be extracted is logged and skipped rather than
				// aborting the search.
				if (instr == null) {
					logger.warn("Error in template");
					continue;
				}

				String name = mailMergerWrapper.callGetDatafieldNameFromInstr(instr);

				MergeFieldRef mergeFieldRef = new MergeFieldRef(name, fr);
				mergeFieldRefs.add(mergeFieldRef);
			}
		}
		return mergeFieldRefs;
	}

	public List<MergeField> findMergeFieldInstrTexts(Object parent) {
		ComplexFieldLocator fl = new ComplexFieldLocator();
		new TraversalUtil(parent, fl);

		List<MergeField> result = new LinkedList<>();
		for (P p : fl.getStarts()) {
			for (Object runObject : p.getContent()) {
				if (runObject instanceof ContentAccessor) {
					List<Object> runContent = ((ContentAccessor) runObject).getContent();
					for (Object runChild : runContent) {
						Object runChildUnwrapped = XmlUtils.unwrap(runChild);
						if (runChildUnwrapped instanceof Text) {
							Text textField = (Text) runChildUnwrapped;
							// Splitting on single spaces keeps empty strings between repeated
							// spaces, so the check relies on an exact layout: " MERGEFIELD
							// ITEM.NAME " splits into "", MERGEFIELD, "", ITEM.NAME, and ITEM.NAME
							// is taken from index 3.
							String[] split = textField.getValue().split(" ");
							if (split.length >= 4) {
								if (split[1].equals("MERGEFIELD")) {
									String fieldName = split[3];
									result.add(new MergeField(fieldName, textField));
								}
							}
						}
					}
				}
			}
		}

		return result;
	}

}
