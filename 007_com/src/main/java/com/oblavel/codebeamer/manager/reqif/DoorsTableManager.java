/*
 * Maps tracker items that form a table onto wiki tables and back. The top four bits of an item's
 * flags hold a type (3 table, 4 row, 5 cell) and a deleted bit, and cell layout (alignment, width,
 * borders) is kept in custom fields. toWikiTable and toWiki render a table's non-deleted rows and
 * cells as wiki markup. updateTable does the reverse when trackerItemUpdated sees a table's
 * description change: it parses the markup, matches parsed cells to stored cell items by id, then
 * creates, updates, reorders or marks deleted the rows and cells, and rewrites the description
 * with the final cell ids. WidthCalculator fills in missing cell widths before that rewrite, and
 * getTable and loadTableCells assemble a table's rows and cells from an outline or from the DAO.
 */
package com.oblavel.codebeamer.manager.reqif;

import com.fasterxml.jackson.databind.JsonNode;
import com.oblavel.codebeamer.controller.RemoteSynchronizationController;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.TrackerItemListener;
import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ProjectConfiguration;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemRowHandler;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.TrackerConfigurationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationScheduleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProvider;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Criterion;
import com.oblavel.codebeamer.persistence.util.Directory;
import com.oblavel.codebeamer.persistence.util.DtoComparator;
import com.oblavel.codebeamer.persistence.util.OrdinalComparator;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentGroup;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyComparator;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.utils.MultiValue;
import com.oblavel.codebeamer.wiki.WikiTable;
import com.oblavel.codebeamer.wiki.hook.WikiHookUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionStatus;

/**
 * This class implements functionality regarding DOORS tables.
 */
@Component("doorsTableManager")
public class DoorsTableManager extends ReqIFJsonSupport implements TrackerItemListener {

	public static final Logger logger = Logger.getLogger(DoorsTableManager.class);

	/**
	 * Bit within the highest four bits of the flags, marking an item that has been deleted in DOORS.
	 */
	public static final int FOREIGN_DELETED_BIT = 8;

	/**
	 * Table cell properties.
	 */
	public static final int CELL_ALIGN_IDX  = 3008; // Text-Align: left | center | right | justify (default: left)
	public static final int CELL_WIDTH_IDX  = 3009; // Width: of the column (default: 0)
	public static final int CELL_BORDER_IDX = 3010; // Border-Style: {top right bottom left} (default: solid)

	/**
	 * Border positions in shorthand order, index 0=top, 1=right, 2=bottom, 3=left, the same order
	 * getCellBorder and setCellBorder use.
	 */
	public static final String[] BORDER_NAMES = { "Top", "Right", "Bottom", "Left" };

	/**
	 * Lookup used by setCellMetaData to turn an integer border code into a name: 0 gives none, 1
	 * solid, 2 dotted; any other number is left unset.
	 */
	public static final String[] BORDER_STYLES = { "none", "solid", "dotted" };

	/**
	 * Derives pixel widths for a grid of parsed wiki cells in three passes: widths of
	 * single-column cells, then spanning cells spread over still unknown columns, then each anchor
	 * cell gets the sum of its spanned columns. run works once: it clears the grid afterwards, so
	 * a second run does nothing.
	 */
	public static class WidthCalculator implements Runnable {

		/**
		 * Parsed grid; a cell whose colspan flag is set continues the anchor cell to its left and
		 * is never given a width of its own.
		 */
		private List<List<WikiTable.Cell>> rows;

		/**
		 * Stored cell items keyed by every id a wiki cell may carry, used when a cell's style has
		 * no usable width.
		 */
		private Map<String, TrackerItemDto> cellItems;

		/**
		 * One entry per column of the longest row; 0 means the width of that column is still
		 * unknown.
		 */
		private int[] columnWidth;

		/**
		 * Set while the first pass walks the grid, so the spanning pass runs only if some
		 * continuation cell was seen.
		 */
		private boolean hasColSpans;

		/**
		 * Pixels per percent, learned from the first cell that has both a percentage style width
		 * and a stored pixel width; 0.0 until then.
		 */
		private double percentToPix;

		private Visitor getSingleColumnCellWidths;

		private Visitor getMultiColumnCellWidths;

		private Visitor setCellWidths;

		public WidthCalculator(List<List<WikiTable.Cell>> rows, Map<String, TrackerItemDto> cellItems) {
			// The column argument is the index just past the anchor's span, so for colspan 1 the
			// anchor's own column is column - 1; several cells in one column keep the widest, e.g.
			// 80 then 120 gives 120.
			this.getSingleColumnCellWidths = new Visitor() {

				@Override
				public void visit(WikiTable.Cell cell, int colspan, int column) {
					if (colspan == 1) {
						WidthCalculator.this.columnWidth[column - 1] = Math.max(getWidth(cell), WidthCalculator.this.columnWidth[column - 1]);
					}
				}

			};

			// Only columns that are still 0 receive width. Example: a cell spanning 3 columns,
			// width 301, columns [100, 0, 0]: spanned 100, missing 2, delta 201, deltaW 100, restW
			// 1, giving [100, 100, 101]. If every spanned column is already known, or the delta is
			// smaller than the number of unknown columns, nothing changes.
			this.getMultiColumnCellWidths = new Visitor() {

				@Override
				public void visit(WikiTable.Cell cell, int colspan, int column) {
					if (colspan > 1) {
						int width = getWidth(cell);
						if (width > 0) {
							int spanned = 0, missing = 0;
							// Indices column - colspan up to column - 1 are exactly the columns
							// the anchor spans.
							for (int i = column - colspan; i < column; i++) {
								if (WidthCalculator.this.columnWidth[i] > 0) {
									spanned += WidthCalculator.this.columnWidth[i];
								} else {
									missing++;
								}
							}
							if (missing > 0) {
								int delta = width - spanned;
								if (delta > 0) {
									int deltaW = delta / missing;
									if (deltaW > 0) {
										int restW = delta % missing;
										for (int i = column - colspan; i < column; i++) {
											if (WidthCalculator.this.columnWidth[i] == 0) {
												// Counting missing down makes the last unknown
												// column take the remainder, so the assigned widths
												// add up to the delta.
												WidthCalculator.this.columnWidth[i] = (--missing == 0) ? deltaW + restW : deltaW;
											}
										}
									}
								}
							}
						}
					}
				}

			};

			// A cell is given a width only when all its spanned columns are known; one unknown
			// column makes it keep the width it had.
			this.setCellWidths = new Visitor() {

				@Override
				public void visit(WikiTable.Cell cell, int colspan, int column) {
					int width = 0;
					for (int i = column - colspan; i < column; i++) {
						if (WidthCalculator.this.columnWidth[i] == 0) {
							return;
						} else {
							width += WidthCalculator.this.columnWidth[i];
						}
					}
					cell.setWidth(width);
				}

			};

			// With null or empty rows, rows and columnWidth stay null and run becomes a no-op.
			if (rows != null && rows.size() > 0) {
				int columns = 0;
				for (List<WikiTable.Cell> row : rows) {
					if (row != null) {
						columns = Math.max(columns, row.size());
					}
				}
				this.columnWidth = new int[columns];
				this.hasColSpans = false;
				this.percentToPix = 0.0;
				for (int i = 0; i < columns; i++) {
					this.columnWidth[i] = 0;
				}
				this.rows = rows;
				this.cellItems = cellItems;
			}
		}

