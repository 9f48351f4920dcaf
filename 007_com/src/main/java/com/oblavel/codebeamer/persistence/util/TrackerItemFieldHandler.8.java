package com.oblavel.codebeamer.persistence.util;

import com.google.common.base.Predicates;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutCache;
import com.oblavel.codebeamer.persistence.dao.impl.CacheEntryHandler;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyAccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.StringTokenizer;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class TrackerItemFieldHandler implements TrackerLayoutCache, CacheEntryHandler<TrackerItemDto> {
	/** The instance used for logging */
	public static final Logger logger = Logger.getLogger(TrackerItemFieldHandler.class);

	/** The global instance */
	private static final TrackerItemManager trackerItemManager = TrackerItemManager.getInstance();

	/** Used in extensions */
	public static interface Extension {
		public boolean isReadable(TrackerItemDto item, UserDto user);
		public boolean isWritable(TrackerItemDto item, UserDto user);
	}

	/** The Status Field ID */
	public static final Integer STATUS_LABEL_ID = 7;
	public static final Integer ATTACHMENTS_LABEL_ID = 88;

	/** The runtime state */
	protected EntityCache entityCache;

	/** The list of extensions */
	private static final List<Extension> extensions = new ArrayList<Extension>();

	/**
	 * Decides if the USER can edit an item of a TRACKER
	 * return TRUE only if the USER has a license to the tracker and either "Edit All Items",
	 * or "Edit Own Items" and the ITEM belongs to the USER, or an extension allows editing,
	 * and the USER can update at least one of the checked fields
	 * @param user the user, or null to skip the user checks
	 * @param item the item
	 * @param layout the layout of the item's tracker, or null to load it
	 * @return true if the item is editable
	 */
	public boolean isEditable(UserDto user, TrackerItemDto item, TrackerLayoutDto layout) {
		if ((item == null) || (item.getTracker() == null)) return false;

		boolean result = false;
		boolean extensionEditable = false;
		if (item instanceof ReadOnlyDto) {
			// A read-only item is copied first because setTracker is called on it below; only the
			// copy is changed, so the caller's instance is never touched.
			item = new TrackerItemDto(item);
		}
		TrackerDto originalTracker = item.getTracker();
		try {
			// A branch item is checked against its branch's tracker, which is loaded through the
			// cache for this user, rather than the tracker it is stored under.
			TrackerDto tracker = item.isBranchItem() ? EntityCache.getInstance(user).getTracker(item.getBranch().getId()) : item.getTracker();
			item.setTracker(tracker);	// Transiently set the tracker

			ProjectDto project = item.getTracker().getProject();

			// A missing, disabled, closed or deleted project blocks editing for everyone,
			// including calls with no user.
			if ((project == null) ||
				Boolean.TRUE.equals(project.isDisabled()) ||
				project.isClosed() ||
				project.isDeleted()) return false;

			// With no user, the license, permission and field checks are all skipped, but the
			// project checks above still apply.
			if (user == null) {
				result = true;	// Without a user no permissions are checked
			} else {
				boolean licenseToTracker = trackerItemManager.hasLicense(user, item.getTracker(), 2);
				if (!licenseToTracker) {
					result = false;
				} else {
					int access = getUserItemAccess(user, item);
					extensionEditable = isEditableByExtension(user, item);

					// Editing of items the user does not own, editing of the user's own items, or
					// any extension allowing it is enough to reach the field check; none of them
					// alone makes the result true.
					if (TrackerPermission.issue_edit_not_own.check(access) ||
						(
							TrackerPermission.issue_edit.check(access) &&
							isUserItem(user, item)
						) ||
						extensionEditable
					){
						// User has somehow the capability to edit the item, now lets go through the fields
						if ((layout == null) || !IdentifiableDto.equals(layout.getTracker(), item.getTracker())) {
							layout = this.getItemLayout(item);	// Load the layout of the item
						}

						// The item counts as editable only if at least one counted field passes
						// the access check; a layout whose fields are all skipped yields false
						// even for users with full edit rights.
						for (TrackerLayoutLabelDto field : layout.getFields()) {
							if (STATUS_LABEL_ID.equals(field.getId()) && item.getTracker().isUsingWorkflow()) {
								// Status field of a tracker using workflow is not counted
								continue;
							}

							if (!TrackerItemPropertyComparator.doCompare(field)) continue;

							// Implicitly accessible fields are not counted
							if (isImplicitAccessible(field)) {
								continue;
							}

							if (hasAccess(item, layout, field, 3)) {
								result = true;
								break;	// Yes we can edit, so we're done
							}
						}
					}
				}
			}

			return result;
		} finally {
			// The tracker was swapped for the branch tracker at the start, so it is put back even
			// when a check returns early or throws; without this the caller's item would keep
			// pointing at the branch tracker.
			item.setTracker(originalTracker);
		}
	}

	/**
	 * Is the item writable based on extensions
	 *
	 * @param user the user
	 * @param item the item
	 * @return true if writable, false if not
	 * @see Extension#isWritable(TrackerItemDto, UserDto)
	 */
	public boolean isEditableByExtension(UserDto user, TrackerItemDto item) {
		boolean extensionEditable = false;
		for (Extension extension : extensions) {
			// Once one extension returns true the short-circuit stops calling the remaining
			// extensions; with no extensions registered the result is false.
			extensionEditable = extensionEditable || extension.isWritable(item, user);
		}
		return extensionEditable;
	}

	/**
	 * Returns a filtered layout using the given {@link com.google.common.base.Predicate}
	 * @return the filtered Tracker Layout or the original layout if the field predicate was null
	 */
	public TrackerLayoutDto filterFields(TrackerLayoutDto layout, com.google.common.base.Predicate<TrackerLayoutLabelDto> predicate) {
		if ((layout != null) && (layout.getFields() != null) && (predicate != null)) {
			List<TrackerLayoutLabelDto> fields = new ArrayList<TrackerLayoutLabelDto>(layout.getFields().size());

			for (TrackerLayoutLabelDto field : layout.getFields()) {
				if (predicate.apply(field)) {
					fields.add(field);
				}
			}

			// The result is a new read-only layout; the passed layout keeps all of its fields.
			layout = new ReadOnlyLayoutDto(layout.getTracker(), fields, null);
		}

		return layout;
	}

	/**
	 * Returns a filtered layout copy using the given access permission value
	 * @return a filtered Tracker Layout copy or the original layout if permission was 0
	 */
	public TrackerLayoutDto filterFields(TrackerLayoutDto layout, TrackerItemDto item, int access) {
		return filterFields(layout, item, access, null);
	}

	/**
	 * Returns a filtered layout copy using the given access permission value
	 * and {@link TrackerLayoutLabelDto} predicate
	 * @return a filtered Tracker Layout copy or the original layout if permission was 0
	 */
	public TrackerLayoutDto filterFields(TrackerLayoutDto layout, TrackerItemDto item, int access,  com.google.common.base.Predicate<TrackerLayoutLabelDto> predicate) {
		// An access value of 0 or less returns the layout unchanged instead of filtering it.
		if ((layout != null) && (layout.getFields() != null) && (access > 0)) {
			FieldAccessPredicate filter = new FieldAccessPredicate(this.getUser(), layout, item, access);

			// When both filters are given, a field is kept only if it passes the access filter and
			// the caller's predicate.
			return filterFields(layout, (predicate != null) ? Predicates.and(filter, predicate) : filter);
		}

		return layout;
	}

	/**
	 * Clears values of {@link TrackerLayoutLabelDto} for which the user does not have read access
	 * @return the filtered item
	 */
	public TrackerItemDto applyPropertyLevelSecurity(TrackerItemDto item) {
		TrackerLayoutDto layout = getItemLayout(item);

		if ((layout != null) && (layout.getFields() != null)) {
			for (TrackerLayoutLabelDto field : layout.getFields()) {
				// Since the user did not have right to read the field, set to NULL in case the value was set
				if (doCheck(field, false) && (field.getValue(item) != null) && !hasAccess(item, layout, field, 1)) {
					try {
						if (item instanceof ReadOnlyDto) {
							// After the first clone, later fields are cleared on the same copy,
							// and the copy is what is returned.
							item = item.clone();	// Need to create modifiable copy
						}
						field.setValue(item, null);
						if (logger.isTraceEnabled()) logger.trace("Cleared inaccessible field: " + field);
					} catch (Throwable ex) {
						logger.error("Unable to clear inaccessible field: " + field, ex);
					}
				}
			}
		}

		return item;
	}

	public List<TrackerItemDto> applyPropertyLevelSecurity(List<TrackerItemDto> items) {
		if ((items != null) && (items.size() > 0)) {
			ListIterator<TrackerItemDto> it = items.listIterator();

			while (it.hasNext()) {
				// Each element is replaced because the method may return a copy instead of the
				// passed item; the list must therefore support set.
				it.set(applyPropertyLevelSecurity(it.next()));	// Need to replace each element, since a modifiable copy may be returned
			}
		}

		return items;
	}

	/**
	 * Clears inaccessible fields from a Collection of item references
	 */
	public void applyPropertyLevelSecurity(Collection<? extends ReferenceDto<? extends TrackerItemDto>> itemRefs) {
		if ((itemRefs != null) && (itemRefs.size() > 0)) {
			for (ReferenceDto<? extends TrackerItemDto> itemRef :  itemRefs) {
				if (itemRef != null) {
					// The returned copy is discarded here, so references holding read-only items
					// are not changed by this call.
					applyPropertyLevelSecurity(itemRef.getDto());
				}
			}
		}
	}

	/**
	 * Returns the field-level permissions for an item view.
	 * If item is null, then a temporary item of the layout's tracker is used.
	 */
	public List<AccessPermissionDto> getFieldAccessPermissions(UserDto user, TrackerItemDto item, TrackerLayoutDto layout) {
		List<AccessPermissionDto> perms = Collections.emptyList();
		if ((layout != null) && (layout.getFields() != null) && (layout.getFields().size() > 0)) {
			TrackerItemDto delegate = item;	// The item whose access is checked

			// With no item, access is checked against a temporary item of the layout's tracker; if
			// the layout has no tracker either, the delegate stays null.
			if ((item == null) && (layout.getTracker() != null)) {
				// Create a temporary delegate from passed Layout
				delegate = new TrackerItemDto();
				delegate.setTracker(this.entityCache.getTracker(layout.getTracker()));
			}

			perms = new ArrayList<AccessPermissionDto>(layout.getFields().size());

			for (TrackerLayoutLabelDto field : layout.getFields()) {
				AccessPermissionDto perm = getAccess(user, delegate, layout, field);

				// For a tracker using workflow the Status field is stripped of the permission
				// value 2, so status is changed only through workflow.
				if (STATUS_LABEL_ID.equals(perm.getFieldId()) && (delegate != null) && (delegate.getTracker() != null) && delegate.getTracker().isUsingWorkflow()) {
					perm.revoke(2);
				}

				// Each permission is wrapped read-only and the list made unmodifiable so callers
				// cannot change the computed rights.
				perms.add(new ReadOnlyAccessPermissionDto(perm));
			}

			perms = Collections.unmodifiableList(perms);
		}

		return perms;
	}

	/**
	 * Returns the table columns that is accessible to the user
	 * @return the table columns
	 */
	public List<TrackerLayoutLabelDto> getTableColumns(UserDto user, TrackerItemDto item, TrackerLayoutDto layout, TrackerLayoutLabelDto field) {
		List<TrackerLayoutLabelDto> result = Collections.emptyList();

		if ((field != null) && field.isTable() && this.hasAccess(user, item, layout, field, 1)) {
			List<TrackerLayoutLabelDto> columns = field.getTableColumns();

			if ((columns != null) && (columns.size() > 0)) {
				// A table without a fixed column count returns every column unfiltered; only with
				// a column count set are columns checked for read access one by one.
				if ((field.getCols() == null) || (field.getCols() == 0)) {
					result = columns;	// This table has no fixed Column limit, so just return them all
				} else {
					List<TrackerLayoutLabelDto> visibleColumns = new ArrayList<TrackerLayoutLabelDto>(columns.size());

					for (TrackerLayoutLabelDto column : columns) {
						if (hasAccess(user, item, layout, column, 1)) {
							visibleColumns.add(column);
						}
					}

					result = visibleColumns;
				}
			}
		}

		return result;
	}

	/**
	 * Decodes the raw STRING value into the proper target Object
	 */
	public Object decodeString(TrackerLayoutLabelDto field, String strVal) throws ParseException {
		return this.decodeString(field, strVal, false);
	}

	public Object decodeString(TrackerLayoutLabelDto field, String strVal, boolean skipTimeZoneSetting) throws ParseException {
		Object decoded = null;

		if ((field != null) && (strVal != null)) {
			switch (field.getInputType()) {
				case 5: {
					List<? extends NamedDto> principals = this.decodePrincipals(this.getUser(), strVal);
					if (Boolean.TRUE.equals(field.getMultipleSelection())) {
						decoded = principals;
					} else if ((principals != null) && (principals.size() > 0)) {
						decoded = principals.get(0);
					}
					break;
				}

				case 6:
				case 7: {
					List<? extends NamedDto> choices = this.decodeChoiceValues(field, strVal);

					// The attachments field always decodes to a list, even when it is not multiple
					// selection.
					if (Boolean.TRUE.equals(field.getMultipleSelection()) || ATTACHMENTS_LABEL_ID.equals(field.getId())) {
						decoded = choices;
					} else if ((choices != null) && (choices.size() > 0)) {
						decoded = choices.get(0);
					}

					break;
				}

				case 8:
				case 9:
					if (Boolean.TRUE.equals(field.getMultipleSelection())) {
						// Transform list
						List<String> valueList = new ArrayList<String>();

						// Parse the string
						StringTokenizer parser = new StringTokenizer(strVal, ",");

						// Empty or blank entries are dropped, e.g. "a, ,b," becomes [a, b]; a
						// string with no non-blank entry decodes to null rather than an empty
						// list.
						while (parser.hasMoreTokens()) {
							String token = StringUtils.trimToNull(parser.nextToken());
							if (token != null) {
								valueList.add(token);
							}
						}

						if (valueList.size() > 0) {
							decoded = valueList;
						} else {
							decoded = null;
						}
					} else {
						decoded = strVal;
					}
					break;

				default:	// Everything else
					decoded = TrackerLayoutLabelDto.decodeString(this.getUser(), strVal, field.getInputType(), skipTimeZoneSetting);
					break;
			}
		}

		return decoded;
	}

	/**
	 * Encodes the Object value into a String for the specified field
	 */
	public static String encodeString(TrackerLayoutLabelDto field, Object value) {
		String encoded = null;

		if ((field != null) && (value != null)) {
			switch (field.getInputType()) {
				case 5:
				case 6:
				case 7: {
					// A String is passed through unchanged; any other value type leaves the result
					// null.
					if (value instanceof Collection) {
						encoded = ReferenceHandlerSupport.getReferenceIds((Collection<?>) value);
					} else if (value instanceof IdentifiableDto) {
						encoded = ReferenceHandlerSupport.getReferenceId((IdentifiableDto) value);
					} else if (value instanceof String) {
						encoded = (String) value;
					}
					break;
				}

				case 8:
				case 9:
					if (value instanceof Collection) {
						// Encode Collection into a comma-separated String
						encoded = StringUtils.join((Collection<?>) value, ',');
					} else {
						encoded = value.toString();
					}
					break;

				default:	// Everything else
					encoded = TrackerLayoutLabelDto.encodeString(value);
					break;
			}
		}

		return encoded;
	}

	/**
	 * Encapsulates the Table rows and columns
	 */
	public static class Table implements Comparable {
		private TrackerLayoutLabelDto field;
		private List<TrackerLayoutLabelDto> columns;
		private Object[][] rows;
		private boolean joined;

		public Table(TrackerLayoutLabelDto field, List<TrackerLayoutLabelDto> columns, boolean joined, Object[][] rows) {
			this.field = field;
			this.columns = columns;
			this.joined = joined;
			this.rows = rows;
		}

		public TrackerLayoutLabelDto getField() {
			return field;
		}

		public List<TrackerLayoutLabelDto> getColumns() {
			return columns;
		}

		public Object[][] getRows() {
			return rows;
		}

		public boolean isJoined() {
			return joined;
		}

		/**
		 * Returns the Column Idx for the given Name
		 * @return the Column Idx or -1 if not found
		 */
		public int getColumnIdx(final String columnName) {
			if (columnName == null) return -1;

			return getColumnIdx(new Predicate() {
				public boolean evaluate(Object object) {
					return columnName.equals(((TrackerLayoutLabelDto) object).getName());
				}});
		}

		/**
		 * Returns the Column Idx for the given ID
		 * @return the Column Idx or -1 if not found
		 */
		public int getColumnIdx(final Integer columnId) {
			if (columnId == null) return -1;

			return getColumnIdx(new Predicate() {
				public boolean evaluate(Object object) {
					return columnId.equals(((TrackerLayoutLabelDto) object).getId());
				}});
		}

		/**
		 * Returns the Column Idx for the given Predicate
		 * @return the Column Idx or -1 if not found
		 */
		public int getColumnIdx(Predicate finder) {
			if ((finder == null) || (columns == null) || (columns.size() <= 0)) return -1;

			int colIdx = 0;
			for (TrackerLayoutLabelDto column : columns) {
				if (finder.evaluate(column)) return colIdx;
				colIdx++;
			}

			return -1;
		}

		@SuppressWarnings("unchecked")
		public <T> T getValue(int rowIdx, String columnName) {
			int colIdx = getColumnIdx(columnName);

			return getValue(rowIdx, colIdx);
		}

		@SuppressWarnings("unchecked")
		public <T> T getValue(int rowIdx, int colIdx) {
			T value = null;

			// colIdx is checked only against negatives, so an index beyond the row length throws;
			// a missing column name gives -1 and thus null.
			if ((rows != null) && (rowIdx >= 0) && (rowIdx < rows.length) && (colIdx >= 0)) {
				value = (T) rows[rowIdx][colIdx];
			}

			return value;
		}

		/**
		 * Uses {@link DtoComparator.CaseSensitive} to compare columns and rows
		 * @see java.lang.Comparable#compareTo(java.lang.Object)
		 */
		public int compareTo(Object object) {
			// A non-Table argument compares as less than this table.
			int result = -1;

			if (object == this) return 0;
			if (object instanceof Table) {
				Table other = (Table) object;
				Object val,ovl;
				Object[] row, orw;
				Object[][] rows = this.rows;
				Object[][] orws = other.getRows();

				// check basic attributes
				if (((result = IdentifiableDto.compare(this.getField(), other.getField())) == 0) &&

					((result = ((this.columns != null) ? this.columns.size()     : 0) -
							   ((other.getColumns() != null) ? other.getColumns().size() : 0)) == 0) &&

					((result = ((rows != null) ? rows.length       : 0) -
							   ((orws != null) ? orws.length : 0)) == 0) &&

					// Check individual values
					(rows != null) && (rows.length > 0)) {
					for (int i = 0; (i < rows.length) && (result == 0); i++) {
						row = rows[i];
						orw = orws[i];

						if (((result = ((row != null) ? row.length       : 0) -
						         	   ((orw != null) ? orw.length : 0)) == 0) &&

							(row != null) && (row.length > 0)) {
							for (int j = 0; (j < row.length) && (result == 0); j++) {
								val = row[j];
								ovl = orw[j];
								result = DtoComparator.CaseSensitive.compare(val, ovl);	// Finally compare values
							}
						}
					}
				}
			}

			return result;
		}
	}

	/**
	 * Creates a new table from the given object fields
	 * @return the created table
	 */
	public Table getTable(UserDto user, TrackerItemDto item, TrackerLayoutDto layout, TrackerLayoutLabelDto field, boolean onlyVisible) {
		Table result = null;

		if ((item != null) && (field != null) && field.isTable()) {
			boolean joined = false;
			Object[][] rows = null;
			List<?> values;
			List<TrackerLayoutLabelDto> columns = (user != null) && onlyVisible ? getTableColumns(user, item, layout, field) : field.getTableColumns();

			if ((columns != null) && (columns.size() > 0)) {
				int 	rowCount   = 0,
					tableIndex = field.getTableIndex();
				String projection = "table[" + tableIndex + "].{";
				Map<Integer, List<?>> columnValues = null;

				// Compute number of Rows needed in table
				for (TrackerLayoutLabelDto column : field.getTableColumns()) {
					if (column.getCompiledFormula() != null) {
						try {
							values = (List<?>) column.getValue(item);

							// First create a temporary store for the values
							if (columnValues == null) {
								columnValues = new HashMap<Integer, List<?>>(columns.size());
							}
							columnValues.put(column.getId(), values);

							// If this column is using a formula, we need to check whether the formula is a mere projection of the table column
							if ((StringUtils.startsWith(column.getFormula(), projection) && (StringUtils.endsWith(column.getFormula(), "}")))) {
								continue;	// If formula is equivalent of a mere projection, then the row count is not affected.
							}

							// Whatever the formula is, we won't use any table values directly, so compute the number of rows now.
							rowCount = Math.max(rowCount, (values != null) ? values.size() : 0);
							joined = true;
						} catch (StackOverflowError ex) {
							if (logger.isDebugEnabled()) logger.debug("Ignored:" + ex);
						} catch (ClassCastException ex) {
							if (logger.isDebugEnabled()) logger.debug("Ignored:" + ex);
						}
					}
				}

				// Only when no non-projection formula was evaluated is the stored row count of the
				// item's table used.
				if (!joined) {
					// Simply load the number of table rows
					rowCount = item.getTableRowCount(tableIndex);
				}

				if (rowCount > 0) {
					rows = new Object[rowCount][];
					for (int i = 0; i < rowCount; i++) {
						rows[i] = new Object[columns.size()];
					}

					int colPos = 0;
					for (TrackerLayoutLabelDto column : columns) {
						// When onlyVisible is set the columns were already filtered by access, so
						// no second check is made; a skipped column still advances colPos, leaving
						// its cells null.
						if (onlyVisible || (user == null) || this.hasAccess(user, item, layout, column, 1)) {
							int colIdx = column.getTableColumnIndex();

							for (int rowIdx = 0; rowIdx < rowCount; rowIdx++) {
								Object value = null;
								String strVal = null;

								if ((columnValues != null) && columnValues.containsKey(column.getId())) {
									values = columnValues.get(column.getId());
									if ((values != null) && (values.size() > rowIdx)) {
										value = values.get(rowIdx);
										// A formula value that is a String is decoded like a
										// stored cell below, so it may still become a reference or
										// a typed value.
										if (value instanceof String) {
											strVal = (String) value;
											value = null;
										}
									}
								} else {
									strVal = item.getTableCell(tableIndex, rowIdx, colIdx);
								}

								if ((value == null) && (strVal != null)) {
								    //it's a potential reference cell
								    try {
								        List<TrackerItemReferenceWrapperDto> referenceValue = item.getTableReferenceCell(tableIndex, rowIdx, colIdx);
								        if (referenceValue != null) {
								        	value = referenceValue;

								        } else {
								            //this is simple string value
											value = this.decodeString(column, strVal, true);
								        }
								    } catch (Throwable ex) {
										logger.info("Could not decode " + field + "[" + rowIdx + "]." + column +  "=" + strVal + " : " + ex.toString(), ex);
									}
								}

								rows[rowIdx][colPos] = value;
							}
						}
						colPos++;
					}
				}
			}

			result = new Table(field, columns, joined, rows);
		}

		return result;
	}

	/**
	 * Updates the item table with the given table
	 */
	public void setTable(UserDto user, TrackerItemDto item, Table table) {
		this.setTable(user, item, null, table);
	}

	public void setTable(UserDto user, TrackerItemDto item, TrackerLayoutDto layout, Table table) {
		TrackerLayoutLabelDto field = null;

		if (layout == null) {
			layout = getItemLayout(item);
		}

		if (item != null && layout != null && table != null && (field = table.getField()) != null && field.isTable()) {

			if (user == null || (this.hasAccess(user, item, layout, field, 2))) {
				List<TrackerLayoutLabelDto> columns 	 = table.getColumns();
				Object[][] 		   rows 	 = table.getRows();
				int 				   tblIdx = field.getTableIndex();

				// The stored table is cleared before writing, so columns the user may not write
				// and rows missing from the given table end up empty rather than keeping old
				// values.
				item.setTable(tblIdx, null);

				if ((columns != null) && (columns.size() > 0) && (rows != null) && (rows.length > 0)) {
					int colPos = 0;
					for (TrackerLayoutLabelDto column : columns) {
						if (user == null || this.hasAccess(user, item, layout, column, 2)) {
							int colIdx = column.getTableColumnIndex();

							for (int rowIdx = 0; rowIdx < rows.length; rowIdx++) {
								Object[] row = rows[rowIdx];
								// colPos is the position in the given rows, while colIdx is the
								// column's storage index in the item; the two differ when columns
								// are reordered or filtered.
								if ((row != null) && (row.length > colPos)) {
									//it might potentially be a reference cell, which is stored separately as well
									item.setTableCell(tblIdx, rowIdx, colIdx, encodeString(column, row[colPos]));
									if (row[colPos] instanceof List) {
										ArrayList list = (ArrayList)row[colPos];

										// A list is stored as a reference cell only when its first
										// element is a reference wrapper; other lists are kept
										// only as the encoded string.
										if (list != null && !list.isEmpty() && list.get(0) instanceof TrackerItemReferenceWrapperDto) {
											item.setTableReferenceCell(tblIdx, rowIdx, colIdx, list);
										}

									} else if (row[colPos] instanceof TrackerItemReferenceWrapperDto) {
										item.setTableReferenceCell(tblIdx, rowIdx, colIdx, (TrackerItemReferenceWrapperDto)row[colPos]);
									}
								}
							}
						}
						colPos++;
					}
				}
			}
		}
	}

	/**
	 * Find the {@link TrackerLayoutLabelDto} matching the given ID or Name
	 * @param user the current user whose rights are checked
	 * @param layout the layout to search in
	 * @param id the TrackerItemField ID
	 * @param name the TrackerItemField Name
	 * @return the matching field
	 */
	public TrackerLayoutLabelDto getItemField(UserDto user, TrackerItemDto item, TrackerLayoutDto layout, Integer id, String name) {
		if ((layout != null) && ((id != null) || (name != null))) {
			TrackerLayoutLabelDto field = layout.getField(id);

			// The name is used only when no field matches the ID.
			if ((field == null) && (name != null)) {
				field = layout.getFieldByName(name);
			}

			// A field the user cannot read is reported as not found.
			if ((field != null) && ((user == null) || this.hasAccess(user, item, layout, field, 1))) {
				return field;
			}
		}
		return null;
	}

	public TrackerLayoutLabelDto getItemField(UserDto user, TrackerItemDto item, Integer id, String name) {
		return this.getItemField(user, item, this.getItemLayout(item), id, name);
	}

	/**
	 * Returns the item field value
	 * @return the field value
	 */
	@SuppressWarnings("unchecked")
	public <T> T getItemFieldValue(UserDto user, TrackerItemDto item, TrackerLayoutDto layout, TrackerLayoutLabelDto field) {
		T result = null;

		if ((item != null) && (layout != null) && (field != null) && (field.getId() != null)) {
			// Extract value...
			if (field.isTable()) {
				result = (T) getTable(user, item, layout, field, false);
			} else if (field.getCompiledFormula() != null) {
				result = (T) field.getValue(item);
			} else {
				Object value = TrackerLayoutLabelDto.getValue(item, field.getId().intValue());

				// Values of a table column field arrive as a list of strings, one per row; each is
				// decoded and a string that fails to decode is kept as is.
				if (field.isTableColumn() && (value instanceof List)) {	// Make sure value is List
					List<String> strings = (List<String>) value;
					List<Object> values = Collections.emptyList();	// Set default result value

					if (strings.size() > 0) {
						values = new ArrayList<Object>(strings.size());

						for (String string : strings ) {
							try {
								value = this.decodeString(field, string);
							} catch (Exception ex) {
								logger.error("Could not decode field " + field + " value string '" + string + "'", ex);
								value = string;	// On error, simply add the String..
							}
							values.add(value);	// Add value string
						}
					}

					result = (T) values;
				} else {
					if (value instanceof String) {	// String values are decoded
						try {
							result = (T) this.decodeString(field, (String) value);
						} catch (Exception ex) {
							// A stored string that fails to decode is logged and the result stays
							// null.
							logger.error("Could not decode field " + field + " value string '" + value + "'", ex);
						}
					} else {
						result = (T) value;
					}
				}
			}
		}

		return result;
	}

}
