/*
 * Gives typed access to the table-type fields of one issue or issue layout, and to the cells of
 * those tables. getTable picks a single table label through the inherited getField lookup and
 * wraps it in a Table. The Table reads its rows from the issue by its table index and decodes the
 * whole table once through the resolver. Each Column reads and writes raw cells by table index,
 * row and column index, and turns them into objects. When the table has more than three rows, the
 * references are first prefetched in one batch. Lookups that fail are reported through
 * assertFailed, which throws IllegalStateException unless a subclass overrides it.
 */
package com.oblavel.codebeamer.manager.trackeritems;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.util.CollectionUtils;

/**
 * Represents an issue layout + issue data
 */
public class TableFields extends IssueFields {

	public TableFields(UserDto user, TrackerLayoutDto layout, ApplicationContext ctx) {
		super(user, layout, ctx);
	}

	public TableFields(UserDto user, TrackerItemDto issue, ApplicationContext ctx) {
		super(user, issue, ctx);
	}

	/**
	 * Every failed lookup in this class and in its nested Table and Column goes through this hook,
	 * so a subclass can change how failures surface; the return-null lines after calls to it are
	 * only reached when an override returns.
	 */
	protected void assertFailed(String error) {
		throw new IllegalStateException(error);
	}

	/**
	 * Returns the only Table in the issue or issue layout matching the predicate
	 */
	public Table getTable(Predicate<TrackerLayoutLabelDto> predicate) {
		// Predicates.and evaluates the isTable check first, so the caller's predicate is only
		// asked about labels that are tables.
		predicate = Predicates.and(new Predicate<TrackerLayoutLabelDto>() {
			@Override
			public boolean apply(TrackerLayoutLabelDto input) {
				return input.isTable();
			}
		}, predicate);
		TrackerLayoutLabelDto field = getField(predicate);
		if (field == null) {
			assertFailed("The Tracker <" + getTracker() + "> has no matching Table field.");
		}
		return new Table(this, field);
	}

	public Table getTableByName(final String tableName) {
		try {
			return getTable(filterFieldByName(tableName));
		} catch (AssertionError err) {
			assertFailed("The Tracker <" + layout.getTracker() + "> has no Table field with name <" + tableName + ">");
			return null;
		}
	}

	/**
	 * Represents a FieldTables table object, identified by the table_index inside an issue.
	 */
	public static class Table {
		private TableFields tableFields;
		private TrackerLayoutLabelDto tableField;
		private int tableIndex;

		private TrackerItemFieldHandler.Table tableDataDecoded;
		/** the table data decoded, memoized solution */
		public synchronized TrackerItemFieldHandler.Table getTableDataDecoded() {
			// The decoded table is cached per Table instance under this object's lock; a null
			// result from the resolver is not cached, so the next call decodes again.
			if (tableDataDecoded == null) {
				final TrackerItemFieldHandler resolver = getTableFields().getResolver();
				final TrackerItemDto item = getTableFields().getIssue();
				final TrackerLayoutDto layout = getTableFields().layout;
				tableDataDecoded = resolver.getTable(getTableFields().user, item, layout, tableField,false);
			}
			return tableDataDecoded;
		}
		

		public Table(TableFields tableFields, TrackerLayoutLabelDto tableField) {
			this.tableFields = tableFields;
			this.tableField = tableField;
			// The table index from the label selects which of the issue's tables every cell read
			// and write uses; -1 means the label has no configured table or the user cannot access
			// it.
			this.tableIndex = tableField.getTableIndex();
			if (tableIndex == -1) {
				tableFields.assertFailed("The Tracker < " + tableFields.getTracker() + "> has no " + tableField + " field configured or this is not accessible for user <" + tableFields.user+ ">");
			}
		}

		public TableFields getTableFields() {
			return tableFields;
		}

		public int getTableIndex() {
			return tableIndex;
		}

		private List<TrackerLayoutLabelDto> getTableColumnFields() {
			List<TrackerLayoutLabelDto> cols = tableField.getTableColumns();
			if (cols == null) {
				cols = Collections.<TrackerLayoutLabelDto>emptyList();
			}
			return cols;
		}

		@Override
		public String toString() {
			return "FieldTables.Table for " + tableField;
		}
		
		public List<Column> getTableColumns() {
			List<TrackerLayoutLabelDto> tableColumnFields = getTableColumnFields();
			if (tableColumnFields == null || tableColumnFields.isEmpty()) {
				return Collections.emptyList();
			}
			// Lists.transform returns a lazy view, so each access to an element builds a new
			// Column; two lookups of the same column give distinct objects.
			return Lists.transform(tableColumnFields,new Function<TrackerLayoutLabelDto,Column>() {
				@Override
				public Column apply(TrackerLayoutLabelDto field) {
					return new Column(Table.this, field);
				}
			});
		}
		