		/**
		 * Converts the style width with the current percentToPix. If that yields 0, the stored
		 * width field of the matching cell item is used, with negatives clamped to 0. Such a match
		 * can also set percentToPix for later cells: style "25%" with a stored 200 gives 8.0
		 * pixels per percent.
		 */
		public int getWidth(WikiTable.Cell cell) {
			int result = 0;
			if (cell != null) {
				String width = cell.getStyleValue(WikiTable.WIDTH_PATTERN);
				result = WikiTable.Cell.width2Pixels(width, this.percentToPix);
				if (result == 0 && this.cellItems != null) {
					String cellId = cell.getId();
					if (cellId != null) {
						TrackerItemDto item = this.cellItems.get(cellId);
						if (item != null) {
							result = Math.max(0, NumberUtils.toInt(item.getCustomField(CELL_WIDTH_IDX)));
							if (result > 0 && StringUtils.endsWith(width, "%") && this.percentToPix == 0.0) {
								double percent = Math.max(0.0, NumberUtils.toDouble(StringUtils.trimToNull(width.substring(0, width.length() - 1))));
								if (percent > 0.0) {
									this.percentToPix =  result / percent;
								}
							}
						}
					}
				}
			}
			return result;
		}

		@Override
		public void run() {
			// The order is required: known single-column widths must be in place before spanning
			// cells fill the gaps, and both before widths are written to cells.
			if (this.rows != null && this.columnWidth != null && this.columnWidth.length > 0) {
				iterate(this.getSingleColumnCellWidths);
				if (this.hasColSpans) {
					iterate(this.getMultiColumnCellWidths);
				}
				iterate(this.setCellWidths);
				this.rows = null;
				this.columnWidth = null;
				this.hasColSpans = false;
			}
		}

		/**
		 * Walks each row keeping the current anchor cell and its span, and visits an anchor when
		 * the next non-continuation cell starts or the row ends. Example row [A, continuation, B]:
		 * reaching B calls visit(A, 2, 2), and the row end calls visit(B, 1, 3). Null cells are
		 * skipped but still advance the column. A row that starts with a continuation cell makes
		 * it the anchor, and it is never visited.
		 */
		protected void iterate(Visitor visitor) {
			for (List<WikiTable.Cell> row : this.rows) {
				if (row != null) {
					WikiTable.Cell anchor = null;
					int column = 0, colspan = 0;
					for (WikiTable.Cell cell : row) {
						if (cell != null) {
							if (cell.colspan) {
								this.hasColSpans = true;
								if (anchor == null) {
									anchor = cell;
									colspan = 1;
								} else {
									colspan++;
								}
							} else {
								if (anchor != null && !anchor.colspan) {
									visitor.visit(anchor, colspan, column);
								}
								anchor = cell;
								colspan = 1;
							}
						}
						column++;
					}
					if (anchor != null && !anchor.colspan) {
						visitor.visit(anchor, colspan, column);
					}
				}
			}
		}

		/**
		 * Callback receiving an anchor cell, the number of columns it spans and the column index
		 * just past its span.
		 */
		public static interface Visitor {

			public void visit(WikiTable.Cell cell, int colspan, int column);

		}

	}

	/**
	 * Supplies the basic tracker layout that updateTable uses for field lookups and history
	 * entries.
	 */
	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private TrackerItemDao trackerItemDao;

	/**
	 * Collects every key by which a wiki cell may reference this item: its numeric id, the id from
	 * getReqIFId, and the value of the remote-id field. loadTableCells indexes cells under all of
	 * them, and updateTable removes all of them once a cell is matched. A null item or id gives an
	 * immutable empty set.
	 */
	protected Set<String> getCellIds(TrackerItemDto item, TrackerLayoutLabelDto remoteIdField) {
		Set<String> result = Collections.emptySet();
		if (item != null && item.getId() != null) {
			result = new HashSet<String>(4);
			result.add(item.getId().toString());
			String reqIfId = getReqIFId(item);
			if (reqIfId != null) {
				result.add(reqIfId);
			}
			if (remoteIdField != null) {
				Object remoteId = remoteIdField.getValue(item);
				if (remoteId != null) {
					result.add(remoteId.toString());
				}
			}
		}
		return result;
	}

	/**
	 * @param type The DOORS type, e.g. 3=Table, 4=Row, 5=Cell.
	 * @return Criterion matching the items whose flags carry the given DOORS <code>type</code> in their highest bits
	 */
	public static Criterion getDoorsTypeCriterion(int type) {
		// Builds the clause through the configured database provider.
		return getDoorsTypeCriterion(DatabaseProviderFactory.getProvider(), type);
	}

	/**
	 * @see #getDoorsTypeCriterion(int)
	 */
	public static Criterion getDoorsTypeCriterion(DatabaseProvider database, int type) {
		// The mask 0x70000000 covers bits 28 to 30 and leaves out bit 31, the deleted bit, so
		// deleted items of the type match too. Example: type 3 compares the masked flags to
		// 0x30000000, which is 805306368; types outside 0 to 5 are clamped. Without a provider a
		// generic check_bits clause is written.
		StringBuilder buf = new StringBuilder(32);
		int mask = 0x70000000;
		int bits = Math.max(0, Math.min(type, 5)) << 28;
		if (database != null) {
			buf.append(database.getCheckBitsClause("TASK.flags", mask));
		} else {
			buf.append("check_bits(").append("TASK.flags").append(", ").append(mask).append(")");
		}
		buf.append(" = ").append(bits);
		return new Criterion(buf.toString());
	}

