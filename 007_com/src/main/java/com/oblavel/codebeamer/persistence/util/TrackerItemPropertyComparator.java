/*
 * Computes field-by-field differences between two versions of a tracker item and renders the
 * differing values as text for history entries. compare walks the given fields and skips those
 * that doCompare rejects. For a table field it records a row-count change and then compares every
 * cell, column by column. Other fields are read through the field's getValue and compared with
 * DtoComparator.CaseSensitive. toString picks a text form by field id and value type, and it
 * recurses through collectionToString for collections; all members are static and share no state.
 */
package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.LinkedLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class TrackerItemPropertyComparator {

	// Fields excluded from comparison
	public static boolean doCompare(TrackerLayoutLabelDto field) {
		// A missing field or field id is never compared, so compare skips it without touching its
		// value.
		if (field == null || field.getId() == null) {
			return false;
		}
		switch (field.getId()) {
			case 0: // id
			case 4: // submittedAt
			case 6: // submitter
			case 12: // spentEstimatedHours
			case 29: // assignedAt
			case 72: // project
			case 73: // tracker.keyName
			case 74: // modifiedAt
			case 75: // modifier
			case 78: // referers
			case 79: // children
			case 81: // closedAt
			case 87: // version
				return false;
			default:
				// Any id not listed above is compared unless TrackerLayoutLabelDto.pseudoFields
				// contains it.
				return !TrackerLayoutLabelDto.pseudoFields.contains(field.getId());
		}
	}

	// field to compare as ID of target item
	public static boolean isToStringOnlyId(TrackerLayoutLabelDto field) {
		if (field == null || field.getId() == null) {
			return false;
		}
		// Only these two ids reduce a UserDto value to its numeric id in toString; every other
		// field falls through to the general ReferableDto or IdentifiableDto branches.
		switch (field.getId()) {
			case 6: // submitter
			case 75: // modifier
				return true;
			default:
				return false;
		}
	}

	// field to be converted to string representation
	public static String toString(TrackerLayoutLabelDto field, Object value) {
		// A null value stays null, and compare's trimToNull passes that through as "not set".
		String string = null; // default not-set
		if (value != null) {
			// The value of id 84 goes through getDescriptionFormat, so "h" becomes "Html" and
			// anything unrecognised becomes "Plain".
			if (field != null && field.getId() != null && field.getId().intValue() == 84) {
				string = getDescriptionFormat(value.toString());
			} else if (field != null && field.getId() != null && TrackerLayoutLabelDto
					.getChoiceFieldIndex(field.getId().intValue()) == TrackerItemFieldHandler.ISSUE_ORDER_CHOICE_FIELD_INDEX.intValue()
					&& value instanceof ArtifactDto) {
				string = ((ArtifactDto) value).getInterwikiLinkVersioned(((ArtifactDto) value).getVersion());
			} else if (value instanceof UserDto && isToStringOnlyId(field)) {
				Integer id = ((UserDto) value).getId();
				// A user without an id yields an empty string rather than null.
				string = id != null ? id.toString() : "";
			} else if (value instanceof TrackerItemReferenceWrapperDto) {
				TrackerItemReferenceWrapperDto wrapper = ((TrackerItemReferenceWrapperDto) value);
				string = wrapper.getInterwikiLink();
				// With an association id, every "]" in the link gets a suffix inserted before it.
				// For revision 3, association id 7 and association artifact version 2, the suffix
				// is "/3#7/2"; without a revision it is just "#7/2".
				if (wrapper.getReferenceDataDto().getAssocId() != null) {
					//repair interwiki link of reference data
					Integer tiVersionForReference
							= wrapper.getReferenceDataDto().getRevision();
					string = string.replace("]", ((tiVersionForReference != null) ? "/" + tiVersionForReference
							.toString() : "") + "#" + wrapper.getReferenceDataDto().getAssocId() + "/" +
							wrapper.getReferenceDataDto().getAssociationArtifact().getVersion() + "]");
				}
			} else if (value instanceof ReferableDto) { // Interwiki link uniquely identifies object
				string = ((ReferableDto) value).getInterwikiLink();
			} else if (value instanceof IdentifiableDto) { // ID uniquely identifies object
				Integer id = ((IdentifiableDto) value).getId();
				string = id != null ? id.toString() : "";
			} else if (value instanceof EnumSet || (value instanceof Set && field != null && field.getId() != null
					&& field.getId().intValue() == 85)) {
				// enum sets and flags are stored in encoded form
				string = EnumSetHandler.encode((Set) value, false);
			} else if (value instanceof Collection) {
				// Collections other than the encoded sets above are joined element by element with
				// the same field.
				string = collectionToString(field, (Collection<?>) value);
			} else if (value instanceof Date) {
				// Dates use the GMT formatter, so equal instants give equal text regardless of the
				// local zone.
				string = TrackerLayoutLabelDto.getGMTDateTimeFormat().format((Date) value);
			} else {
				string = value.toString(); // all above failed
			}
		}
		return string;
	}

	/**
	 * Delegates with unwrap false, so reference columns in tables are also compared as lists of
	 * reference wrappers.
	 */
	public static List<TrackerItemHistoryEntryDto> compare(Collection<TrackerLayoutLabelDto> fields,
			TrackerItemDto newItem, TrackerItemDto oldItem) {
		return compare(fields, newItem, oldItem, false);
	}

	public static List<TrackerItemHistoryEntryDto> compare(Collection<TrackerLayoutLabelDto> fields,
			TrackerItemDto newItem, TrackerItemDto oldItem, boolean unwrap) {
		List<TrackerItemHistoryEntryDto> diffs = new ArrayList<TrackerItemHistoryEntryDto>();
		// Returns an empty list when there are no fields, no new item, or both arguments are the
		// same instance; a null oldItem is allowed and means every value is compared against
		// nothing.
		if (fields != null && fields.size() > 0 && newItem != null && newItem != oldItem) {
			for (TrackerLayoutLabelDto field : fields) {
				if (doCompare(field)) {
					if (field.isTable()) {
						int tblIdx = field.getTableIndex();
						// A missing old item counts as having zero rows, so every new row shows up
						// as added.
						int oldRows = oldItem != null ? oldItem.getTableRowCount(tblIdx) : 0;
						int newRows = newItem.getTableRowCount(tblIdx);
						if (oldRows != newRows) {
							// The entry belongs to the old item with version old+1 (old version 4
							// gives 5), or to the new item at its own version when there is no old
							// item.
							TrackerItemHistoryEntryDto diff = new TrackerItemHistoryEntryDto(oldItem != null ?
									oldItem : newItem, oldItem != null ? Integer.valueOf(oldItem.getVersion() + 1) : newItem
									.getVersion(), field, String.valueOf(oldRows), String.valueOf(newRows));
							diffs.add(diff);
						}
						// Rows are walked up to the larger count so added and removed rows are
						// compared cell by cell; for 2 old and 3 new rows, rows 0 to 2 are
						// checked.
						int rowCount = Math.max(oldRows, newRows);
						if (rowCount > 0) {
							List<TrackerLayoutLabelDto> columns = field.getTableColumns();
							if (columns != null && columns.size() > 0) {
								for (TrackerLayoutLabelDto column : columns) {
									int colIdx = column.getTableColumnIndex();
									for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
										String newCell = newItem.getTableCell(tblIdx, rowIndex, colIdx);
										String oldCell = oldItem != null ? oldItem.getTableCell(tblIdx, rowIndex,
												colIdx) : null;
										boolean referenceFieldCompare = true;
										// Unless unwrap is set, reference columns also compare
										// their lists of reference wrappers, and a cell counts as
										// changed if either the reference lists or the cell
										// strings differ.
										if (TrackerItemFieldHandler.fieldIsReference(column) && !unwrap) {
											List<TrackerItemReferenceWrapperDto> newCellReferences =
													newItem.getTableReferenceCell(tblIdx, rowIndex, colIdx);
											List<TrackerItemReferenceWrapperDto> olCellReferences =
													oldItem != null ? oldItem.getTableReferenceCell(tblIdx, rowIndex,
															colIdx) : null;
											int sortedListCompareFlag = DtoComparator.CaseSensitive
													.compare(newCellReferences, olCellReferences, true);
											referenceFieldCompare = (sortedListCompareFlag == 0);
										}
										if (!referenceFieldCompare || DtoComparator.CaseSensitive
												.compare(newCell, oldCell, true) != 0) {
											// A per-cell label is built from the table cell id and
											// titled with the table's label; its offset is the
											// 1-based row, so row index 0 gets offset 1.
											TrackerLayoutLabelDto cell = new TrackerLayoutLabelDto(TrackerLayoutLabelDto
													.getTableCellId(tblIdx, rowIndex, colIdx));
											cell.setTitle(field.getLabel());
											cell.setOffset(rowIndex + 1);
											TrackerItemHistoryEntryDto diff = new TrackerItemHistoryEntryDto(oldItem != null ?
													oldItem : newItem,
													oldItem != null ? Integer.valueOf(oldItem.getVersion() + 1)
															: newItem.getVersion(),
													new LinkedLayoutLabelDto(cell, column),
													StringUtils.trimToNull(oldCell),
													StringUtils.trimToNull(newCell));
											diffs.add(diff);
										}
									}
								}
							}
						}
					} else {
						// getValue is called with oldItem even when it is null, so the field must
						// tolerate a null item.
						Object newValue = field.getValue(newItem);
						Object oldValue = field.getValue(oldItem);
						// With unwrap, wrapped references are replaced by what unwrap returns
						// before comparing, and the history text is rendered from those unwrapped
						// values.
						if (unwrap) {
							newValue = unwrappedTrackerItemReferences(newValue);
							oldValue = unwrappedTrackerItemReferences(oldValue);
						}
						if (DtoComparator.CaseSensitive.compare(newValue, oldValue, true) != 0) {
							TrackerItemHistoryEntryDto diff = new TrackerItemHistoryEntryDto(oldItem != null ?
									oldItem : newItem, oldItem != null ? Integer.valueOf(oldItem.getVersion() + 1) : newItem
									.getVersion(), field, StringUtils.trimToNull(toString(field, oldValue)),
									StringUtils.trimToNull(toString(field, newValue)));
							diffs.add(diff);
						}
					}
				}
			}
		}
		return diffs;
	}

	/**
	 * A collection is passed to unwrapCollection if at least one element is a reference wrapper,
	 * otherwise it is returned as is; any other value goes through unwrap.
	 */
	public static Object unwrappedTrackerItemReferences(Object value) {
		if (value instanceof Collection) {
			Collection<?> items = (Collection<?>) value;
			for (Object item : items) {
				if (item instanceof TrackerItemReferenceWrapperDto) {
					return TrackerItemReferenceWrapperDto.unwrapCollection(items);
				}
			}
			return value;
		}
		return TrackerItemReferenceWrapperDto.unwrap(value);
	}

	/**
	 * Matching ignores case; null and any other code give "Plain".
	 */
	public static String getDescriptionFormat(String format) {
		if (format != null) {
			if (format.equalsIgnoreCase("H")) {
				return "Html";
			} else if (format.equalsIgnoreCase("W")) {
				return "Wiki";
			}
		}
		return "Plain";
	}

	/**
	 * Renders each element with the same field and joins the non-empty results with ';', so
	 * elements rendering "a", "" and "b" give "a;b". A null or empty collection gives "".
	 */
	private static String collectionToString(TrackerLayoutLabelDto field, Collection<?> collection) {
		if (collection != null && collection.size() > 0) {
			// Initial capacity assumes about 16 characters per element.
			StringBuilder buf = new StringBuilder(collection.size() * 16);
			for (Object elem : collection) {
				String value = toString(field, elem);
				if (value != null && value.length() != 0) {
					if (buf.length() != 0) {
						buf.append(';');
					}
					buf.append(value);
				}
			}
			return buf.toString();
		}
		return "";
	}

}
