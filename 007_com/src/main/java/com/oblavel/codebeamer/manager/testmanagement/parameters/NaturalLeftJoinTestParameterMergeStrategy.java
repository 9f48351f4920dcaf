package com.oblavel.codebeamer.manager.testmanagement.parameters;

import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;

/**
 * Implements NATURAL LEFT OUTER JOIN / NATURAL INNER JOIN for merging two {@link TestParameters} using one or more common columns as reference for joining the two sets.
 * @see #leftOuterJoin
 */
public class NaturalLeftJoinTestParameterMergeStrategy<T> implements ITestParameterMergeStrategy<T> {

	private static final Logger logger = Logger.getLogger(NaturalLeftJoinTestParameterMergeStrategy.class);

	/**
	 * LEFT OUTER JOIN implementation of {@link TestParameters} merging.<br>
	 * This is the default. When false, an INNER JOIN is performed and left rows without a match are dropped.
	 * With LEFT OUTER JOIN a left row without a match is kept, the remaining columns are filled with null.
	 */
	private boolean leftOuterJoin = true;

	/**
	 * Whether merging strategy should use hashing to perform the "natural join" operation.
	 */
	protected boolean enableHashing = true;

	/**
	 * What is the maximum number of rows we want to copy from the joined set.
	 * For example: a default of 10, means that for every left row, only maximum 10 matches will be added.
	 * Value <= 0 means: no limit
	 */
	private int limitRowsJoined = 10;
	private IRowLimiter<Map<String,T>> rowLimiter = RowLimiters.KEEP_FIRST;

	/**
	 * Perform a NATURAL LEFT OUTER JOIN operation on <code>TestParameters</code>.
	 * Returns the elements of left set joined with elements taken from right 
	 * set based on the value of field(s) common to both sets.
	 * If either set is empty, the other one is returned.
	 */
	@Override
	public TestParameters<T> mergeTestParameters(TestParameters<T> original, TestParameters<T> joined) {
		// An empty or absent side leaves nothing to join, so the other side is returned as is,
		// possibly null when both are empty.
		if (TestParameters.isEmpty(original)) { return joined; }
		if (TestParameters.isEmpty(joined)) { return original; }
	
		if (logger.isDebugEnabled()) { logger.debug("Merging original:<" + original + "> with <" + joined + ">"); }

		// The debug messages are guarded so that the string concatenation of whole parameter sets
		// only happens when debug is on.
		TestParameters<T> result = naturalJoin(original, joined);

		if (logger.isDebugEnabled()) { logger.debug("Merge result:<" + result + ">"); }
		return result;
	}

	protected TestParameters<T> naturalJoin(final TestParameters<T> original, final TestParameters<T> joined) {
		//When the COMMON PARAMETERS contain an empty cell, the join SHOULD NOT fail, but the process can not use HASHING.
		final Set<String> commonParameters = new TreeSet<String>(Sets.intersection(new TreeSet<String>(original.getParameterNames()), new TreeSet<String>(joined.getParameterNames())));
		// Hashing only uses common columns without nulls, because in an outer join a null cell
		// matches anything and so cannot be bucketed by hash.
		Set<String> commonParametersForHashing = new TreeSet<String>(commonParameters);
		if (enableHashing && leftOuterJoin) { 
			// The second scan only looks at columns the first left in place, since removeAll has
			// already shrunk the set.
			commonParametersForHashing.removeAll(findColumnsWithNullValue(original, commonParametersForHashing));
			commonParametersForHashing.removeAll(findColumnsWithNullValue(joined, commonParametersForHashing));
		}

		TestParameters<T> result = new TestParameters<T>();
		result.setParameterNames(joinParameterNames(original, joined));

		// Only filled when hashing is possible; otherwise every lookup misses and falls back to
		// scanning all right rows.
		Multimap<Integer,Map<String,T>> rowsGroupedByHash = ArrayListMultimap.create(joined.size(), 1);
		//optimization only:
		if (enableHashing && !commonParametersForHashing.isEmpty()) {
			for (Map<String, T> rightRow : joined) {
				Integer hash = buildHashForRow(rightRow, commonParametersForHashing);
				rowsGroupedByHash.put(hash, rightRow);
			}
		}

		for (final Map<String, T> left : original) {
			// Uses the same reduced column set as the right rows, so equal values on those columns
			// give equal hashes.
			Integer leftHash = buildHashForRow(left, commonParametersForHashing);

			// If based on the common columns, we have a hit "/row.value" == "row.value/",
			// then we merge the values (concat this.joinValues).

			Collection<Map<String, T>> rightRows = null;
			// A real hash of exactly 0 is treated like the marker too, which only costs a full
			// scan, never a wrong match.
			if (!DISABLE_HASHING_FOR_ROW.equals(leftHash)) {
				rightRows = rowsGroupedByHash.get(leftHash);
			}
			// ArrayListMultimap returns an empty collection rather than null for a missing key, so
			// this fallback only runs for the marker hash.
			if (rightRows == null) {
				rightRows = Lists.newArrayList(joined);
			}

			// Hash buckets can hold collisions, and hashing may skip columns with nulls, so every
			// candidate is rechecked on all common columns.
			rightRows = Collections2.filter(rightRows, new Predicate<Map<String,T>>() { 
				public boolean apply(Map<String,T> input) { return isValuesEqual(left, input, commonParameters); } });

			// With the default limit of 10, a left row matching 25 right rows produces only 10
			// result rows.
			rightRows = RowLimiters.limitNumberOfRows(limitRowsJoined, rightRows, rowLimiter);
			
			if (!rightRows.isEmpty()) {
				for (Map<String, T> right : rightRows) {
					result.addOneRow(joinValues(left, right, commonParameters));
				}

			} else if (leftOuterJoin) {
				//put left row, but add null for each remaining column
				final int resultColumns = result.getParameterNames().size();
				// The filled row relies on the left row's value order matching the leading result
				// column names from joinParameterNames.
				List<T> withNullValues = new ArrayList<T>(resultColumns);
				withNullValues.addAll(left.values());
				// Example: 3 left values and 5 result columns give 3 values followed by 2 nulls.
				while (withNullValues.size() < resultColumns) { withNullValues.add(null); }
				
				result.addOneRow(withNullValues);

			} else {
				if (logger.isDebugEnabled()) { logger.debug("Dropping left row because that is an INNER join:" + left); }
			}

		} //for

		return result;
	}
	
