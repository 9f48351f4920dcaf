/*
 * Merges table rows that agree on the compare columns and collects the values of the group columns
 * into lists, exposing the merged rows as a List. Grouping runs on the first list call through
 * delegate() and is then cached, so settings such as setGroupConsecutiveRowsOnly must be made
 * before that call. While merging, it records which source rows make up each merged row.
 * getImportMetaData uses that record to answer image lookups for merged rows from their original
 * positions. close and the metadata pass through to the source when the source is itself
 * IImportData.
 */
package com.oblavel.codebeamer.flow.importer.dataproviders;

import com.google.common.base.Predicates;
import com.google.common.collect.ForwardingList;
import com.google.common.collect.Iterables;
import com.oblavel.codebeamer.text.excel.CellsWithImages;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.util.CollectionUtils;

public class TableColumnGrouper<T> extends ForwardingList<List<?>> implements Serializable, IImportData {

	private static final Logger logger = Logger.getLogger(TableColumnGrouper.class); 
	
	private final List<List<T>> /*final*/ dataToGroup;
	
	private List<Integer> /*not-final*/ groupColumns, compareColumns;
	
	private List<List<?>> /*not-final*/ grouped;
	
	/**
	 * Maps a merged row index to its source row indexes, in source order. It stays empty until
	 * grouping runs, and also when grouping returns the source unchanged.
	 */
	private Map<Integer, List<Integer>> newToOldRowIndexes = new HashMap<Integer, List<Integer>>();
	
	/**
	 * 
	 * @param dataToGroup Table data that is a list of rows; rows are the columns of elements
	 * @param groupColumns List of columns (by column index within a row) to group by, GROUP BY.
	 * @param compareColumns List of columns (by column index within a row) to compare by;
	 *   rows are only grouped if these columns match, blank cells match anything.
	 *   if null then compare all.
	 */
	public TableColumnGrouper(List<List<T>> dataToGroup, List<Integer> groupColumns, List<Integer> compareColumns) {
		super();
		this.dataToGroup = dataToGroup;
		this.groupColumns = groupColumns;
		this.compareColumns = compareColumns;
	}
	
	public List<List<T>> getDataToGroup() {
		return dataToGroup;
	}

	/* (non-Javadoc)
	 * @see com.google.common.collect.ForwardingList#delegate()
	 */
	@Override
	protected List<List<?>> delegate() {
		// Computed once, so later changes to the source list or to the settings are not seen.
		if (grouped==null) {
			grouped = group();
		}
		return grouped;
	}
	
	public boolean hasGroups() {
		// size() triggers grouping. Example: 5 source rows merged into 3 gives true.
		return  size() < dataToGroup.size();
	}

	@SuppressWarnings("unchecked")
	private List<List<?>> group() {
		// With no rows or no group columns, the source list itself is returned and the index map
		// stays empty.
		if (CollectionUtils.isEmpty(dataToGroup) || CollectionUtils.isEmpty(groupColumns)) {
			return (List<List<?>>) (List) dataToGroup;
		}
		
		logger.info("Grouping import data #rows:" + dataToGroup.size() + ", groupColumns:" + groupColumns + ", columns:" + compareColumns);
		
		if (logger.isDebugEnabled()) {
			logger.debug("Grouping table data by group columns:" + groupColumns + ", data:" + dataToGroup);
		}
		
		final List<List<?>> result = new ArrayList<>();
		int oldRowIdx = 0;
		for (List<T> row: dataToGroup) {
			int newRowIdx = groupWithOneOfPrevious(result, row);
			if (newRowIdx == -1) {
				// The row is copied so that later merges can clear and refill it without touching
				// the source row, which may be fixed-size.
				result.add(new ArrayList<Object>(row));
				newRowIdx = result.size() - 1;
			}
			rememberOldToNewRowIdxMapping(oldRowIdx, newRowIdx);
			oldRowIdx++;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Grouped table data is:" + result);
		}
		
		// Runs only after all merging is done, so a group list that collected only nulls, such as
		// [null, null], becomes a single null cell.
		removeCollectionsWithAllNulls(result);
		
		return result;
	}

	private void removeCollectionsWithAllNulls(final List<List<?>> data) {
		for (List<?> row: data) {
			int col = 0;
			for (Object cell: row) {
				if (cell instanceof Collection) {
					boolean allNulls = Iterables.all((Collection<?>)cell, Predicates.isNull());
					if (allNulls) {
						row.set(col, null);
					}
				}
				col++;
			}
		}
		
	}

	/**
	 * When true, only the most recent result row is tried. Example: for rows A, B and A2 where A2
	 * matches A, the default merges A2 into A, while this setting keeps three rows.
	 */
	private boolean groupConsecutiveRowsOnly = false;
	
	public boolean isGroupConsecutiveRowsOnly() {
		return groupConsecutiveRowsOnly;
	}

	public TableColumnGrouper<T> setGroupConsecutiveRowsOnly(boolean groupConsecutiveRowsOnly) {
		this.groupConsecutiveRowsOnly = groupConsecutiveRowsOnly;
		return this;
	}