	/**
	 * Sets the DOORS type of the given <code>item</code>.
	 *
	 * @param type    E.g. 3=Table, 4=Row, 5=Cell.
	 *                The value is limited to the range 0..5.
	 * @param deleted TRUE means: the item was deleted in DOORS.
	 */
	public static TrackerItemDto setDoorsType(TrackerItemDto item, int type, boolean deleted) {
		if (item != null) {
			// Example: type 5 with deleted gives 8 | 5 = 13. The low 28 bits are kept and 13 << 28
			// fills the top nibble, which sets the sign bit of the int.
			int highest4Bits = (deleted ? FOREIGN_DELETED_BIT : 0) | Math.max(0, Math.min(type, 5));
			item.setFlags(item.getFlags() & 0x0FFFFFFF | (highest4Bits << 28));
		}
		return item;
	}

	/**
	 * Gets the DOORS type of the given <code>item</code>.
	 *
	 * @return E.g. 3=Table, 4=Row, 5=Cell (default: 1).
	 */
	public static int getDoorsType(TrackerItemDto item) {
		int type = 0;
		if (item != null) {
			// The unsigned shift keeps a set deleted bit from sign-extending. After that bit is
			// cleared the rest is the type; 0, as in unmarked items or a null item, is reported as
			// 1.
			int highest4Bits = item.getFlags() >>> 28;
			type = (highest4Bits & ~FOREIGN_DELETED_BIT);
		}
		return (type > 0) ? type : 1;
	}

	/**
	 * Determines if the given <code>item</code> has been deleted in DOORS.
	 */
	public static boolean isDeletedInDoors(TrackerItemDto item) {
		if (item != null) {
			int highest4Bits = item.getFlags() >>> 28;
			return ((highest4Bits & FOREIGN_DELETED_BIT) == FOREIGN_DELETED_BIT);
		} else {
			return false;
		}
	}

	/**
	 * A null deleted flag accepts both states; Boolean.FALSE accepts only items without the
	 * deleted bit.
	 */
	public static boolean isA(TrackerItemDto item, int type, Boolean deleted) {
		return (item != null && getDoorsType(item) == type && (deleted == null || isDeletedInDoors(item) == deleted.booleanValue()));
	}

	/**
	 * Returns the text alignment of the given <code>cell</code>.
	 *
	 * @return 'left', 'center', 'right', or 'justify' (default: left).
	 * @see WikiTable.Cell#getTextAlign()
	 */
	public static String getCellAlign(TrackerItemDto cell) {
		// A missing field reads as "left"; a null cell gives null.
		return (cell != null) ? StringUtils.defaultString(cell.getCustomField(CELL_ALIGN_IDX), "left") : null;
	}

	/**
	 * Sets the text alignment of the given <code>cell</code>.
	 */
	public static void setCellAlign(TrackerItemDto cell, String align) {
		if (cell != null) {
			// Storing "left" clears the field, so the default is never persisted; the check is
			// case-sensitive.
			cell.setCustomField(CELL_ALIGN_IDX, "left".equals(align) ? null : align);
		}
	}

	/**
	 * Returns the fixed width of the given <code>cell</code>.
	 *
	 * @return Width, in (virtual) pixels.
	 * @see WikiTable.Cell#getWidth()
	 */
	public static int getCellWidth(TrackerItemDto cell) {
		// A missing or non-numeric field gives 0.
		return (cell != null) ? NumberUtils.toInt(cell.getCustomField(CELL_WIDTH_IDX)) : 0;
	}

	/**
	 * Sets to the given <code>cell</code> the text representation of a fixed <code>width</code>.
	 */
	public static void setCellWidth(TrackerItemDto cell, String width) {
		if (cell != null) {
			cell.setCustomField(CELL_WIDTH_IDX, width);
		}
	}

	/**
	 * Sets to the given <code>cell</code> a fixed <code>width</code> given in (virtual) pixels.
	 */
	public static void setCellWidth(TrackerItemDto cell, int width) {
		// Zero or negative widths clear the field instead of storing a number.
		setCellWidth(cell, (width > 0) ? String.valueOf(width) : null);
	}

	/**
	 * Returns the border style of the given <code>cell</code>.
	 *
	 * @return 'top [right [bottom [left]]]'
	 *         <br>Where the possible border styles are: none, solid, dotted.
	 */
	public static String getCellBorderStyle(TrackerItemDto cell) {
		// A missing field reads as "solid"; a null cell gives null.
		return (cell != null) ? StringUtils.defaultString(cell.getCustomField(CELL_BORDER_IDX), "solid") : null;
	}

	/**
	 * Sets to the given <code>cell</code> the text representation of the border style.
	 *
	 * @param color Top [right [bottom [left]]]
	 */
	public static void setCellBorderStyle(TrackerItemDto cell, String color) {
		if (cell != null) {
			// Storing "solid" clears the field, like the alignment default.
			cell.setCustomField(CELL_BORDER_IDX, "solid".equals(color) ? null : color);
		}
	}

	/**
	 * Returns the border styles of the given <code>cell</code>.
	 *
	 * @return  Where the possible values are: none, solid, dotted (for now).
	 */
	public static String[] getCellBorders(TrackerItemDto cell) {
		// Splits the shorthand on whitespace, giving one to four styles; a null cell gives null.
		return StringUtils.split(getCellBorderStyle(cell));
	}

