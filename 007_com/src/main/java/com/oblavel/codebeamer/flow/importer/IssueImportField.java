/*
 * Import column bound to a tracker layout field. Construction adds the default Splitter and
 * ScriptConverter to the inherited converter list, then derives the data type and group flag from
 * the label. setTableColumn also drives the group flag, and getMessageCode turns the description
 * into a tracker field message key.
 */
package com.oblavel.codebeamer.flow.importer;

import com.oblavel.codebeamer.flow.importer.converters.IImportValueConverter;
import com.oblavel.codebeamer.flow.importer.converters.ScriptConverter;
import com.oblavel.codebeamer.flow.importer.converters.Splitter;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;

import java.util.List;

/**
 * Issue field in the import data source
 */
public class IssueImportField extends ImportField {

	/*
	 * Attributes
	 */
	private TrackerLayoutLabelDto trackerLayoutLabel;
	private boolean tableColumn = false;

	/*
	 * Constructor
	 */
	public IssueImportField(String id, String description, boolean isMandatory, TrackerLayoutLabelDto trackerLayoutLabel) {
		super(id, description, isMandatory);
		this.trackerLayoutLabel = trackerLayoutLabel;
		// Runs after the super constructor, so the inherited converter list already exists and
		// receives both converters in place.
		addDefaultConversions();

		// The checks run in order and each overwrites the type, so the last match wins; for
		// example, a numeric field with input type 3 ends as Date.
		if (trackerLayoutLabel != null) {
			if (trackerLayoutLabel.isBooleanField()) {
				setDataType(DataType.Boolean);
			}
			if (trackerLayoutLabel.isNumericField()) {
				setDataType(DataType.Number);
			}
			if (trackerLayoutLabel.isDurationField()) {
				setDataType(DataType.Number);
			}
			// calendar input type
			if (trackerLayoutLabel.getInputType() == 3) {
				setDataType(DataType.Date);
			}
			// A null multiple-selection flag counts as false.
			boolean multi = Boolean.TRUE.equals(trackerLayoutLabel.getMultipleSelection());
			if (multi) {
				setGroupData(true);
			}
		}
	}

	/*
	 * Private methods
	 */
	private void addDefaultConversions() {
		List<IImportValueConverter<?, ?>> converters = getAvailableImportValueConverters();
		converters.add(new Splitter());
		converters.add(new ScriptConverter());
	}

	/*
	 * Getters / Setters
	 */
	public TrackerLayoutLabelDto getTrackerLayoutLabel() {
		return trackerLayoutLabel;
	}

	public boolean isTableColumn() {
		return tableColumn;
	}

	public IssueImportField setTableColumn(boolean tableColumn) {
		this.tableColumn = tableColumn;
		// Keeps the group flag in step with the table flag, so setTableColumn(false) also clears
		// grouping set earlier for a multi-select field.
		setGroupData(tableColumn);
		return this;
	}

	@Override
	public String getMessageCode() {
		// A description of "Priority" gives the key "tracker.field.Priority.label".
		final String fieldLabelKey = String.format("tracker.field.%s.label", getDescription());
		return fieldLabelKey;
	}

}
