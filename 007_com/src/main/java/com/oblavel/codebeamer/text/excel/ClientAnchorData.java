/*
 * Copies the column and row indices, offsets and anchor type of a POI ClientAnchor, together with
 * the name of the sheet it came from, into plain fields. The copy can then be kept, compared,
 * sorted and hashed without the live sheet. Its main query is isInCell, which tells whether a
 * given cell falls inside the anchor's column and row span. equals and hashCode cover all ten
 * fields, while compareTo orders by sheet name, then by the start corner, the end corner and the
 * four offsets.
 */
package com.oblavel.codebeamer.text.excel;

import com.google.common.collect.ComparisonChain;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * Stores only the POI {@link ClientAnchor} managed data.
 */
public class ClientAnchorData implements ClientAnchor, Serializable, Comparable<ClientAnchorData> {

	private String sheetName;
	private int col1;
	private int row1;
	private int col2;
	private int row2;
	private int dx1;
	private int dy1;
	private int dx2;
	private int dy2;
	private AnchorType anchorType;

	/**
	 * The sheet name comes from the given Sheet, not from the anchor, so callers must pass the
	 * sheet that owns the anchor.
	 */
	public ClientAnchorData(Sheet sheet, ClientAnchor other) {
		this.sheetName = sheet.getSheetName();
		copyAnchor(other, this);
	}

	/**
	 * Copies all nine ClientAnchor values through the target's setters and returns the target, so
	 * copying into this object fills exactly the fields the setters write.
	 */
	private static ClientAnchor copyAnchor(ClientAnchor from, ClientAnchor to) {
		to.setCol1(from.getCol1());
		to.setCol2(from.getCol2());
		to.setRow1(from.getRow1());
		to.setRow2(from.getRow2());
		to.setDx1(from.getDx1());
		to.setDx2(from.getDx2());
		to.setDy1(from.getDy1());
		to.setDy2(from.getDy2());
		to.setAnchorType(from.getAnchorType());
		return to;
	}

	public String getSheetName() {
		return sheetName;
	}

	public void setSheetName(String sheetName) {
		this.sheetName = sheetName;
	}

	/**
	 * The interface returns short, so the stored int is narrowed here; a column above 32767 would
	 * come back negative (40000 gives -25536).
	 */
	@Override
	public short getCol1() {
		return (short) col1;
	}

	@Override
	public void setCol1(int col1) {
		this.col1 = col1;
	}

	/**
	 * Same narrowing to short as getCol1.
	 */
	@Override
	public short getCol2() {
		return (short) col2;
	}

	@Override
	public void setCol2(int col2) {
		this.col2 = col2;
	}

	@Override
	public int getRow1() {
		return row1;
	}

	@Override
	public void setRow1(int row1) {
		this.row1 = row1;
	}

	@Override
	public int getRow2() {
		return row2;
	}

	@Override
	public void setRow2(int row2) {
		this.row2 = row2;
	}

	@Override
	public int getDx1() {
		return dx1;
	}

	@Override
	public void setDx1(int dx1) {
		this.dx1 = dx1;
	}

	@Override
	public int getDy1() {
		return dy1;
	}

	@Override
	public void setDy1(int dy1) {
		this.dy1 = dy1;
	}

	@Override
	public int getDx2() {
		return dx2;
	}

	@Override
	public void setDx2(int dx2) {
		this.dx2 = dx2;
	}

	@Override
	public int getDy2() {
		return dy2;
	}

	@Override
	public void setDy2(int dy2) {
		this.dy2 = dy2;
	}

	@Override
	public AnchorType getAnchorType() {
		return anchorType;
	}

	@Override
	public void setAnchorType(AnchorType anchorType) {
		this.anchorType = anchorType;
	}

	/**
	 * Lets callers pass a numeric anchor type id, which AnchorType.byId turns into the enum before
	 * the enum setter stores it.
	 */
	public void setAnchorType(int anchorType) {
		this.setAnchorType(AnchorType.byId(anchorType));
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}

	/**
	 * Combines all ten fields that equals compares, so two objects equal by equals always get the
	 * same hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + anchorType.value;
		result = prime * result + col1;
		result = prime * result + col2;
		result = prime * result + dx1;
		result = prime * result + dx2;
		result = prime * result + dy1;
		result = prime * result + dy2;
		result = prime * result + row1;
		result = prime * result + row2;
		result = prime * result + ((sheetName == null) ? 0 : sheetName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ClientAnchorData other = (ClientAnchorData) obj;
		if (anchorType != other.anchorType)
			return false;
		if (col1 != other.col1)
			return false;
		if (col2 != other.col2)
			return false;
		if (dx1 != other.dx1)
			return false;
		if (dx2 != other.dx2)
			return false;
		if (dy1 != other.dy1)
			return false;
		if (dy2 != other.dy2)
			return false;
		if (row1 != other.row1)
			return false;
		if (row2 != other.row2)
			return false;
		if (sheetName == null) {
			if (other.sheetName != null)
				return false;
		} else if (!sheetName.equals(other.sheetName))
			return false;
		return true;
	}

	/**
	 * Return <code>true</code> if the given cell is inside the range of this anchor.<br>
	 * In other words the anchor contains the image-path in the given cell.
	 * 
	 * @param sheetNameFilter the sheet name to match, or null to match any sheet
	 * @param col the column of the cell
	 * @param row the row of the cell
	 */
	public boolean isInCell(String sheetNameFilter, int col, int row) {
		// A null filter matches an anchor on any sheet; otherwise the names must be exactly equal,
		// including case.
		if (sheetNameFilter != null && !sheetNameFilter.equals(sheetName)) {
			return false;
		}
		// Both ends are inclusive: an anchor with col1=2, col2=4, row1=row2=1 contains cell (3,1)
		// and (4,1), but not (5,1) or (3,2).
		boolean inside = col1 <= col && col <= col2 && row1 <= row && row <= row2;
		return inside;
	}

	@Override
	public int compareTo(ClientAnchorData o) {
		// Orders by sheet name first, so anchors on one sheet sort together, then by top-left
		// column and row, so they follow reading order within a sheet.
		return ComparisonChain.start().compare(sheetName, o.sheetName).compare(col1, o.col1).compare(row1, o.row1).compare(col2, o.col2).compare(row2, o.row2).compare(dx1, o.dx1).compare(dy1, o.dy1).compare(dx2, o.dx2).compare(dy2, o.dy2).result();
	}
}