	/**
	 * Checks all column values for each row to find those columns containing a null value.
	 * Returns all columns that contain a null value.
	 */
	private Collection<String> findColumnsWithNullValue(TestParameters<T> data, Set<String> columnsToScan) {
		// Copied because the scan removes columns as soon as a null is found, and the caller's set
		// must not change.
		columnsToScan = new LinkedHashSet<String>(columnsToScan);
		List<String> withNull = new ArrayList<String>();
		for (Map<String,T> row : data) {
			for (String col : columnsToScan) {
				T val = row.get(col);
				// A column is added at most once, because it is removed from the scan set after
				// the row in which its first null appears.
				if (val == null) { withNull.add(col); }
			}
			if (!withNull.isEmpty()) {
				columnsToScan.removeAll(withNull);
				if (columnsToScan.isEmpty()) { return withNull; } //no need to continue to scan ... all columns are covered!
			}
		}
		return withNull;
	}

	/**
	 * Joins two rows: all values of the left row followed by the values of the right row
	 * that are not in a common column.
	 * @param left Row (containing all columns including the common column)
	 * @param right Row (its common columns are skipped)
	 * @param commonParameters List of column names present in both rows that serves as base for creating the NATURAL JOIN
	 */
	private List<T> joinValues(Map<String, T> left, Map<String, T> right, Set<String> commonParameters) {
		// The capacity assumes every common column also appears in the right row; for example, 4
		// left and 3 right columns with 2 common give 5.
		List<T> joined = new ArrayList<T>(left.size() + right.size() -commonParameters.size());
		joined.addAll(left.values());
		for (Map.Entry<String, T> entry : right.entrySet()) {
			if (!commonParameters.contains(entry.getKey())) {
				joined.add(entry.getValue());
			}
		}
		return joined;
	}

	private boolean isValuesEqual(Map<String, T> left, Map<String, T> right, Set<String> columns) {
		for (String columnName : columns) {
			T leftValue = left.get(columnName);
			T rightValue = right.get(columnName);
			// In an outer join a null on either side counts as a match for this column, and the
			// remaining columns are still compared.
			if (leftOuterJoin && (leftValue == null || rightValue == null)) { continue; }
			if (!Objects.equal(leftValue, rightValue)) { return false; }
		}
		return true;
	}

	/**
	 * Marker hash: the row is matched against all joined rows instead of a hash lookup.
	 */
	private final Integer DISABLE_HASHING_FOR_ROW = 0;

	private Integer buildHashForRow(Map<String, T> row, final Collection<String> onlyKeys) {
		// Returning the marker makes the caller match this row against every joined row.
		if (onlyKeys.isEmpty() || !enableHashing) { return DISABLE_HASHING_FOR_ROW; }
		int hash = 0;
		for (String key : onlyKeys) {
			T value = row.get(key);
			// Consistent with isValuesEqual: a null in an outer join matches anything, so this row
			// cannot use a single bucket.
			if (leftOuterJoin && (value == null)) { return DISABLE_HASHING_FOR_ROW; }
			// The usual 31-multiplier combination, so the order of onlyKeys matters and overflow
			// simply wraps around.
			hash = hash * 31 + (value == null ? 0 : value.hashCode());
		}
		return hash;
	}
	
	private List<String> joinParameterNames(TestParameters<T> original, TestParameters<T> joined) {
		// The left columns keep their order and come first; right-only columns are appended, which
		// is the value order joinValues produces.
		List<String> joinedNames = new ArrayList<String>(original.getParameterNames());
		for (String name : joined.getParameterNames()) {
			if (!joinedNames.contains(name)) { joinedNames.add(name); }
		}
		return joinedNames;
	}

	public boolean isLeftOuterJoin() {
		return leftOuterJoin;
	}

	public void setLeftOuterJoin(boolean leftOuterJoin) {
		this.leftOuterJoin = leftOuterJoin;
	}
	
	public int getLimitRowsJoined() {
		return limitRowsJoined;
	}

	public void setLimitRowsJoined(int limitRowsJoined) {
		this.limitRowsJoined = limitRowsJoined;
	}
	
	public IRowLimiter getRowLimiter() {
		return rowLimiter;
	}
	public void setRowLimiter(IRowLimiter rowLimiter) {
		this.rowLimiter = rowLimiter;
	}
	public void setRowLimiterEnum(RowLimiters rowLimiter) {
		this.rowLimiter = rowLimiter;
	}

	@Override
	public String toString() { return ReflectionToStringBuilder.toString(this); }
}
