/*
 * Holds a table of named parameters: an ordered list of column names and a list of value rows,
 * where each row is a list aligned by index with the names. Rows can be added as lists, arrays or
 * maps, and a map adds any new names as columns. Iterating the table turns each row into a
 * name-to-value map through getOneRow. compact drops rows whose cells are all empty and can also
 * drop whole empty columns, while keepOnlyParameters removes columns on a copy and then removes
 * duplicate rows. Rows can be found again by a SHA-256 hash over their name/value pairs, with the
 * names sorted, so the hash does not depend on map order.
 */
package com.oblavel.codebeamer.manager.testmanagement.parameters;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;
import com.oblavel.codebeamer.manager.testmanagement.wikiplugins.TestRunParametersPlugin;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;

/**
 * The parameters to be resolved to test cases and test sets for test runs.
 * 
 */
public class TestParameters<T> implements Iterable<Map<String, T>> {
	private static final Logger logger = Logger.getLogger(TestParameters.class);

	/**
	 * Column names, where index i names the i-th cell of each row; a row shorter than this list
	 * reads its missing cells as null.
	 */
	private List<String> parameterNames = new ArrayList<String>();
	private List<List<T>> parameterValues = Lists.newArrayList();

	public TestParameters() {
		super();
	}

	/**
	 * Builds a one-row table from the map's keys and values, which stay aligned because both views
	 * of the same map iterate in the same order; a null or empty map leaves the table empty.
	 */
	public TestParameters(Map<?, T> map) {
		if (map == null || map.isEmpty()) {
			return;
		}
		setParameterNames(new ArrayList(map.keySet()));
		addOneRow(new ArrayList(map.values()));
	}

	public TestParameters(String key, T value) {
		this(ImmutableMap.of(key, value));
	}

	/** Copy-constructor */
	public TestParameters(TestParameters<T> origin) {
		// Copies each row list, so removing columns from the copy leaves the origin's rows
		// untouched; the values themselves are shared.
		this.parameterNames = Lists.newArrayList(origin.parameterNames);
		this.parameterValues = Lists.newArrayList();
		for (List<T> row : origin.parameterValues) {
			this.parameterValues.add(Lists.newArrayList(row));
		}
	}


	public List<String> getParameterNames() {
		return parameterNames;
	}

	public TestParameters setParameterNames(List<String> parameterNames) {
		// Each name is trimmed and a null name becomes an empty string; a null list stays null.
		this.parameterNames = normalizeParameterNames(parameterNames);
		return this;
	}

	private List<String> normalizeParameterNames(List<String> paramNames) {
		if (paramNames == null)
			return null;
		List<String> normalized = new ArrayList<String>();
		for (String name : paramNames) {
			normalized.add(StringUtils.trimToEmpty(name));
		}
		return normalized;
	}

	public TestParameters setParameterNames(String... parameterNames) {
		setParameterNames(Arrays.asList(parameterNames));
		return this;
	}

	public List<? extends List<T>> getParameterValues() {
		return parameterValues;
	}

	/**
	 * Stores the caller's list itself, so the caller's later changes to it show here.
	 */
	public TestParameters setParameterValues(List<List<T>> parameterValues) {
		this.parameterValues = parameterValues;
		return this;
	}

	/**
	 * A value counts as empty when it is null or its toString() is blank; this is the default test
	 * for compact and is also used by findEmptyValues and replaceEmptyValuesWith.
	 */
	private static Predicate isNullOrEmptyOrBlank  = new Predicate() {
		@Override
		public boolean apply(Object val) {
			if (val == null)
				return true;
			String str = val.toString();
			if (StringUtils.isBlank(str)) {
				return true;
			}
			return false;
		}
		@Override
		public String toString() {
			return "isNullOrEmptyOrBlank() Predicate";
		}
	};

	/**
	 * Transforms the cells and drops all-empty rows, but keeps every column.
	 */
	public void compactValues(Predicate<T> isEmpty, Function<T, T> transformation) {
		compact(isEmpty,transformation, /*removeEmptyCols=*/false);
	}