	/**
	 * Sets to the given <code>cell</code> the border styles.
	 */
	public static void setCellBorders(TrackerItemDto cell, String... borders) {
		// Normalizes to the shortest CSS-like shorthand. Blank entries become "solid" and all
		// entries are lowercased; for up to four entries this is written back into the passed
		// array. Examples: [solid, none, solid, none] is stored as "solid none"; [a, b, c, b] as
		// "a b c"; four equal values as one. Null or empty input clears the field, which then
		// reads as solid.
		String borderStyle = null;
		if (borders != null && borders.length > 0) {
			if (borders.length > 4) { // keep top, right, bottom and left only
				borders = Arrays.copyOfRange(borders, 0, 4);
			}
			for (int i = 0; i < borders.length; i++) {
				borders[i] = StringUtils.defaultIfBlank(borders[i], "solid").toLowerCase();
			}
			if (borders.length == 4) {
				if (borders[1].equals(borders[3])) {
					if (borders[0].equals(borders[2])) {
						if (borders[0].equals(borders[1])) {
							borders = new String[] { borders[0] };
						} else {
							borders = new String[] { borders[0], borders[1] };
						}
					} else {
						borders = new String[] { borders[0], borders[1], borders[2] };
					}
				}
			} else if (borders.length == 3) {
				if (borders[0].equals(borders[2])) {
					if (borders[0].equals(borders[1])) {
						borders = new String[] { borders[0] };
					} else {
						borders = new String[] { borders[0], borders[1] };
					}
				}
			} else if (borders.length == 2) {
				if (borders[0].equals(borders[1])) {
					borders = new String[] { borders[0] };
				}
			}
			borderStyle = StringUtils.join(borders, " ");
		}
		setCellBorderStyle(cell, borderStyle);
	}

	/**
	 * @param border Position of the border: 0=top, 1=right, 2=bottom, 3=left.
	 */
	public static String getCellBorder(TrackerItemDto cell, int border) {
		// Expands the shorthand as CSS does: one value covers every side, with two values bottom
		// repeats top and left repeats right, with three left repeats right. An out-of-range
		// position gives null; a null cell gives "solid" for a valid position.
		String[] borders = getCellBorders(cell);
		if (borders != null && borders.length > 0) {
			switch (border) {
				case 0:
					return borders[0];
				case 1:
					return (borders.length > 1) ? borders[1] : borders[0];
				case 2:
					return (borders.length > 2) ? borders[2] : borders[0];
				case 3:
					return (borders.length > 3) ? borders[3] : ((borders.length > 1) ? borders[1] : borders[0]);
			}
		} else if (border >= 0 && border <= 3) {
			return "solid"; // default
		}
		return null;
	}

	/**
	 * @param border Position of the border: 0=top, 1=right, 2=bottom, 3=left.
	 */
	public static void setCellBorder(TrackerItemDto cell, int border, String style) {
		// Expands the stored shorthand to four explicit sides, replaces one and collapses again
		// through setCellBorders. Example: stored "solid none", setting bottom (2) to dotted:
		// [solid, none, solid, none] becomes [solid, none, dotted, none], stored as "solid none
		// dotted". Positions outside 0 to 3 are ignored.
		if (border >= 0 && border <= 3) {
			String[] newBorders = new String[4];
			String[] oldBorders = getCellBorders(cell);
			if (oldBorders != null && oldBorders.length > 0) {
				System.arraycopy(oldBorders, 0, newBorders, 0, oldBorders.length);
				if (oldBorders.length == 3) {
					newBorders[3] = oldBorders[1];
				} else if (oldBorders.length == 2) {
					newBorders[2] = oldBorders[0];
					newBorders[3] = oldBorders[1];
				} else if (oldBorders.length == 1) {
					Arrays.fill(newBorders, oldBorders[0]);
				}
			}
			newBorders[border] = style;
			setCellBorders(cell, newBorders);
		}
	}

	/**
	 * Copies align, width and the border array from a JSON cell description onto the item. Integer
	 * border codes are mapped through BORDER_STYLES, and unknown codes or other node types leave a
	 * null entry, which setCellBorders stores as solid. Finally the item's deleted flag is set.
	 */
	public static void setCellMetaData(TrackerItemDto item, JsonNode cell) {
		if (item != null && cell != null) {
			setCellAlign(item, getString(cell, "align"));
			setCellWidth(item, getInt(cell, "width"));
			JsonNode borders = cell.get("border");
			if (borders != null && borders.isArray() && borders.size() > 0) {
				String[] styles = new String[borders.size()];
				for (int i = 0; i < borders.size(); i++) {
					JsonNode border = borders.get(i);
					if (border != null) {
						if (border.isTextual()) {
							styles[i] = border.asText();
						} else if (border.isInt()) {
							int no = border.asInt();
							if (no >= 0 && no < BORDER_STYLES.length) { // import named value instead of int
								styles[i] = BORDER_STYLES[no];
							}
						}
					}
				}
				setCellBorders(item, styles);
			}
			item.setDeleted(true);
		}
	}

	public static boolean isCellMetaDataDifferent(TrackerItemDto item, TrackerItemDto orig) {
		// Only items of type 5 can differ. Alignment and border style are compared
		// case-insensitively with defaults applied, so a missing field equals "left" or "solid";
		// widths are compared as numbers.
		return (getDoorsType(item) == 5) && (
			!StringUtils.equalsIgnoreCase(getCellBorderStyle(item), getCellBorderStyle(orig)) ||
			!StringUtils.equalsIgnoreCase(getCellAlign(item), getCellAlign(orig)) ||
			(getCellWidth(item) != getCellWidth(orig))
		);
	}

	/**
	 * Builds the table only from its non-deleted row children that have children, and within them
	 * from non-deleted cell children; the optional function supplies each cell's wiki id.
	 * Attachments of the cells are appended to the table item's own attachment list, so the passed
	 * item is changed. A non-table or a table without children gives null.
	 */
	public static WikiTable toWikiTable(TrackerItemDto item, Function<TrackerItemDto, String> cellIds) {
		WikiTable result = null;
		if (isA(item, 3, null) && item.getChildren() != null) {
			WikiTable.Builder builder = new WikiTable.Builder(item.getChildren().size());
			for (TrackerItemDto child : item.getChildren()) {
				if (isA(child, 4, Boolean.FALSE) && child.getChildren() != null && child.getChildren().size() > 0) {
					builder.newRow(child.getChildren().size());
					for (TrackerItemDto grandChild : child.getChildren()) {
						if (isA(grandChild, 5, Boolean.FALSE)) {
							builder.newCell(false, (cellIds != null) ? cellIds.apply(grandChild) : null, grandChild.getDescription(),
									grandChild.getCustomField(CELL_ALIGN_IDX),
									NumberUtils.toInt(grandChild.getCustomField(CELL_WIDTH_IDX)));

							// Handle images inside the cell.
							if (grandChild.getAttachments() != null && grandChild.getAttachments().size() > 0) {
								List<ArtifactDto> collected = (List<ArtifactDto>) item.getAttachments();
								// When the table has no attachment list or an empty one, a new
								// list is set on the table first, so cell attachments gather
								// there.
								if (collected == null || collected.isEmpty()) { // TODO: is it possible?
									item.setAttachments(collected = new ArrayList<ArtifactDto>(Math.max(grandChild.getAttachments().size(), 10)));
								}
								collected.addAll(grandChild.getAttachments());
							}
						}
					}
					builder.endRow(true);
				}
			}
			result = new WikiTable(builder.finish());
		}
		return result;
	}