	private int groupWithOneOfPrevious(final List<List<?>> result, final List<T> row) {
		// Scans from the newest result row backwards, so the latest matching row receives the
		// merge.
		for (int prevIdx=result.size()-1; prevIdx >= 0; prevIdx--) {
			final List<?> previous = result.get(prevIdx);
			if (group(previous, row)) {
				return prevIdx;
			}
			if (groupConsecutiveRowsOnly) {
				return -1;
			}
		}
		return -1;
	}

	private void rememberOldToNewRowIdxMapping(int oldRowIdx, int newRowIdx) {
		List<Integer> oldIdxs = newToOldRowIndexes.get(newRowIdx);
		if (oldIdxs == null) {
			oldIdxs = new ArrayList<>();
			newToOldRowIndexes.put(newRowIdx, oldIdxs);
		}
		oldIdxs.add(oldRowIdx);
	}

	protected Map<Integer, List<Integer>> getNewToOldRowIndexes() {
		return newToOldRowIndexes;
	}

	/**
	 * Only zero versus non-zero matters, and nothing is ordered. Example: "x" vs "  " gives 0
	 * because blank matches anything; "x" vs "y" gives -1.
	 */
	private static Comparator<?> DEFAULT_COMPARATOR = new Comparator<Object>() {
		
		@Override
		public int compare(Object prev, Object current) {
			if (isNullOrBlankString(prev) || isNullOrBlankString(current)) {
				//blank cells are matching any other elements
				return 0;
			}
			boolean eq = prev.equals(current);
			return eq ? 0 : -1;
		}

		private boolean isNullOrBlankString(Object o) {
			if (o == null) {
				return true;
			}
			if (o instanceof String) {
				return StringUtils.isBlank((String) o);
			}
			return false;
		}
		
	};
	
	/**
	 * Transient, so after deserialization it is null and getComparator falls back to the default.
	 */
	private transient Comparator comparator = DEFAULT_COMPARATOR;
	
	private Comparator getComparator() {
		return comparator == null ? DEFAULT_COMPARATOR : comparator;
	}
	
	@SuppressWarnings("unchecked")
	private boolean group(final List<?> previous, final List<?> row) {
		// The shorter row is padded with null, and null matches anything in comparison.
		final int size = Math.max(previous.size(), row.size());
		final List groupedRow = new ArrayList(size);
		for (int col=0; col<size; col++) {
			final Object prev = col < previous.size() ? previous.get(col) : null;
			final Object current = col < row.size() ? row.get(col) : null;
			
			// Group column: earlier values (already a list after prior merges) plus the current
			// one. Example: "a" then "b" gives [a, b]; a later "c" gives [a, b, c].
			if (groupColumns.contains(col)) {
				final List group = new ArrayList();
				if (prev instanceof List) {
					group.addAll((Collection<?>)prev);
				} else {
					group.add(prev);
				}
				group.add(current);
				groupedRow.add(group);
			} else {
				// A mismatch returns false before previous is touched, because the merged row is
				// built separately. Columns that are neither grouped nor compared keep the
				// previous row's value and drop the current one.
				if (compareColumns == null || compareColumns.contains(col)) {
					int comp = getComparator().compare(prev, current);
					if (comp != 0) {
						return false;
					}
				}
				groupedRow.add(prev);
			}
		}
		
		// previous is replaced in place only after every column has passed.
		previous.clear();
		previous.addAll(groupedRow);
		return true;
	}

	@Override
	public void close() throws IOException {
		if (dataToGroup instanceof IImportData) {
			((IImportData) dataToGroup).close();
		}
	}

	@Override
	public IImportMetaData getImportMetaData() {
		// Returns null when the source is not IImportData or has no metadata. A new decorator is
		// built on each call.
		if (dataToGroup instanceof IImportData) {
			final IImportMetaData originalMeta = ((IImportData)dataToGroup).getImportMetaData();
			if (originalMeta != null) {
				return new ImportMetaDataDecorator(originalMeta) {
					
					@Override
					public CellsWithImages getCellsWithImages() {
						final CellsWithImages delegate = decorated.getCellsWithImages();
						if (delegate == null) {
							return null;
						}
						// Reads newToOldRowIndexes at call time, so it reflects grouping done
						// after this object was created.
						return new CellsWithImages() {

							@Override
							public List<File> getImagePathsInCell(String partName, int row, int col) {
								// With no recorded mapping, row indexes are passed through
								// unchanged.
								if (CollectionUtils.isEmpty(newToOldRowIndexes)) {
									return delegate.getImagePathsInCell(partName, row, col);
								}
								final List<File> images = new ArrayList<>();
								// Example: merged row 0 built from source rows 0 and 2 returns the
								// images at (0, col) followed by those at (2, col). An unknown row
								// gives an empty list.
								List<Integer> originalRowIndexes = newToOldRowIndexes.get(row);
								if (!CollectionUtils.isEmpty(originalRowIndexes)) {
									for (Integer original: originalRowIndexes) {
										List<File> imagesAtOriginalLocation = delegate.getImagePathsInCell(partName, original, col);
										if (!CollectionUtils.isEmpty(imagesAtOriginalLocation)) {
											images.addAll(imagesAtOriginalLocation);
										}
									}
								}
								return images;
							}
							
						};
					}
				};
			}
		}
		return null;
	}

}
