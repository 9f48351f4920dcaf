package com.oblavel.codebeamer.servlet.bugs.controller.docview;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields shown for the items of the extended document view, in display order.
 */
public class ExtendedDocumentViewConfiguration {

	private List<Integer> fieldIds;

	public ExtendedDocumentViewConfiguration() {
		// The default is an empty mutable list, so a new configuration shows no fields and can be
		// added to.
		this(new ArrayList<Integer>());
	}

	public ExtendedDocumentViewConfiguration(List<Integer> fieldIds) {
		this.fieldIds = fieldIds;
	}

	public List<Integer> getFieldIds() {
		return fieldIds;
	}

	public void setFieldIds(List<Integer> fieldIds) {
		this.fieldIds = fieldIds;
	}
}