	public static String toWiki(TrackerItemDto item, Function<TrackerItemDto, String> cellIds) {
		WikiTable table = toWikiTable(item, cellIds);
		// Null when the item is not a table.
		return (table != null) ? WikiHookUtils.fixLineEndings(table.toWiki()) : null;
	}

	/**
	 * Sets every configured tracker to data-only, then sets it back for the trackers in which at
	 * least one table item is found. The Deleted flag passed to the query is dropped as soon as
	 * any tracker exports the deleted field. A deleted table re-enables its tracker only when that
	 * tracker exports the field. The passed configuration is changed in place and returned.
	 */
	public ProjectConfiguration prepareTableExport(UserDto user, ProjectConfiguration config) {
		Collection<? extends TrackerConfigurationDto> trackerConfigs = (config != null ? config.getTrackers() : null);
		if (trackerConfigs != null && trackerConfigs.size() > 0) {
			// load the tables in export
			Map<Integer, TrackerConfigurationDto> trackers = new HashMap<Integer, TrackerConfigurationDto>(trackerConfigs.size());
			EnumSet<TrackerItemDto.Flag> flags = EnumSet.of(TrackerItemDto.Flag.Deleted); // TODO: check if performance could be tuned
			for (TrackerConfigurationDto trackerConfig : trackerConfigs) {
				if (trackerConfig != null) {
					TrackerDto tracker = trackerConfig.getTracker();
					if (tracker != null && tracker.getId() != null) {
						trackers.put(tracker.getId(), trackerConfig);
						if (trackerConfig.getField(SpecTypeExportModel.SPEC_DELETED.getId()) != null) {
							flags.remove(TrackerItemDto.Flag.Deleted);
						}
						// To avoid loading irrelevant items.
						trackerConfig.setDataOnly(true);
					}
				}
			}
			if (trackers.size() > 0) {
				Criteria criteria = new Criteria();
				criteria.add(getDoorsTypeCriterion(3));
				List<TrackerItemDto> tableItems = this.trackerItemManager.getTrackerItemDao().findByTrackers(user,
						trackers.keySet(), flags, 0, criteria, false, false, TrackerItemRowHandler.RESOLVE_PERMISSION_REFS);
				if (tableItems != null && tableItems.size() > 0) {
					for (TrackerItemDto tableItem : tableItems) {
						// Tables are matched back to their configuration through the tracker id
						// map built above.
						TrackerConfigurationDto trackerConfig = trackers.get(tableItem.getTracker().getId());
						if (trackerConfig != null && (!tableItem.isDeleted() || trackerConfig.getField(SpecTypeExportModel.SPEC_DELETED.getId()) != null)) {
							trackerConfig.setDataOnly(false); // because tables are found
						}
					}
				}
			}
		}
		return config;
	}

	/**
	 * Returns a detached copy of the table whose children are its rows, each holding its cells,
	 * both sorted by ordinal. Rows and cells already among the passed table's children win over
	 * stored versions: their ids are removed before the rest of the outline descendants are read
	 * from the entity cache. Cached rows are cloned, but rows from the passed children are
	 * reparented in place. The copy's attachments are the table's minus those held by cells.
	 * Anything that is not a table, or has no id, outline node or descendants, is returned
	 * unchanged.
	 */
	public TrackerItemDto getTable(TrackerItemDto table, TrackerItemFieldHandler resolver, Directory outline) {
		if (isA(table, 3, null) && table.getId() != null) {
			Directory.Node tblNode = outline.getNode(table);
			if (tblNode != null) {
				Set<Integer> itemIds = PersistenceUtils.grabIdSet(tblNode.getDescendants());
				if (itemIds != null && itemIds.size() > 0) {
					List<TrackerItemDto> rows = new ArrayList<TrackerItemDto>();
					Map<Integer, List<TrackerItemDto>> cols = new HashMap<Integer, List<TrackerItemDto>>();
					itemIds.remove(table.getId());
					List<TrackerItemDto> updated = table.getChildren();
					if (updated != null && updated.size() > 0) {
						for (TrackerItemDto row : updated) {
							if (isA(row, 4, null) && row.getId() != null) {
								List<TrackerItemDto> updatedCells = row.getChildren();
								if (updatedCells != null && updatedCells.size() > 0) {
									List<TrackerItemDto> cells = new ArrayList<TrackerItemDto>(updatedCells.size());
									for (TrackerItemDto cell : updatedCells) {
										if (isA(cell, 5, null)) {
											cells.add(cell);
											if (cell.getId() != null) {
												itemIds.remove(cell.getId());
											}
										}
									}
									cols.put(row.getId(), cells);
								}
								rows.add(row);
								itemIds.remove(row.getId());
							}
						}
					}
					// Only the descendants that are still missing are fetched; items without a
					// parent are skipped.
					List<TrackerItemDto> items = resolver.getEntityCache().get(TrackerItemDto.class, itemIds);
					if (items != null && items.size() > 0) {
						for (TrackerItemDto item : items) {
							if (item != null && item.getId() != null && item.getParent() != null && item.getParent().getId() != null) {
								if (isA(item, 4, null)) {
									rows.add(item.clone());
								} else if (isA(item, 5, null)) {
									List<TrackerItemDto> row = cols.get(item.getParent().getId());
									if (row == null) {
										cols.put(item.getParent().getId(), row = new ArrayList<TrackerItemDto>());
									}
									row.add(item);
								}
							}
						}
					}
					List<ArtifactDto> attachments = new ArrayList<ArtifactDto>();
					if (table.getAttachments() != null) {
						attachments.addAll(table.getAttachments());
					}
					if (rows.size() > 0) {
						OrdinalComparator ordinal = new OrdinalComparator();
						Collections.sort(rows, ordinal);
						for (TrackerItemDto row : rows) {
							// A row with no known cells ends up with null children; cells whose
							// parent row is not among the rows are dropped.
							List<TrackerItemDto> cells = cols.get(row.getId());
							if (cells != null && cells.size() > 0) {
								Collections.sort(cells, ordinal);
								for (TrackerItemDto cell : cells) {
									if (cell.getAttachments() != null) {
										attachments.removeAll(cell.getAttachments());
									}
								}
							}
							row.setParent(table);
							row.setChildren(cells);
						}
					}
					table = table.clone();
					table.setChildren(rows);
					table.setAttachments(attachments);
					cols.clear();
				}
			}
		}
		return table;
	}