	/** @return the keys of the row whose values are null or blank */
	public static Set<String> findEmptyValues(Map<String, ?> row) {
		Set<String> emptyKeys = new LinkedHashSet<String>();
		if (row != null) {
			for (Map.Entry<String, ?> e : row.entrySet()) {
				Object value = e.getValue();
				if (isNullOrEmptyOrBlank.apply(value)) {
					emptyKeys.add(e.getKey());
				}
			}
		}
		return emptyKeys;
	}

	/**
	 * Rebuilds each row to exactly the column count, padding short rows with null and dropping
	 * extra cells. A row is kept only if some transformed cell is not empty. emptyCols starts with
	 * every index and loses each index seen non-empty. Example: names [a,b] with rows
	 * [[x,null],[null,null]]: the second row is dropped, column 1 is removed, and [a] with [[x]]
	 * is left. With no rows at all, every column counts as empty.
	 */
	public void compact(Predicate<T> isEmpty, Function<T, T> transformation, boolean removeEmptyCols) {
		if (isEmpty == null) {
			isEmpty = isNullOrEmptyOrBlank;
		}
		List<List<T>> newValues = new ArrayList<List<T>>(parameterValues.size());
		int columns = getParameterNames().size();

		if (logger.isDebugEnabled()) {
			logger.debug("Calling compact on " + getParameterNames() + " with " + isEmpty + ", " + transformation + ", removeEmptyCols:" + removeEmptyCols);
		}

		Set<Integer> emptyCols = new HashSet<Integer>();
		for (int col = 0; col < columns; col++) {
			emptyCols.add(col);
		}

		for (List<T> row : parameterValues) {
			List<T> transformed = new ArrayList<T>(columns);
			boolean allValuesEmpty = true;
			for (int col = 0; col < columns; col++) {
				T data = null;
				if (col < row.size()) {
					data = row.get(col);
				}
				if (transformation != null) {
					// The transformation is also called with null for missing cells.
					data = transformation.apply(data);
				}

				transformed.add(data);

				if (!isEmpty.apply(data)) {
					allValuesEmpty = false;
					emptyCols.remove(col);
				}
			}
			if (allValuesEmpty == false) {
				newValues.add(transformed);
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("Removing empty row:" + row);
				}
			}

		}
		// The new rows must be installed before removeColumns, which edits the rows this object
		// currently holds.
		setParameterValues(newValues);
		if (removeEmptyCols && !emptyCols.isEmpty()) {
			if (logger.isDebugEnabled()) {
				logger.debug("Compact is removing columns:" + emptyCols);
			}
			removeColumns(emptyCols);
		}
	}


	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}


	public boolean isEmpty() {
		// A table with names but no rows, or with rows but no names, counts as empty.
		return CollectionUtils.isEmpty(parameterNames)
				|| CollectionUtils.isEmpty(parameterValues);
	}

	public static boolean isEmpty(TestParameters params) {
		return params == null || params.isEmpty();
	}


	public TestParameters<T> keepOnlyParameters(Collection<String> parameterNamesToKeep) {
		return keepOnlyParameters(Predicates.in(parameterNamesToKeep));
	}

	public TestParameters<T> keepOnlyParameters(Predicate<String> parameterNamesToKeep) {
		// Works on a copy, so this table's columns and rows stay intact.
		TestParameters<T> copy = new TestParameters<T>(this);
		copy._keepOnlyParameters(parameterNamesToKeep);
		return copy;
	}

	/** Removes the parameters not accepted by the predicate, then drops duplicate rows */
	private void _keepOnlyParameters(Predicate<String> parameterNamesToKeep) {
		boolean changed = false;
		// Iterates a snapshot of the names because removeColumn shrinks the live list.
		for (String name : Lists.newArrayList(getParameterNames())) {
			if (!parameterNamesToKeep.apply(name)) {
				changed |= removeColumn(name);
			}
		}
		// Removing a column can make rows identical, so duplicates are removed only when something
		// was actually removed.
		if (changed) {
			uniqueValues();
		}
	}

	private boolean removeColumn(String name) {
		// Only the first column carrying this name is removed.
		int columnIdx = getParameterNames().indexOf(name);
		if (columnIdx > -1) {
			return removeColumns(Arrays.asList(columnIdx));
		}
		return false;
	}

	private boolean removeColumns(Collection<Integer> columns) {
		if (columns == null || columns.isEmpty())
			return false;
		
		columns = new ArrayList<Integer>(columns);
		// Removes from the highest index down so earlier removals don't shift the indexes still
		// pending; for example, removing {0,2} from [a,b,c] removes c and then a, leaving [b].
		Collections.sort((List) columns, Collections.reverseOrder());
		if (logger.isDebugEnabled()) {
			logger.debug("Removing columns " + columns + " from " + getParameterNames());
		}
		boolean removed = false;
		for (Integer _columnIdx : columns) {
			if (_columnIdx == null)
				continue;
			int col = _columnIdx;
			// Indexes outside the column range are ignored.
			if (col >= 0 && col < getParameterNames().size()) {
				getParameterNames().remove(col);
				for (List<T> row : getParameterValues()) {
					if (col < row.size()) {
						// Rows too short to hold this cell are left as they are.
						row.remove(col);
					}
				}
				removed = true;
			}
		}
		return removed;
	}
	/**
	 * Keeps the first occurrence of each row, in order, comparing rows by List equality.
	 */
	private void uniqueValues() {
		LinkedHashSet<List<T>> uniqueRows = new LinkedHashSet<List<T>>();
		uniqueRows.addAll(getParameterValues());
		this.parameterValues = Lists.newArrayList(uniqueRows.iterator());
	}

	/**
	 * Pairs each name with the cell at the same index and gives null for cells the row lacks;
	 * cells beyond the names are ignored. An invalid rowIdx makes List.get throw.
	 */
	public Map<String, T> getOneRow(int rowIdx) {
		Map<String, T> row = new LinkedHashMap<String, T>();
		List<T> values = getParameterValues().get(rowIdx);
		int i=0;
		for (String name : getParameterNames()) {
			T value = null;
			if (i < values.size()) {
				value = values.get(i);
			}
			row.put(name, value);
			i++;
		}
		return row;
	}

	/**
	 * Adds the list itself, with no check of its length against the names.
	 */
	public TestParameters addOneRow(List<T> parameterValuesRow) {
		parameterValues.add(parameterValuesRow);
		return this;
	}

	public TestParameters addOneRow(T... parameterValuesRow) {
		// Wraps the values in an ArrayList because Arrays.asList is fixed-size, and removeColumns
		// later removes cells from rows.
		return addOneRow(new ArrayList<T>(Arrays.asList(parameterValuesRow)));
	}

	public TestParameters addRows(T[][] rows) {
		for (T[] row : rows) {
			addOneRow(row);
		}
		return this;
	}

	/**
	 * First appends unknown keys as columns, then places each value at its key's index, padding
	 * with null. Existing rows are not widened and read the new columns as null. Example: names
	 * [a] plus the map {b:1} gives names [a,b] and the row [null,1].
	 */
	public TestParameters addOneRow(Map<String, T> row) {
		if (row != null) {
			for (String name : row.keySet()) {
				if (!parameterNames.contains(name)) {
					parameterNames.add(name);
				}
			}
			List<T> dataRow = new ArrayList<T>(parameterNames.size());
			for (Map.Entry<String, T> entry : row.entrySet()) {
				int col = parameterNames.indexOf(entry.getKey());
				setParameterValueInRow(dataRow, col, entry.getValue());
			}
			addOneRow(dataRow);
		}
		return this;
	}

	private void setParameterValueInRow(List<T> dataRow, int col, T data) {
		while (dataRow.size() <= col) {
			dataRow.add(null);
		}
		dataRow.set(col, data);
	}

	/**
	 * Rows are merged by column name, not by position, because each row of other goes through the
	 * map form of addOneRow.
	 */
	public void addAll(TestParameters<T> other) {
		if (other != null) {
			for (Map<String, T> row : other) {
				addOneRow(row);
			}
		}
	}

	public static String renderOneParameterRowAsWiki(Map<String, ?> parameterSet) {
		return TestRunParametersPlugin.buildPluginWiki(parameterSet);
	}

	/**
	 * Hashes each row in turn and returns the position of the first match, or -1 if none matches.
	 */
	public int getParameterHashIndex(String hash) {
		if (hash == null)
			return -1;
		int idx = 0;
		for (Map<String, ?> parameterRow : this) {
			String paramHash = getParametersHash(parameterRow);
			if (hash.equals(paramHash)) {
				return idx;
			}
			idx++;
		}
		return -1;
	}

	public List<String> getHashes() {
		List<String> hashes = new ArrayList<String>(this.size());
		for (Map<String, ?> row : this) {
			String hash = getParametersHash(row);
			hashes.add(hash);
		}
		return hashes;
	}

	/** @return a SHA-256 hash-value of the parameters */
	public static String getParametersHash(Map<String, ?> parameterSet) {
		// A null map or one without keys gives an empty string instead of a digest.
		if (parameterSet == null || CollectionUtils.isEmpty(parameterSet.keySet())) {
			return "";
		}

		Hasher hasher = Hashing.sha256().newHasher();

		// Sorting the keys makes the digest independent of map order; String.valueOf turns a null
		// value into the text "null" before hashing.
		Set<String> keysSorted = new TreeSet<String>(parameterSet.keySet());
		Charset UTF8 = Charset.forName("UTF-8");

		for (String key : keysSorted) {
			String value = String.valueOf(parameterSet.get(key));
			hasher.putString(key, UTF8).putString(value, UTF8);
		}

		return hasher.hash().toString();
	}

	public Map<String, ?> findParametersByHash(String parametersHash) {
		// Returns an empty map, never null, both for an empty hash and when no row matches; the
		// no-match case is logged as a warning.
		if (StringUtils.isEmpty(parametersHash))
			return Collections.EMPTY_MAP;
		for (Map<String, ?> row : this) {
			String hash = getParametersHash(row);
			if (parametersHash.equals(hash)) {
				if (logger.isDebugEnabled()) {
					logger.debug("Parameter row found by hash:<" + row + ">");
				}
				return row;
			}
		}
		logger.warn("Parameters not found by hash:<" + parametersHash + ">");
		return Collections.EMPTY_MAP;
	}

	@Override
	public Iterator<Map<String, T>> iterator() {
		// Each step builds a fresh map for the next row, and the row count is re-read on every
		// step.
		return new AbstractIterator<Map<String, T>>() {
			int rowIdx = -1;

			@Override
			protected Map<String, T> computeNext() {
				rowIdx++;
				if (rowIdx >= parameterValues.size()) {
					return endOfData();
				}
				return getOneRow(rowIdx);
			}
		};
	}

	/**
	 * Returns a new table of the accepted rows; if no row passes, the result has neither names nor
	 * rows.
	 */
	public TestParameters<T> filter(com.google.common.base.Predicate<Map<String, T>> keep) {
		TestParameters<T> result = new TestParameters<T>();
		for (Map<String, T> row : this) {
			if (keep.apply(row)) {
				result.addOneRow(row);
			}
		}
		return result;
	}

	public int getSize() {
		return size();
	}

	public int size() {
		return getParameterValues().size();
	}


	@Override
	public boolean equals(Object obj) {
		// Names and rows are compared in order, so the same data with a different column order is
		// not equal.
		if ( ! (obj instanceof TestParameters)) {
			return false;
		}
		TestParameters other = (TestParameters)obj;
		return new EqualsBuilder()
			.append(parameterNames, other.parameterNames)
			.append(parameterValues, other.parameterValues)
			.isEquals();
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder()
			.append(parameterNames)
			.append(parameterValues)
			.toHashCode();
	}

	/**
	 * Fills null or blank cells of the named column with defaultVal, widening short rows as
	 * needed; does nothing when the column is absent.
	 */
	public void replaceEmptyValuesWith(String param, String defaultVal) {
		int col = parameterNames.indexOf(param);
		if (col < 0) {
			return;
		}
		for (List<T> row : parameterValues) {
			Object data = null;
			if (col < row.size()) {
				data = row.get(col);
			}
			if (isNullOrEmptyOrBlank.apply(data)) {
				setParameterValueInRow(row, col, (T)defaultVal);
			}
		}
	}

}