		/** Find the Column associated with the given TrackerLayoutLabelDto configured in the table */
		public Column findTableColumn(final TrackerLayoutLabelDto label) {
			if (label == null) return null;
			// Columns are matched by the label id alone; if no column matches, or the label is
			// null, the result is null instead of a failure.
			return Iterables.find(getTableColumns(),new Predicate<Table.Column>() {
				@Override
				public boolean apply(Column input) {
					return input.getColumnField().getId() == label.getId();
				}
			}, null);
		}

		public Column getTableColumn(Predicate<TrackerLayoutLabelDto> predicate) {
			predicate = Predicates.and(new Predicate<TrackerLayoutLabelDto>() {
				@Override
				public boolean apply(TrackerLayoutLabelDto input) {
					return input.isTableColumn();
				}
			}, predicate);
			// Only this table's own column labels are searched, and the first label that matches
			// is used.
			TrackerLayoutLabelDto field = Iterables.find(getTableColumnFields(), predicate, null);
			if (field == null) {
				tableFields.assertFailed("The <" + this + "> does not contain a matching column for:" + predicate);
				return null;
			}
			else {
				return new Column(this, field);
			}
		}
		
		public Column getTableColumnByName(final String columnName) {
			try {
				return getTableColumn(IssueFields.filterFieldByName(columnName));
			}
			catch (AssertionError err) {
				tableFields.assertFailed("The <" + this + "> does not contain a column with name:" + columnName);
				return null;
			}
		}

		/**
		 * Represents a column in a table
		 */
		public static class Column {
			private static final Logger logger = Logger.getLogger(Column.class);
			private Table table;
			private TrackerLayoutLabelDto columnField;
			private int columnIndex;
			
			/**
			 * The column index is the label's position inside the table row and is used together
			 * with the table's index for every cell access.
			 */
			public Column(Table table, TrackerLayoutLabelDto columnField) {
				this.table = table;
				this.columnField = columnField;
				this.columnIndex = columnField.getTableColumnIndex();
			}

			private TrackerItemDto getIssue() {
				return table.tableFields.issue;
			}
			
			public Table getTable() {
				return table;
			}

			public TrackerLayoutLabelDto getColumnField() {
				return columnField;
			}

		
			/**
			 * returns the db encoded (raw) value of the cell
			 */
			public String getRawValue(int rowIndex) {
				TrackerItemDto issue = getIssue();
				// The raw cell is the encoded text stored on the issue, before any decoding.
				return issue.getTableCell(table.tableIndex, rowIndex, columnIndex);
			}

			public void setRawValue(int rowIndex, String value) {
				TrackerItemDto issue = getIssue();
				issue.setTableCell(table.tableIndex, rowIndex, columnIndex, value);
			}

			public Object getConvertedValue(int rowIndex) {
				// For reference columns in tables with more than three rows, all references of the
				// issue are loaded first, so that decoding the cells does not query them one by
				// one.
				prefetchAllReferences();

				if (logger.isDebugEnabled())
					logger.debug("Getting converted value of " + this + " on " + getIssue() + ", row:" + rowIndex);
				Object val = null;
				//approach 1: pre-parse the entire data table
				// and get the value from the cached parsed table
				TrackerItemFieldHandler.Table data = getTable().getTableDataDecoded();
				// If there is no decoded table at all, the method returns null without trying the
				// raw-value fallback below.
				if (data != null) {
					int colIdx = data.getColumnIdx(columnField.getId());
					// A column that is missing from the decoded table is only logged as a warning,
					// and the lookup goes on with index -1.
					if (colIdx == -1)
						logger.warn("Column not found in data table:" + columnField);
					val = data.getValue(rowIndex, colIdx);
					// The raw cell is decoded only when the cached table holds no value for the
					// cell; a decoding failure is logged at debug level and leaves the result
					// null.
					if (val == null) {
						//approach 2: fall back to the original data resolution and get value from the original raw value
						if(logger.isDebugEnabled())
							logger.debug("Fall back to the original data resolution, the value is not found in the prefetched:"+this);
						
						final TrackerItemFieldHandler resolver = table.tableFields.getResolver();
						try {
							final String rawValue = getRawValue(rowIndex);
							val = resolver.decodeString(columnField, rawValue);
						} catch (Throwable ex) {
							if (logger.isDebugEnabled())
								logger.debug("Can not decode value of "+this+" in row "+rowIndex,ex);
						}
					}
				}
				return val;
			}

