package com.oblavel.codebeamer.scm.provider.perforce;

import com.google.common.collect.Table;
import com.google.common.collect.TreeBasedTable;

import java.util.Map;

/**
 * A row-consumer that collects the columns of rows to a table: columns are a map, so each row is a table row, columns are columns.
 */
public class CollectFieldsToTable implements IRowConsumer {

	/**
	 * Row keys are sequential from 0 in arrival order. The sorted table keeps iteration in that
	 * order.
	 */
	private Table<Integer, String, String> data = TreeBasedTable.create();

	public Table<Integer, String, String> getData() {
		return data;
	}

	@Override
	public void consumeRow(Map<String, String> row) {
		// The next index is the current row count. A row with no entries adds no row key, so the
		// next row reuses the same index.
		Integer rowIdx = data.rowKeySet().size();
		for (Map.Entry<String, String> entry : row.entrySet()) {
			data.put(rowIdx, entry.getKey(), entry.getValue());
		}
	}

	@Override
	public void finished() {

	}

	@Override
	public String toString() {
		return data.toString();
	}

}
