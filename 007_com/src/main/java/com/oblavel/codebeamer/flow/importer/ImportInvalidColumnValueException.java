/*
 * Signals that a raw cell value is not valid for its tracker field, keeping both so that
 * getMessage can report them, e.g. "Invalid value: 'abc' in Priority".
 */
package com.oblavel.codebeamer.flow.importer;

import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerException;

/**
 * Invalid value for a field in the import data.
 */
public class ImportInvalidColumnValueException extends CodebeamerException {

	private TrackerLayoutLabelDto issueField;
	private Object rawData;

	public ImportInvalidColumnValueException(TrackerLayoutLabelDto issueField, Object rawData) {
		this.issueField = issueField;
		this.rawData = rawData;
	}

	public TrackerLayoutLabelDto getIssueField() {
		return issueField;
	}

	public Object getRawData() {
		return rawData;
	}

	@Override
	public String getMessage() {
		// A null raw value is printed as "null", but issueField must be non-null for the message
		// to be built.
		return "Invalid value: '" + (rawData == null ? "null" : rawData.toString()) + "' in " + issueField.getLabel();
	}

}