			private void prefetchAllReferences() {
				//prefetch all the table references in one hit, to avoid later hits one by one
				// as we expect the table cell values will be preparsed and cached using the given layout referenced
				if (table.getNumRows() > 3) {
					// input type 7: reference field
					if (columnField.getInputType()==7) {
						if (logger.isDebugEnabled())
							logger.debug("Prefetch all references of "+table.getTableFields().getIssue()+" to avoid one-by-one queries of table cells");
						table.getTableFields().prefetchAllReferences();
					}
				}
			}

			
			/**
			 * Unlike getConvertedValue, this method prefetches references for any column type once
			 * the table has more than three rows.
			 */
			public Map<Integer,Object> getConvertedValues(int numRows){
				//prefetch all the table references in one hit, to avoid later hits one by one
				// as we expect the table cell values will be preparsed and cached using the given layout referenced
				if (table.getNumRows() > 3) {
					if (logger.isDebugEnabled())
						logger.debug("Prefetch all references of "+table.getTableFields().getIssue()+" to avoid one-by-one queries of table cells");
					table.getTableFields().prefetchAllReferences();
				}
				
				final TrackerItemFieldHandler resolver = table.tableFields.getResolver();
				
				List<String> rawValues = new ArrayList<String>();
				for (int rowIndex = 0; rowIndex < numRows; rowIndex++) {
					String rawValue = getRawValue(rowIndex);
					rawValues.add(rawValue);
				}
				
				//calc the values in one shot
				try {
					// All the cells are decoded in one resolver call: for two rows holding "5" and
					// "7" the joined text is "5,7". StringUtils.join writes a null cell as an
					// empty string.
					final String encoded = StringUtils.join(rawValues,",");
					String encoded2 = StringUtils.trimToNull(encoded);
					// Empty input, the literal text "null", an empty decoded list and any
					// exception all give null, not an empty map.
					if (encoded2 == null || "null".equalsIgnoreCase(encoded2))
						return null;
					final List<? extends NamedDto> decoded = resolver.resolveFieldValues(columnField.getId(), encoded2);
					if (CollectionUtils.isEmpty(decoded))
						return null;
					// Keys run from 0 in the order of the decoded list, so they match row numbers
					// only when each row decodes to exactly one value.
					Map<Integer, Object> result = new LinkedHashMap<Integer, Object>();
					for (int i=0;  i<decoded.size();  i++)
						result.put(i, decoded.get(i));
					return result;
				} catch (Throwable e) {
					return null;
				}
			}

			/**
			 * Sets the References found in the field
			 */
			public void setReferenceValues(int rowIndex, Collection<? extends IdentifiableDto> references) {
				// A null collection leaves the cell unchanged, while an empty collection writes an
				// empty list of references.
				if (references == null) {
					return;
				}

				TrackerItemDto issue = getIssue();

				final List<TrackerItemReferenceWrapperDto> wrappers = new ArrayList<TrackerItemReferenceWrapperDto>(references.size());
				for (IdentifiableDto reference : references) {
					TrackerItemReferenceWrapperDto wrapper = null;
					// Only wrappers and tracker items are kept; a tracker item is wrapped, and any
					// other kind of reference is silently dropped.
					if (reference instanceof TrackerItemReferenceWrapperDto) {
						wrapper = (TrackerItemReferenceWrapperDto)reference;
					} else if (reference instanceof TrackerItemDto) {
						wrapper = new TrackerItemReferenceWrapperDto((TrackerItemDto)reference);
					}

					if (wrapper!=null) {
						wrappers.add(wrapper);
					}
				}

				issue.setTableReferenceCell(table.tableIndex, rowIndex, columnIndex, wrappers);
			}

			public int getColumnIndex() {
				return columnIndex;
			}

			@Override
			public String toString() {
				return "FieldTables.Table.Column[" + columnField + " for " + table + "]";
			}
		}

		private TrackerItemDto getIssue() {
			return tableFields.issue;
		}
		
		public int getNumRows() {
			TrackerItemDto issue = getIssue();
			// The row count comes from the issue's current data for this table index, so it
			// reflects cells written through setRawValue.
			return issue.getTableRowCount(tableIndex);
		}

		public void removeAllValues() {
			TrackerItemDto issue = getIssue();
			// Sets the whole table to null on the issue; the cached decoded table in
			// tableDataDecoded is not cleared by this call.
			issue.setTable(tableIndex, null);
		}
    }
}
