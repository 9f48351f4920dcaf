package com.oblavel.codebeamer.text.docx;

import com.google.common.base.Predicate;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.docx4j.wml.Tc;
import org.docx4j.wml.Tr;

/**
 * Collects the tables of a document while the {@link DocxToWikiNodeVisitor} converts it: every
 * table is counted with its rows, and the tables accepted by the isCaptureTable predicate also
 * keep the wiki markup and the images of their cells.
 * The wiki visitor calls {@link #enterTbl()} and {@link #leaveTbl()}; in between this visitor
 * receives the nodes of the table from the wiki visitor, before the wiki visitor handles them.
 */
public class TableCapturingNodeVisitor implements Traversals.NodeVisitor {

	/**
	 * One table of the document; tableIndex counts the tables from 0 in document order.
	 */
	public static class TableData implements Closeable {
		/**
		 * This counts the rows of every table, captured or not.
		 */
		public int tableIndex;
		/** the number of rows */
		public int row;

		private final boolean captured;
		private final List<List<String>> rows = new ArrayList<List<String>>();
		private final Map<String, AttachmentReferences> cellAttachments = new HashMap<String, AttachmentReferences>();

		private List<String> currentRow;
		private int cellsInRow;
		private int cellAttachmentsStart;

		TableData(int tableIndex, boolean captured) {
			this.tableIndex = tableIndex;
			this.captured = captured;
		}

		public boolean isCaptured() {
			return captured;
		}

		/**
		 * @return the wiki markup of the cells, row by row (empty if the table was not captured)
		 */
		public List<List<String>> getAsListOfList() {
			return rows;
		}

		/**
		 * @return the images in the cell, or null if it has none
		 */
		public AttachmentReferences getCellAttachments(int row, int col) {
			// The row and column are counted from 0 among the cells kept, e.g. "0:2" is the first
			// row's third cell.
			return cellAttachments.get(row + ":" + col);
		}

		/**
		 * Deletes the image files extracted for the cells.
		 */
		@Override
		public void close() {
			// The table owns the references collected for its cells, so closing it deletes their
			// files.
			for (AttachmentReferences attachments : cellAttachments.values()) {
				attachments.close();
			}
		}

		@Override
		public String toString() {
			return "TableData[tableIndex=" + tableIndex + ", rows=" + row + ", captured=" + captured + "]";
		}
	}

	private final DocxToWikiNodeVisitor nodeVisitor;
	private Predicate<TableData> isCaptureTable;

	private final List<TableData> tables = new ArrayList<TableData>();
	/** the tables being visited, the innermost on top */
	private final Stack<TableData> openTables = new Stack<TableData>();

	public TableCapturingNodeVisitor(DocxToWikiNodeVisitor nodeVisitor) {
		this.nodeVisitor = nodeVisitor;
	}

	public void setIsCaptureTable(Predicate<TableData> isCaptureTable) {
		this.isCaptureTable = isCaptureTable;
	}

	public List<TableData> getTables() {
		return tables;
	}

	/**
	 * @return the first table that the predicate accepts, or null
	 */
	public TableData findTable(Predicate<TableData> predicate) {
		for (TableData table : tables) {
			if (predicate.apply(table)) {
				return table;
			}
		}
		return null;
	}

	public void enterTbl() {
		// The predicate sees a table with only tableIndex set. A second instance is made because
		// captured is final.
		TableData table = new TableData(tables.size(), false);
		boolean capture = isCaptureTable != null && isCaptureTable.apply(table);
		if (capture) {
			table = new TableData(table.tableIndex, true);
		}
		tables.add(table);
		// The visitor registers only for the outermost table, and nested tables reuse that
		// registration.
		if (openTables.isEmpty()) {
			nodeVisitor.addVisitor(this);
		}
		openTables.push(table);
	}

	public void leaveTbl() {
		// An unmatched leave is ignored, so the stack never underflows.
		if (openTables.isEmpty()) {
			return;
		}
		openTables.pop();
		if (openTables.isEmpty()) {
			nodeVisitor.removeVisitor(this);
		}
	}

	@Override
	public void enter(Object node, Traversals traversals) {
		if (openTables.isEmpty()) {
			return;
		}
		// Nodes count for the innermost table only, so a nested table's rows are not added to the
		// outer one.
		TableData table = openTables.peek();
		if (node instanceof Tr) {
			table.currentRow = new ArrayList<String>();
			table.cellsInRow = 0;
		} else if (node instanceof Tc) {
			table.cellsInRow++;
			if (table.captured) {
				// The reference count is recorded at the cell's start so that leave can take the
				// references added inside the cell.
				table.cellAttachmentsStart = nodeVisitor.getAttachmentReferences().getReferences().size();
			}
		}
	}

	@Override
	public void leave(Object node, Traversals traversals) {
		if (openTables.isEmpty()) {
			return;
		}
		TableData table = openTables.peek();
		// A Tr whose enter was not seen leaves currentRow null and is skipped.
		if (node instanceof Tr && table.currentRow != null) {
			// the wiki visitor skips the cells of deleted rows, so a row without cells is not counted
			if (table.cellsInRow > 0) {
				if (table.captured) {
					table.rows.add(table.currentRow);
				}
				table.row++;
			}
			table.currentRow = null;
		} else if (node instanceof Tc && table.captured && table.currentRow != null) {
			// the wiki visitor has not closed the cell yet, so its writer holds the cell's markup
			table.currentRow.add(nodeVisitor.getWriter().getMarkup(false).trim());

			List<AttachmentReferences.AttachmentReference> references = nodeVisitor.getAttachmentReferences().getReferences();
			// Only cells that gained references get an entry. getCellAttachments returns null for
			// the rest.
			if (references.size() > table.cellAttachmentsStart) {
				AttachmentReferences attachments = new AttachmentReferences();
				for (AttachmentReferences.AttachmentReference ref : references.subList(table.cellAttachmentsStart, references.size())) {
					attachments.add(ref);
				}
				// The row index is rows.size() because the current row is added only when the Tr
				// closes.
				table.cellAttachments.put(table.rows.size() + ":" + (table.currentRow.size() - 1), attachments);
			}
		}
	}
}