	/**
	 * Runs two queries: the table's sub-items filtered to rows, then all items whose parent is one
	 * of those rows filtered to cells. Rows and cells are taken whether or not they carry the
	 * deleted bit. Rows are put into the passed map so the caller can see them, and each cell is
	 * indexed under every key from getCellIds. A non-table, or a table without rows, gives an
	 * empty map.
	 */
	public Map<String, TrackerItemDto> loadTableCells(TrackerItemDto table, TrackerLayoutLabelDto remoteIdField,
			Map<Integer, TrackerItemDto> rows) {
		Map<String, TrackerItemDto> cells = new HashMap<String, TrackerItemDto>();
		if (isA(table, 3, null)) {
			EnumSet<TrackerItemDto.Flag> includingDeleted = EnumSet.noneOf(TrackerItemDto.Flag.class);
			if (rows == null) {
				rows = new HashMap<Integer, TrackerItemDto>();
			}
			for (TrackerItemDto row : this.trackerItemDao.findSubItems(null, table, includingDeleted)) {
				if (isA(row, 4, null)) {
					rows.put(row.getId(), row);
				}
			}
			if (rows.size() > 0) {
				Criteria rowCells = new Criteria();
				rowCells.add(Restrictions.in("TASK.parent_id", rows.keySet()));
				for (TrackerItemDto cell : this.trackerItemDao.findByCriteria(null, rowCells, includingDeleted)) {
					if (isA(cell, 5, null)) {
						for (String cellId : getCellIds(cell, remoteIdField)) {
							cells.put(cellId, cell);
						}
					}
				}
			}
		}
		return cells;
	}

	/**
	 * For each distinct item of the given type that is not yet marked deleted, appends a clone
	 * with the next version, the user and date as modifier, and the deleted bit set, plus a
	 * revision holding one flags history entry from the old to the new value. Items are
	 * deduplicated by id, since a cell may sit under several keys, and the passed items are not
	 * changed.
	 */
	protected void markAsDeleted(UserDto user, Date date, Collection<TrackerItemDto> items, int type,
			TrackerLayoutDto layout, List<TrackerItemDto> updated, List<TrackerItemRevisionDto> revisions) {
		if (items != null && items.size() > 0) {
			TrackerLayoutLabelDto flagsField = layout.getField(TrackerLayoutLabelDto.FLAGS_LABEL_ID);
			Set<Integer> itemIds = new HashSet<Integer>(items.size());
			for (TrackerItemDto item : items) {
				if (item != null && item.getId() != null && itemIds.add(item.getId())) {
					if (isA(item, type, Boolean.FALSE)) {
						int flags = item.getFlags();
						item = item.clone();
						item.setVersion(item.getVersion() + 1);
						item.setModifier(user);
						item.setModifiedAt(date);
						setDoorsType(item, type, true);
						updated.add(item);
						revisions.add(new TrackerItemRevisionDto(item, item.getVersion(), user, date, null, Arrays.asList(
								new TrackerItemHistoryEntryDto(item, item.getVersion(), flagsField, String.valueOf(flags), String.valueOf(item.getFlags()))
						)));
					}
				}
			}
		}
	}

