package com.oblavel.codebeamer.flow.importer;

import com.oblavel.codebeamer.flow.form.ImportIssueForm;

import java.util.List;
import java.util.Map;

/**
 * Builds the issue hierarchy from the data supplied. Used in case of Excel/CSV import.
 */
public class IndentedDataHierarchyBuilder implements IImportHierarchyBuilder {

	/**
	 * Tries to build the hierarchy parent map.
	 *
	 * @param importIssueForm context of the import
	 * @param data Actual import data
	 * @param cleanData GUI options
	 */
	@Override
	public Map<Integer, Integer> discoverIssueHierarchy(ImportIssueForm importIssueForm, List<? extends List<?>> data,
			boolean cleanData) {
		Map<Integer, Integer> hierarchyParentIndexes = null;
		if (importIssueForm.getImportHierarchyIndentationColumn() != null) {
			Integer indentColumn = importIssueForm.getImportHierarchyIndentationColumn();
			// -1 means the indentation column follows the column mapped to field id 3.
			if (indentColumn != null && indentColumn == -1) {
				indentColumn = importIssueForm.getColumnMapped(String.valueOf(3));
			}
			if (indentColumn != null) {
				ImportHierarchyBuilder hierarchyBuilder = new ImportHierarchyBuilder();
				// With cleanData the leading whitespace is stripped from the indent column cells
				// while the hierarchy is built.
				hierarchyBuilder.setRemoveIndentation(cleanData);
				hierarchyBuilder.setIndentColumn(indentColumn);
				// Unchecked cast; the builder writes back into the rows, so the row lists must be
				// mutable when cleanData is set.
				hierarchyParentIndexes = hierarchyBuilder.buildHierarchy((List<List<Object>>) (List) data);
			}
		}
		// Null when no indentation column is configured or resolved.
		return hierarchyParentIndexes;
	}

}
