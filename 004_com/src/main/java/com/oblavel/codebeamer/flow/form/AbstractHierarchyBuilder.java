package com.oblavel.codebeamer.flow.form;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a parent index per item from its indentation; subclasses define how indentation is read
 * and which indentation counts as a parent.
 */
public abstract class AbstractHierarchyBuilder<T, IndentType> {
	private boolean removeIndentation = true;
	
	public boolean isRemoveIndentation() {
		return removeIndentation;
	}

	public void setRemoveIndentation(boolean removeIndentation) {
		this.removeIndentation = removeIndentation;
	}
	
	 /**
     * Discovers children hierarchy relationship based on indentations.<br>
     * For each item the index of its parent item is returned, or <code>null</code> if it has no parent.
     * 
     * @param items
     * @return list of parent indexes, one for each item
     */
	public List<Integer> buildHierarchy(List<T> items) {
        List<Integer> result = new ArrayList<Integer>(items.size());
        List<IndentType> indentations = new ArrayList<IndentType>(items.size());

        for (int i = 0; i < items.size(); i++) {
            Integer parentIdx = null;

            final T item = items.get(i);
            // A null indentation gives the item no parent, but it is still added so list positions
            // stay aligned with item indexes.
            final IndentType indentation = extractIndentationInfo(item, removeIndentation);
            if (indentation != null) {
				 parentIdx = findParentFromPreviousIndentations(indentations, indentation);
            }
            indentations.add(indentation);
            result.add(parentIdx);
        }

        return result;
	}
	
	protected abstract IndentType extractIndentationInfo(T item, boolean removeIndentation);

	 /**
     * Returns the position of the nearest previous line which is parent of the current line.
     * 
     * @param indentations Indentations of the previous rows
     * @param indentation Indentation of current row
     * @return Index of the parent, or <code>null</code> if there is none
     */
	protected Integer findParentFromPreviousIndentations(List<IndentType> indentations, IndentType indentation) {
        // Scans backwards so the nearest earlier parent wins. Example: indents 0,1,1 gives parents
        // null,0,0.
        for (int i = indentations.size() - 1; i >= 0; i--) {
            final IndentType previousIndent = indentations.get(i);
            if (isParentIndentation(previousIndent, indentation)) {
                return i;
            }
        }
        return null;
	}
	
	/**
	 * Must return true when previousIndent is a parent of indentation; previousIndent may be null
	 * for items without indentation info.
	 */
	protected abstract boolean isParentIndentation(IndentType previousIndent, IndentType indentation);
}