	/**
	 * Turns the table's wiki description into row and cell items. Parsed cells are matched to
	 * stored cell items by wiki id and the row is found through the matched cells. Changed items
	 * get a new version with history entries, items that only moved get their ordinal updated, new
	 * ones are created from a template, and stored rows and cells that no longer appear are marked
	 * deleted. The description is then rewritten with the final cell ids.
	 */
	protected void updateTable(HttpServletRequest request, UserDto user, TransactionStatus transaction, TrackerItemDto item) throws Exception {
		if (isA(item, 3, null)) {
			Date now = new Date();
			TrackerLayoutDto layout = this.trackerManager.getBasicLayout(item.getTracker().getId());
			// Values of this field are an extra key under which cells are indexed and matched.
			TrackerLayoutLabelDto ridField = layout.getFieldByName("ForeignID");
			TrackerItemDto template = new TrackerItemDto();
			List<TrackerItemDto> moved = new ArrayList<TrackerItemDto>();
			List<TrackerItemDto> items = new ArrayList<TrackerItemDto>();
			List<TrackerItemRevisionDto> revisions = new ArrayList<TrackerItemRevisionDto>();
			WikiTable table = new WikiTable(item.getDescription());
			Map<Integer, TrackerItemDto> rowById = new HashMap<Integer, TrackerItemDto>();
			Map<String, TrackerItemDto> cellById = loadTableCells(item, ridField, rowById);
			// New items get temporary ids counting down from Integer.MAX_VALUE, unique within this
			// call; each is also set as the new item's remote id.
			int nextId = Integer.MAX_VALUE;
			int rowNo = 0;

			// Shared prototype for new rows and cells: same tracker, the table as parent, the
			// current user and time, deleted flag set, and the layout defaults filled in by
			// initialize.
			template.setTracker(item.getTracker());
			template.setParent(item);
			template.setSubmitter(user);
			template.setSubmittedAt(now);
			template.setModifier(user);
			template.setModifiedAt(now);
			template.setDeleted(true);
			this.trackerItemManager.initialize(request, user, template, layout.getFields(), null, null);

			List<MultiValue<WikiTable.Cell, TrackerItemDto>> newCellItems = new ArrayList<MultiValue<WikiTable.Cell, TrackerItemDto>>();
			(new WidthCalculator(table.getCells(), cellById)).run(); // calculate cells width on-the-fly, for the new rows
			for (List<WikiTable.Cell> row : table.getCells()) {
				if (row != null) {
					TrackerItemDto rowItem = null;
					List<TrackerItemDto> cellItems = new ArrayList<TrackerItemDto>(row.size());
					// For existing rows the new and changed cells go into the flat save list; for
					// a new row this is switched to the row's own child list so its cells are
					// saved under it.
					List<TrackerItemDto> cellUpdates = items; // a.k.a. rows
					int ordinal = 0; // a.k.a. column
					for (WikiTable.Cell cell : row) {
						if (!cell.colspan) {
							// Removing every alias of a matched item means no item can be matched
							// twice, and whatever remains in cellById afterwards is exactly what
							// to mark deleted. Unmatched cells add a null placeholder, so list
							// index equals column ordinal.
							TrackerItemDto cellItem = cellById.remove(cell.getId());
							if (cellItem != null) {
								cellById.keySet().removeAll(getCellIds(cellItem, ridField));
								if (rowItem == null) {
									// The row is the stored parent of the first matched cell; a
									// row with no matched cell gets a new row item.
									rowItem = rowById.remove(cellItem.getParent().getId());
								}
							}
							cellItems.add(cellItem);
						}
					}
					if (rowItem != null) {
						int flags = rowItem.getFlags();
						List<TrackerItemHistoryEntryDto> changes = new ArrayList<TrackerItemHistoryEntryDto>(2);
						// Resetting the type bit also clears a deleted mark, so a row that
						// reappears is restored; only such a flags change yields a revision.
						rowItem = rowItem.clone();
						rowItem.setChildren(null);
						setDoorsType(rowItem, 4, false);
						if (rowItem.getFlags() != flags) {
							changes.add(new TrackerItemHistoryEntryDto(rowItem, rowItem.getVersion() + 1, layout.getField(TrackerLayoutLabelDto.FLAGS_LABEL_ID), String.valueOf(flags), String.valueOf(rowItem.getFlags())));
						}
						if (changes.size() > 0) {
							rowItem.setVersion(rowItem.getVersion() + 1);
							rowItem.setOrdinal(rowNo);
							rowItem.setModifier(user);
							rowItem.setModifiedAt(now);
							items.add(rowItem);
							revisions.add(new TrackerItemRevisionDto(rowItem, rowItem.getVersion(), user, now, null, changes));
						} else if (rowItem.getOrdinal() != rowNo) {
							rowItem.setOrdinal(rowNo);
							moved.add(rowItem);
						}
					} else {
						rowItem = template.clone();
						// Besides a temporary id, the new row is linked to the table and placed at
						// position rowNo.
						rowItem.setId(nextId--);
						rowItem.setParent(item);
						rowItem.setOrdinal(rowNo);
						rowItem.setChildren(cellUpdates = new ArrayList<TrackerItemDto>(cellItems.size()));
						setDoorsType(rowItem, 4, false);
						RemoteSynchronizationController.setRemoteId(rowItem, rowItem.getId());
						items.add(rowItem);
					}
					// Second pass over the same cells; ordinal advances only for non-continuation
					// cells, matching the placeholders from the first pass.
					for (WikiTable.Cell cell : row) {
						if (!cell.colspan) { // TODO: support colspans
							int width = cell.getWidth();
							String content = WikiHookUtils.fixLineEndings(cell.getContent());
							String align = StringUtils.defaultString(cell.getTextAlign(), "left").toLowerCase();
							TrackerItemDto cellItem = cellItems.get(ordinal);
							if (cellItem != null) {
								int flags = cellItem.getFlags();
								List<TrackerItemHistoryEntryDto> changes = new ArrayList<TrackerItemHistoryEntryDto>();
								cellItem = cellItem.clone();
								setDoorsType(cellItem, 5, false);
								if (cellItem.getFlags() != flags) {
									changes.add(new TrackerItemHistoryEntryDto(cellItem, cellItem.getVersion() + 1, layout.getField(TrackerLayoutLabelDto.FLAGS_LABEL_ID), String.valueOf(flags), String.valueOf(cellItem.getFlags())));
								}
								// History entries use version + 1 because they describe the
								// revision about to be saved.
								if (!IdentifiableDto.equals(cellItem.getParentItem(), rowItem)) {
									TrackerLayoutLabelDto field = layout.getField(TrackerLayoutLabelDto.PARENT_LABEL_ID);
									changes.add(new TrackerItemHistoryEntryDto(cellItem, cellItem.getVersion() + 1, field, TrackerItemPropertyComparator.toString(field, cellItem.getParentItem()), TrackerItemPropertyComparator.toString(field, rowItem)));
									cellItem.setParent(rowItem);
								}
								if (!StringUtils.equals(content, cellItem.getDescription())) {
									TrackerLayoutLabelDto field = layout.getField(TrackerLayoutLabelDto.DESCRIPTION_LABEL_ID);
									changes.add(new TrackerItemHistoryEntryDto(cellItem, cellItem.getVersion() + 1, field, TrackerItemPropertyComparator.toString(field, cellItem.getDescription()), TrackerItemPropertyComparator.toString(field, content)));
									cellItem.setDescription(content);
									// Attachments are recomputed only when the content changes:
									// each table attachment whose name appears in the cell text is
									// linked, e.g. content containing "img.png" links the
									// attachment of that name.
									List<ArtifactDto> attachments = new ArrayList<ArtifactDto>();
									if (StringUtils.isNotBlank(content) && item.getAttachments() != null) {
										for (ArtifactDto attachment : item.getAttachments()) {
											if (attachment != null && !attachments.contains(attachment) && StringUtils.contains(content, attachment.getName())) {
												attachments.add(attachment);
											}
										}
									}
									if (DtoComparator.CaseSensitive.compare(attachments, cellItem.getAttachments(), true) != 0) {
										field = layout.getField(TrackerLayoutLabelDto.ATTACHMENTS_LABEL_ID);
										changes.add(new TrackerItemHistoryEntryDto(cellItem, cellItem.getVersion() + 1, field, TrackerItemPropertyComparator.toString(field, cellItem.getAttachments()), TrackerItemPropertyComparator.toString(field, attachments)));
										cellItem.setAttachments(attachments);
									}
								}
								// The stored alignment is read with its "left" default and
								// compared case-insensitively, so a missing field and a parsed
								// "left" are equal.
								if (!StringUtils.equalsIgnoreCase(align, getCellAlign(cellItem))) {
									TrackerLayoutLabelDto field = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getCustomFieldId(CELL_ALIGN_IDX));
									changes.add(new TrackerItemHistoryEntryDto(cellItem, cellItem.getVersion() + 1, field, cellItem.getCustomField(CELL_ALIGN_IDX), align));
									setCellAlign(cellItem, align);
								}
								if (width != getCellWidth(cellItem)) {
									TrackerLayoutLabelDto field = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getCustomFieldId(CELL_WIDTH_IDX));
									changes.add(new TrackerItemHistoryEntryDto(cellItem, cellItem.getVersion() + 1, field, cellItem.getCustomField(CELL_WIDTH_IDX), String.valueOf(width)));
									setCellWidth(cellItem, width);
								}
								if (changes.size() > 0) {
									cellItem.setVersion(cellItem.getVersion() + 1);
									cellItem.setOrdinal(ordinal);
									cellItem.setModifier(user);
									cellItem.setModifiedAt(now);
									cellItem.setChildren(null);
									cellUpdates.add(cellItem);
									revisions.add(new TrackerItemRevisionDto(cellItem, cellItem.getVersion(), user, now, null, changes));
								} else if (cellItem.getOrdinal() != ordinal) {
									cellItem.setOrdinal(ordinal);
									moved.add(cellItem);
								}
							} else {
								// New cells use the template, hang under the current row at
								// position ordinal and take the parsed content as wiki-format
								// description.
								cellItem = template.clone();
								cellItem.setId(nextId--);
								cellItem.setParent(rowItem);
								cellItem.setOrdinal(ordinal);
								cellItem.setDescription(content);
								cellItem.setDescriptionFormat("W");
								setDoorsType(cellItem, 5, false);
								RemoteSynchronizationController.setRemoteId(cellItem, cellItem.getId());
								setCellAlign(cellItem, align);
								setCellWidth(cellItem, width);
								if (StringUtils.isNotBlank(content) && item.getAttachments() != null) {
									List<ArtifactDto> attachments = new ArrayList<ArtifactDto>();
									for (ArtifactDto attachment : item.getAttachments()) {
										if (attachment != null && !attachments.contains(attachment) && StringUtils.contains(content, attachment.getName())) {
											attachments.add(attachment);
										}
									}
									cellItem.setAttachments(attachments);
								}
								cellUpdates.add(cellItem);
								// Remembered so the wiki cell can receive the item's id after
								// saving.
								newCellItems.add(new MultiValue<WikiTable.Cell, TrackerItemDto>(cell, cellItem));
							}
							ordinal++;
						}
					}
					rowNo++;
				}
			}
			// Must run after both passes: only rows and cells that nothing in the markup matched
			// are left in the maps.
			markAsDeleted(user, now, rowById.values(), 4, layout, items, revisions);
			markAsDeleted(user, now, cellById.values(), 5, layout, items, revisions);
			if (items.size() > 0) {
				// All created and updated items and their revisions are written in a single call.
				this.trackerItemManager.createOrUpdate(request, user, transaction, item.getTracker(), items, revisions, Collections.emptyList(),
						Collections.emptyList(), RemoteSynchronizationController.newItem, RemoteSynchronizationController.newObject, null);
			}
			// Items that only changed position are written separately, without a new version.
			this.trackerItemDao.updateOrdinals(moved);
			for (MultiValue<WikiTable.Cell, TrackerItemDto> newCellItem : newCellItems) { // update cell IDs
				// Writes each new item's id into its wiki cell, so the next parse of the
				// description matches these cells.
				newCellItem.getLeft().setId(newCellItem.getRight().getId().toString());
			}
			// The passed table item is changed in place, with ids and widths now present in its
			// markup.
			item.setDescription(table.toWiki());
		}
	}

	/**
	 * Listens to tracker item updates: whenever the wiki description of a table item has changed,
	 * the row and cell items of the table are updated accordingly.
	 */
	@Override
	@Deprecated
	public void trackerItemUpdated(BaseEvent<TrackerItemDto, TrackerItemDto, ActionData> event) throws VetoException {
		// Acts only in the pre-event, only for tables, and only when the description differs from
		// the previous state; the previous item is used only for that comparison.
		final TrackerItemDto item = event.getSource(); // the table
		TrackerItemDto prev = event.getSecondarySource();
		if (event.isPreEvent() && isA(item, 3, null)) {
			if (!StringUtils.equals(item.getDescription(), prev.getDescription())) {
				// The whole table update runs inside one transaction obtained from the item
				// manager.
				this.trackerItemManager.doInTransaction(new TransactionCallback<Void>() {

					@Override
					public Void doInTransaction(TransactionStatus transaction) throws Exception {
						updateTable(event.getRequest(), event.getUser(), transaction, item);
						return null;
					}

				});

			}
		}
	}

	/**
	 * Every other listener callback is empty: creation, removal, deletion, escalation and
	 * attachment events have no effect on tables here.
	 */
	@Override
	@Deprecated
	public void trackerItemCreated(BaseEvent<TrackerItemDto, TrackerItemDto, ActionData> event) {}

	@Override
	@Deprecated
	public void trackerItemRemoved(BaseEvent<TrackerItemDto, TrackerItemDto, ActionData> event) {}

	@Override
	@Deprecated
	public void trackerItemDeleted(BaseEvent<TrackerItemDto, TrackerItemDto, ActionData> event) {}

	@Override
	@Deprecated
	public void trackerItemEscalated(BaseEvent<TrackerItemDto, TrackerItemEscalationScheduleDto, ActionData> escalationEvent) {}

	@Override
	@Deprecated
	public void attachmentAdded(final BaseEvent<TrackerItemAttachmentGroup, List<AccessPermissionDto>, ActionData> event) {}

	@Override
	@Deprecated
	public void attachmentUpdated(final BaseEvent<TrackerItemAttachmentGroup, List<AccessPermissionDto>, ActionData> event) {}

	@Override
	@Deprecated
	public void attachmentRemoved(BaseEvent<TrackerItemDto, List<ArtifactDto>, ActionData> event) {}

	@Override
	@Deprecated
	public String toJSONString(Locale locale, Object data, boolean pretty) {
		// Always throws, so this manager cannot produce JSON.
		throw new UnsupportedOperationException("DoorsTableManager.toJSONString()"); // TODO: implement here
	}

	@Override
	protected Logger getLogger() {
		// Hands the class's static logger to the base class.
		return logger;
	}

}
