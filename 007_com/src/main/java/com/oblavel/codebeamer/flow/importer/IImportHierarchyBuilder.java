package com.oblavel.codebeamer.flow.importer;

import com.oblavel.codebeamer.flow.form.ImportIssueForm;

import java.util.List;
import java.util.Map;

/**
 * Discovers the issue hierarchy using the indentation values of the objects
 */
public interface IImportHierarchyBuilder {
	/**
	 * Discovers the hierarchy based on indentation.
	 */
	public Map<Integer, Integer> discoverIssueHierarchy(ImportIssueForm issueForm, List<? extends List<?>> sourceItems, boolean removeIndentation);
}
