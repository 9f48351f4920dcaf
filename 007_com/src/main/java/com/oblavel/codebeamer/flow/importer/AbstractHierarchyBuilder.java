package com.oblavel.codebeamer.flow.importer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Discovers the issue hierarchy using the indentation values of the objects
 */
public abstract class AbstractHierarchyBuilder<T, IndentType> {
	/** Remove the leading whitespace */
	private boolean removeIndentation=true;
	
	public boolean isRemoveIndentation() {
		return removeIndentation;
	}
	public void setRemoveIndentation(boolean removeIndentation) {
		this.removeIndentation = removeIndentation;
	}

	/**
	 * Discovers the hierarchy based on indentation.
	 *
	 *  @param items list whose indentation prefixes will be analyzed
	 *  @return map of item index to parent item index
	 */
	public Map<Integer, Integer> buildHierarchy(List<T> items) {
		Map<Integer, Integer> result=new LinkedHashMap<>();
		List<IndentType> indentations=new ArrayList<>(items.size());

		// Each item's indentation is appended even when null, so list positions always equal item
		// indexes and a found parent index is the parent's item index.
		for (int i = 0; i < items.size(); i++) {
			Integer parentIdx = null;
			T item = items.get(i);
			IndentType indentation = extractIndentationInfo(item, removeIndentation);

			// A null indentation gets no parent, but it stays in the list for later items to test
			// against.
			if (indentation!=null) {
				parentIdx = findParentFromPreviousIndentations(indentations, indentation);
			}

			indentations.add(indentation);
			// Root items get no entry, so the map holds only items that have a parent.
			if (parentIdx!=null) {
				result.put(i, parentIdx);
			}
		}
		return result;
	}

	/** Extracts the indentation part of the item
	 * @param removeIndentation whether the leading whitespace should be removed
	 * */
	abstract protected IndentType extractIndentationInfo(T item, boolean removeIndentation);

	/**
	 * Finds the closest previous item whose indentation is a parent of the given indentation
	 */
	protected Integer findParentFromPreviousIndentations(List<IndentType> indentations, IndentType indentation) {
		// Scans backwards so the nearest preceding match wins; only earlier items are searched, so
		// a parent index is always smaller than its child's index.
		for (int i = indentations.size() - 1; i >= 0 ; i--) {
			IndentType previousIndent = indentations.get(i);
			if (isParentIndentation(previousIndent, indentation)) {
				return i;
			}
		}
		return null;
	}

	abstract protected boolean isParentIndentation(IndentType previousIndentation, IndentType indentation);
}
