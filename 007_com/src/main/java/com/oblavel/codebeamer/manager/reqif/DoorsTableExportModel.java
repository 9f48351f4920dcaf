/*
 * Defines extra table fields for export: the item's table role, four cell borders, horizontal cell
 * alignment and cell width. Each is a wrapped layout label with a fixed set of read-only choice
 * options, and its value is read from the item through DoorsTableManager or a custom field. The
 * four border fields share TABLE_BORDER as their base type, so they resolve to one shared field
 * and one option set. addDoorsTableMetaData attaches all of them to the exported item fields. The
 * static constants must stay in declaration order, because each option reads its field's getId()
 * while the class is being initialized.
 */
package com.oblavel.codebeamer.manager.reqif;

import com.oblavel.codebeamer.persistence.dto.LinkedLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerConfigurationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;

/**
 * Exports tracker items to ReqIF and embeds Table type of IBM Rational Doors.
 */
public class DoorsTableExportModel extends SpecTypeExportModel {

	/** Base item type attribute of table items and cells. */
	public static final TrackerLayoutLabelDto TABLE_ITEM_TYPE = new ReadOnlyLayoutLabelDto(
			new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getChoiceFieldId(8888), "TableType", 6)) {
		@Override
		public String getProperty()		{ return "tableType"; }

		@Override
		public TrackerChoiceOptionDto getValue(final TrackerItemDto item) {
			final int type = DoorsTableManager.getDoorsType(item);
			// Types below 3 give null, so items outside a table carry no table-type value; a type
			// with no matching key in TABLE_ITEM_TYPES also yields null.
			return type >= 3 ? TABLE_ITEM_TYPES.get(type) : null;
		}

		// "1" is the number given to TABLE_ITEM_NONE, so an item with no value defaults to not
		// being part of a table.
		@Override
		public String	getDefaultValue()	{ return String.valueOf(1); }

		@Override
		public Object	getAttribute(final String name)	{
			// The "options" attribute is answered from the fixed option map rather than from the
			// wrapped label, so export sees the same four options in every tracker.
			return "options".equals(name) ? TABLE_ITEM_TYPES : super.getAttribute(name);
		}
	};

	/** Not a table related element. */
	public static final TrackerChoiceOptionDto TABLE_ITEM_NONE = new ReadOnlyChoiceOptionDto(
		new TrackerChoiceOptionDto(null, TABLE_ITEM_TYPE.getId(), Integer.valueOf(1), "TableNone"));
	/** Base element of a table. */
	public static final TrackerChoiceOptionDto TABLE_ITEM_BASE = new ReadOnlyChoiceOptionDto(
		new TrackerChoiceOptionDto(null, TABLE_ITEM_TYPE.getId(), Integer.valueOf(3), "TableBase"));
	/** Row in a table. */
	public static final TrackerChoiceOptionDto TABLE_ITEM_ROW = new ReadOnlyChoiceOptionDto(
			new TrackerChoiceOptionDto(null, TABLE_ITEM_TYPE.getId(), Integer.valueOf(4), "TableRow"));
	/** Table cell item. */
	public static final TrackerChoiceOptionDto TABLE_ITEM_CELL = new ReadOnlyChoiceOptionDto(
			new TrackerChoiceOptionDto(null, TABLE_ITEM_TYPE.getId(), Integer.valueOf(5), "TableCell"));

	/** The list of table type options. */
	public static final Map<Integer, TrackerChoiceOptionDto> TABLE_ITEM_TYPES = Collections.unmodifiableMap(PersistenceUtils.createLookupMap(
		Arrays.asList(TABLE_ITEM_NONE, TABLE_ITEM_BASE, TABLE_ITEM_ROW, TABLE_ITEM_CELL), true));

	public static final TrackerLayoutLabelDto TABLE_BORDER = new ReadOnlyLayoutLabelDto(
			new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getChoiceFieldId(8880), "TableEdgeType", 6)) {
		@Override
		public String	getProperty()		{ return "tableEdgeType"; }

		// TABLE_BORDER only serves as the shared base type and carries the options; actual values
		// come from the four linked border fields.
		@Override
		public TrackerChoiceOptionDto getValue(final TrackerItemDto item) { return null; }

		@Override
		public Object	getAttribute(final String name)	{
			return "options".equals(name) ? TABLE_BORDER_OPTIONS : super.getAttribute(name);
		}

	};

	// border style options
	public static final TrackerChoiceOptionDto TABLE_BORDER_NONE = new ReadOnlyChoiceOptionDto(
		new TrackerChoiceOptionDto(null, TABLE_BORDER.getId(), Integer.valueOf(1), "TableBorderNone"));
	/**
	 * getTableBorder looks up this map at the position in DoorsTableManager.BORDER_STYLES plus
	 * one, so the numbers 1 to 3 must follow the order of that array.
	 */
	public static final TrackerChoiceOptionDto TABLE_BORDER_SOLID = new ReadOnlyChoiceOptionDto(
		new TrackerChoiceOptionDto(null, TABLE_BORDER.getId(), Integer.valueOf(2), "TableBorderFull"));
	public static final TrackerChoiceOptionDto TABLE_BORDER_DOTTED = new ReadOnlyChoiceOptionDto(
		new TrackerChoiceOptionDto(null, TABLE_BORDER.getId(), Integer.valueOf(3), "TableBorderDotted"));

	/** Lookup table for the border options. */
	public static final Map<Integer, TrackerChoiceOptionDto> TABLE_BORDER_OPTIONS = Collections.unmodifiableMap(PersistenceUtils.createLookupMap(
		Arrays.asList(TABLE_BORDER_NONE, TABLE_BORDER_SOLID, TABLE_BORDER_DOTTED), true));

	/** Top border of table cells. */
	public static final TrackerLayoutLabelDto TABLE_TOP_BORDER = new LinkedLayoutLabelDto(
			new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getChoiceFieldId(8881), "TableTopBorder", 6),
			TABLE_BORDER) {
		@Override
		public TrackerChoiceOptionDto getValue(final TrackerItemDto item) {
			// Border index 0 is the top edge; the indexes run top 0, right 1, bottom 2, left 3,
			// which is not the order the fields are declared in.
			return getTableBorder(item, 0);
		}

		@Override
		public void setValue(final TrackerItemDto item, final Object value) {
			// Writes go to the same border index as reads, so a value read from an item and
			// written back lands on the same edge.
			setTableBorder(item, 0, value);
		}
	};

	public static final TrackerLayoutLabelDto TABLE_BOTTOM_BORDER = new LinkedLayoutLabelDto(
			new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getChoiceFieldId(8882), "TableBottomBorder", 6),
			TABLE_BORDER) {
		@Override
		public TrackerChoiceOptionDto getValue(final TrackerItemDto item) {
			return getTableBorder(item, 2);
		}

		@Override
		public void setValue(final TrackerItemDto item, final Object value) {
			setTableBorder(item, 2, value);
		}
	};

	public static final TrackerLayoutLabelDto TABLE_LEFT_BORDER = new LinkedLayoutLabelDto(
			new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getChoiceFieldId(8883), "TableLeftBorder", 6),
			TABLE_BORDER) {
		@Override
		public TrackerChoiceOptionDto getValue(final TrackerItemDto item) {
			return getTableBorder(item, 3);
		}

		@Override
		public void setValue(final TrackerItemDto item, final Object value) {
			setTableBorder(item, 3, value);
		}
	};

	public static final TrackerLayoutLabelDto TABLE_RIGHT_BORDER = new LinkedLayoutLabelDto(
			new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getChoiceFieldId(8884), "TableRightBorder", 6),
			TABLE_BORDER) {
		@Override
		public TrackerChoiceOptionDto getValue(final TrackerItemDto item) {
			// The right border uses index 1 even though it is declared last.
			return getTableBorder(item, 1);
		}

		@Override
		public void setValue(final TrackerItemDto item, final Object value) {
			setTableBorder(item, 1, value);
		}
	};

	/** Lookup table for the border fields. */
	public static final Map<Integer, TrackerLayoutLabelDto> TABLE_BORDER_FIELDS = Collections.unmodifiableMap(PersistenceUtils.createLookupMap(
		Arrays.asList(TABLE_TOP_BORDER, TABLE_BOTTOM_BORDER, TABLE_LEFT_BORDER, TABLE_RIGHT_BORDER), true));

	/** Horizontal alignment of the cells. */
	public static final TrackerLayoutLabelDto TABLE_CELL_ALIGN = new ReadOnlyLayoutLabelDto(
			new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getChoiceFieldId(8889), "TableCellAlign", 6)) {
		@Override
		public String	getProperty()		{ return "tableCellAlign"; }

		@Override
		public TrackerChoiceOptionDto getValue(final TrackerItemDto item) {
			// Alignment is stored as text in a custom field, not as an option ID.
			final String align = item != null ? item.getCustomField(3008) : null;
			// Matching ignores case; for example "Center" becomes "center", found at index 2,
			// which maps to option 3, CELL_ALIGN_CENTER. Text not in the array gives -1 and then
			// null.
			final int id = align != null ? ArrayUtils.indexOf(alignments, align.toLowerCase()) : -1;
			return id >= 0 ? CELL_ALIGN_OPTIONS.get(id + 1) : null;
		}

		@Override
		public Object	getAttribute(final String name)	{
			return "options".equals(name) ? CELL_ALIGN_OPTIONS : super.getAttribute(name);
		}

		// The position in this array plus one must equal the number of the matching CELL_ALIGN
		// option, so reordering either one breaks the mapping.
		final String alignments[] = { "left", "right", "center", "justify" };
	};

	// horizontal alignment options
	public static final TrackerChoiceOptionDto CELL_ALIGN_LEFT = new ReadOnlyChoiceOptionDto(
		new TrackerChoiceOptionDto(null, TABLE_CELL_ALIGN.getId(), Integer.valueOf(1), "CellLeft"));
	public static final TrackerChoiceOptionDto CELL_ALIGN_RIGHT = new ReadOnlyChoiceOptionDto(
		new TrackerChoiceOptionDto(null, TABLE_CELL_ALIGN.getId(), Integer.valueOf(2), "CellRight"));
	public static final TrackerChoiceOptionDto CELL_ALIGN_CENTER = new ReadOnlyChoiceOptionDto(
		new TrackerChoiceOptionDto(null, TABLE_CELL_ALIGN.getId(), Integer.valueOf(3), "CellCenter"));
	public static final TrackerChoiceOptionDto CELL_ALIGN_JUSTIFY = new ReadOnlyChoiceOptionDto(
		new TrackerChoiceOptionDto(null, TABLE_CELL_ALIGN.getId(), Integer.valueOf(4), "CellFull"));

	/** Lookup table for the horizontal alignment options. */
	public static final Map<Integer, TrackerChoiceOptionDto> CELL_ALIGN_OPTIONS = Collections.unmodifiableMap(PersistenceUtils.createLookupMap(
		Arrays.asList(CELL_ALIGN_LEFT, CELL_ALIGN_RIGHT, CELL_ALIGN_CENTER, CELL_ALIGN_JUSTIFY), true));

	/** Optional width of the table cells. */
	public static final TrackerLayoutLabelDto TABLE_CELL_WIDTH = new ReadOnlyLayoutLabelDto(
			new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getCustomFieldId(3009), "TableCellWidth", 1)){
		@Override	public String	getProperty()	{ return "tableCellWidth"; }
		// The width bounds are exported as the minimum and maximum of the attribute's data type,
		// 16 to 4096.
		@Override	public String	getMinValue()	{ return "16"; }
		@Override	public String	getMaxValue()	{ return "4096"; }
	};

	/** Lookup table for table fields. */
	public static final Map<Integer, TrackerLayoutLabelDto> TABLE_FIELDS = Collections.unmodifiableMap(PersistenceUtils.createLookupMap(
		Arrays.asList(TABLE_ITEM_TYPE, TABLE_CELL_ALIGN, TABLE_CELL_WIDTH, TABLE_TOP_BORDER, TABLE_BOTTOM_BORDER, TABLE_LEFT_BORDER, TABLE_RIGHT_BORDER), true));

	/**
	 * Creates a ReqIF export model.
	 *
	 * @param extReqIFId the name of the data type repository
	 * @param options the origin import configuration
	 */
	public DoorsTableExportModel(String extReqIFId, final ProjectImportConfiguration options) {
		// All state is held by the parent; this class adds only static field definitions and the
		// border base-type mapping.
		super(extReqIFId, options);
	}

	/**
	 * Creates a ReqIF export model.
	 *
	 * @param specId the name of the data type repository
	 * @param destination the destination ReqIF tool
	 */
	public DoorsTableExportModel(final String specId, final String destination) {
		super(specId, destination);
	}

	@Override
	public TrackerLayoutLabelDto getBaseType(final TrackerLayoutLabelDto field) {
		// Each of the four border fields maps to TABLE_BORDER, so they resolve to the same base
		// field. A null or non-border field falls through to the inherited mapping.
		return field != null && TABLE_BORDER_FIELDS.containsKey(field.getId()) ? TABLE_BORDER
			: super.getBaseType(field);
	}

	/**
	 * Adds DOORS specific builtin tracker item fields in ReqIF export.
	 *
	 * @param model the origin tracker item model
	 * @param exportedFields the export model of the tracker items
	 * @return this export model
	 */
	public DoorsTableExportModel addDoorsTableMetaData(final TrackerConfigurationDto model, TrackerExportConfiguration exportedFields) {
		// A null or data-only configuration gets no table fields. Otherwise exportedFields must
		// not be null. Borders are added in the order top, right, bottom, left.
		if (model != null && !model.isDataOnly()) {
			// add the fields to the tracker
			exportedFields.getItems()
				.addField(null, TABLE_ITEM_TYPE, TABLE_ITEM_TYPES, this)
				.addField(null, TABLE_TOP_BORDER, TABLE_BORDER_OPTIONS, this)
				.addField(null, TABLE_RIGHT_BORDER, TABLE_BORDER_OPTIONS, this)
				.addField(null, TABLE_BOTTOM_BORDER, TABLE_BORDER_OPTIONS, this)
				.addField(null, TABLE_LEFT_BORDER, TABLE_BORDER_OPTIONS, this)
				.addField(null, TABLE_CELL_ALIGN, CELL_ALIGN_OPTIONS, this)
				.addField(null, TABLE_CELL_WIDTH, null, this);
		}

		// Returning this lets callers chain further setup on the same model.
		return this;
	}

	/**
	 * @return the border status of an item
	 */
	public static TrackerChoiceOptionDto getTableBorder(final TrackerItemDto item, final int border) {
		final String style = DoorsTableManager.getCellBorder(item, border);
		// The style is lowercased before the search, so BORDER_STYLES is matched
		// case-insensitively against lowercase entries.
		final int id = style != null ? ArrayUtils.indexOf(DoorsTableManager.BORDER_STYLES, style.toLowerCase()) : -1;
		// A style found at index i gives option i+1; for example index 0 gives TABLE_BORDER_NONE.
		// A null style, or one not in BORDER_STYLES, falls back to TABLE_BORDER_SOLID, never to
		// null.
		return id >= 0 ? TABLE_BORDER_OPTIONS.get(id + 1) : TABLE_BORDER_SOLID;
	}

	/**
	 * Sets the table border style.
	 */
	public static void setTableBorder(final TrackerItemDto item, final int border, final Object value) {
		// This is the inverse of getTableBorder: an option number is turned back into a style
		// string.
		final Integer id = PersistenceUtils.getId(value);
		// Only numbers from 1 to BORDER_STYLES.length are accepted. A null, zero, negative or too
		// large value is ignored without error and leaves the item unchanged.
		if (id != null && id.intValue() > 0 && id.intValue() <= DoorsTableManager.BORDER_STYLES.length) {
			// Option number 2, for example, writes BORDER_STYLES[1], the same entry getTableBorder
			// maps back to option 2.
			DoorsTableManager.setCellBorder(item, border, DoorsTableManager.BORDER_STYLES[id.intValue() - 1]);
		}
	}
}
