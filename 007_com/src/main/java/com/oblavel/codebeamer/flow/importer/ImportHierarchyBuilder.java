/*
 * Derives an item hierarchy from the leading whitespace in one column of each row, plugging into
 * AbstractHierarchyBuilder through two hooks. extractIndentationInfo returns that whitespace for a
 * row and can strip it from the cell. isParentIndentation decides whether an indentation is
 * exactly one character deeper than the previous one. The column index defaults to 0.
 */
package com.oblavel.codebeamer.flow.importer;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class ImportHierarchyBuilder extends AbstractHierarchyBuilder<List<Object>, String> {

	private static final Logger logger = Logger.getLogger(ImportHierarchyBuilder.class);

	private int indentColumn = 0;
	/**
	 * Group 1 captures the leading whitespace and may be empty, so "  Task" yields "  " and "Task"
	 * yields "".
	 */
	private Pattern indentPattern = Pattern.compile("^(\\s*).*");

	public int getIndentColumn() {
		return indentColumn;
	}

	public ImportHierarchyBuilder setIndentColumn(int indentColumnIndex) {
		this.indentColumn = indentColumnIndex;
		return this;
	}

	@Override
	protected String extractIndentationInfo(List<Object> item, boolean removeIndentation) {
		try {
			// A row too short to have the indent column gets no indentation instead of an index
			// error.
			if (item.size() <= indentColumn) {
				return null;
			}
			Object indentColumnData = item.get(indentColumn);
			if (indentColumnData == null) {
				return null;
			}
			String indentColumnText = indentColumnData.toString();
			if (indentColumnText == null) {
				return null;
			}
			Matcher m = indentPattern.matcher(indentColumnText);
			if (!m.find()) {
				return null;
			}
			String indent = m.group(1);
			if (removeIndentation) {
				StringBuffer sb = new StringBuffer(indentColumnText);
				sb.delete(m.start(1), m.end(1));
				// Writes the stripped text back into the row, so the row list must support set; a
				// failure here is caught below and the row is treated as having no indentation.
				item.set(indentColumn, sb.toString());
			}
			return indent;
		} catch (Throwable th) {
			logger.info("Can not extract indentation info from " + item + " skipping", th);
			return null;
		}
	}

	@Override
	protected boolean isParentIndentation(String previousIndent, String indentation) {
		if (indentation.length() == 0) {
			return false;
		}
		// Drops the last character and compares: previous "  " and current "   " gives true, while
		// "    " gives "   " and false, and an empty indentation is never a child.
		String prev = indentation.substring(0, indentation.length() - 1);
		return prev.equals(previousIndent);
	}

}
